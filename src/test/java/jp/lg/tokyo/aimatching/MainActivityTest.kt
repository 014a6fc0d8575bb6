/*
 * Robolectric tests of MainActivity's WebView behaviour. Each test finds the WebView in the decor
 * view and calls the WebViewClient from its shadow directly to simulate page events, then checks
 * URLs, started intents, permissions and the Compose toolbar.
 */
package jp.lg.tokyo.aimatching

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.view.MotionEvent
import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val PAGE = "https://app.example/matching_app/list.html"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * These getters re-evaluate on each access, so after scenario.recreate() they reach the new
     * activity's WebView and client.
     */
    private val webView get() = findWebView(rule.activity.window.decorView)!!
    private val client get() = shadowOf(webView).webViewClient
    private fun node(description: String) = rule.onNodeWithContentDescription(description)
    /**
     * Waiting for idle lets the toolbar recompose before the next assertion.
     */
    private fun finishPage() = client.onPageFinished(webView, webView.url).also { rule.waitForIdle() }

    @Test
    fun startLoadsTutorialWithClients() {
        assertEquals(APP_TUTORIAL_URL, webView.url)
        assertTrue(shadowOf(webView).webChromeClient is MyChromeClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is MyWebAppInterface)
    }

    @Test
    fun tutorialEndAsksPermissionAndIsKept() {
        // The marker query is expected to be consumed, load APP_URL and request
        // POST_NOTIFICATIONS; APP_URL must survive recreation.
        assertTrue(client.shouldOverrideUrlLoading(webView, "$PAGE?_callFromJs_show_notification_alert_"))
        assertEquals(APP_URL, webView.url)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        rule.activityRule.scenario.recreate()
        assertEquals(APP_URL, webView.url)
    }

    @Test
    fun loginCookieIsKeptOnlyWhenThere() {
        val cookies = CookieManager.getInstance()
        // With no cookies for MY_PAGE_URL nothing is stored under SESSION_DATA.
        client.onPageFinished(webView, MY_PAGE_URL)
        assertFalse(rule.activity.getPreferences(0).contains(SESSION_DATA))
        cookies.setCookie(MY_PAGE_URL, "sid=1")
        cookies.setCookie(MY_PAGE_URL, "lang=ja")
        // After this save and a full wipe, recreation is expected to restore both cookies as
        // "sid=1; lang=ja".
        client.onPageFinished(webView, MY_PAGE_URL + "home")
        cookies.removeAllCookies(null)
        rule.activityRule.scenario.recreate()
        assertEquals("sid=1; lang=ja", cookies.getCookie(MY_PAGE_URL))
    }

    @Test
    fun pdfOpensViewer() {
        // A .pdf link is consumed and opened through the viewer with its URL percent-encoded; an
        // ordinary page loads in place and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "$PAGE.pdf"))
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://docs.google.com/viewerng/viewer?url=https%3A%2F%2Fapp.example%2Fmatching_app%2Flist.html.pdf", intent.dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE))
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }

    @Test
    fun toolbarFollowsPage() {
        val web = shadowOf(webView)
        web.performSuccessfulPageLoadClientCallbacks()
        // On both pages the toolbar is expected hidden, so Home doesn't exist.
        for (url in listOf(APP_TUTORIAL_MENU_OFF_URL + "_2.html", APP_URL)) {
            webView.loadUrl(url)
            rule.waitForIdle()
            node("ホーム").assertDoesNotExist()
        }
        // With the current page last in history, back is enabled and forward isn't; each click
        // plus finishPage swaps them.
        web.pushEntryToHistory("$PAGE?p=1")
        web.pushEntryToHistory(PAGE)
        webView.loadUrl(PAGE)
        rule.waitForIdle()
        node("進む").assertIsNotEnabled()
        node("戻る").assertIsEnabled().performClick()
        assertEquals(1, web.goBackInvocations)
        finishPage()
        node("戻る").assertIsNotEnabled()
        node("進む").assertIsEnabled().performClick()
        assertEquals(1, web.goForwardInvocations)
        finishPage()
        node("メニュー").performClick()
        assertEquals(PAGE, shadowOf(rule.activity).nextStartedActivity.dataString)
        node("ホーム").performClick()
        assertEquals(APP_URL, webView.url)
    }

    @Test
    fun systemBackGoesBackOnlyWhenItCan() {
        val web = shadowOf(webView)
        // With no history, back finishes the activity; with two entries it calls goBack once.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, web.goBackInvocations)
        assertTrue(rule.activity.isFinishing)
        web.pushEntryToHistory(APP_URL)
        web.pushEntryToHistory(PAGE)
        finishPage()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun pullReloads() {
        val layout = webView.parent as SwipeRefreshLayout
        // A 790-pixel downward drag from y=10 to 800 is enough to start a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        assertTrue(layout.isRefreshing)
        // The listener is read by reflection from the private mListener field; onRefresh must
        // reload once and stop the spinner.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(layout.isRefreshing)
    }
}
