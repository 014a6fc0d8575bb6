/*
 * Hosts the app's Compose UI by running setContentsView, given this activity, inside
 * AimatchingTheme; askNotificationPermission requests POST_NOTIFICATIONS at runtime.
 */
package jp.lg.tokyo.aimatching

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import jp.lg.tokyo.aimatching.ui.theme.AimatchingTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AimatchingTheme {
                setContentsView(this)
            }
        }
    }

    //Android 13以降は通知の許可を求める
    fun askNotificationPermission() {
        // Both conditions must hold, so older releases and an existing grant never open the
        // dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }
}
