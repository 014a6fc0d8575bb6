/*
 * Builds the app's only screen in Compose: a WebView inside a pull-to-refresh layout, with a row
 * of buttons for home, back, forward and opening the page in a browser. The factory creates the
 * WebView once. It restores saved login cookies from the activity's private preferences, then
 * loads either the tutorial or the top page depending on a stored flag. After each page finishes
 * loading, the WebViewClient saves fresh login cookies and updates the shared Compose state that
 * decides toolbar visibility, button enablement and back handling. A marker URL from the page ends
 * the tutorial, and links ending in pdf open in an external viewer.
 */
@file:JvmName("MainActivityKt")

package jp.lg.tokyo.aimatching

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.edit
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.lg.tokyo.aimatching.ui.theme.AimatchingTheme

// 前回ログイン情報(Cookie)を保持するキー
const val SESSION_DATA = "session_data"
//チュートリアルが終了したかを表す定数
const val END_TUTORIAL = "end_tutorial"
//ログイン用URL
const val MY_PAGE_URL = "https://account.example/"
//マッチングアプリトップページURL
const val APP_URL = "https://app.example/matching_app/top.html"
//マッチングアプリ1ページ目URL
const val APP_TUTORIAL_URL = "https://app.example/matching_app/intro_1.html"
//マッチングアプリメニュー非表示URL
const val APP_TUTORIAL_MENU_OFF_URL = "https://app.example/matching_app/intro"

/**
 * The remembered states are written from inside WebView callbacks and read by the layout below, so
 * each finished page load recomposes the toolbar and the WebView height. webView stays null until
 * the factory assigns it.
 */
@Composable
fun setContentsView(activity: MainActivity){
    //WebView
    var webView : WebView? by remember { mutableStateOf(null)}
    //画面の高さ
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    //メニュー用ボタンの表示処理分岐
    var backEnabled by remember { mutableStateOf(false) }
    var forwardEnabled by remember { mutableStateOf(false) }
    // Starts false, so the WebView fills the whole screen height until a page outside the tutorial
    // finishes loading.
    var toolBarEnable by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The refresh listener reads webView from state, so it reloads only after the assignment
        // further down. isRefreshing is reset right away, so the spinner hides without waiting for
        // the reload to finish.
        AndroidView(factory = { context ->
            SwipeRefreshLayout(context).apply {
                //リロード処理
                setOnRefreshListener {
                    // refresh webView
                    webView?.reload()
                    // stop refreshing
                    isRefreshing = false
                }
                // WebViewを作成、設定
                val newWebView = WebView(context).apply {
                    //レイアウト
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    //JavaScriptを有効にする
                    settings.javaScriptEnabled = true
                    //キャッシュを使わない
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                }
                //前回ログインを可能にする
                //Cookie利用
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                // Third-party cookie acceptance is set per WebView, so it has to be applied to
                // this instance after it is created.
                cookieManager.setAcceptThirdPartyCookies(newWebView, true)
                //以前のクッキーの取得
                val prefer = activity.getPreferences(Context.MODE_PRIVATE)
                // The saved value is the cookie string returned by getCookie. For example, "a=1;
                // b=2" is split on "; " into "a=1" and "b=2", and each part is set again for the
                // login URL. The empty default means nothing is restored on first launch.
                val oldSessionData = prefer.getString(SESSION_DATA, "")
                if (oldSessionData != "") {
                    oldSessionData?.split("; ")?.forEach { cookieManager.setCookie(MY_PAGE_URL, it) }
                }
                //WebViewClient
                newWebView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // This is a substring match, so any URL that contains the login URL, such
                        // as a subpath under it, saves cookies.
                        if (url != null && url.contains(MY_PAGE_URL)){
                            //Cookieがあれば取り出し前回ログイン情報を保持する
                            val newSession = cookieManager.getCookie(MY_PAGE_URL)
                            // getCookie gives null when no cookie exists. In that case the
                            // previously saved session is kept unchanged.
                            newSession?.let {
                                //あれば保持する
                                prefer.edit {
                                    putString(SESSION_DATA, newSession)
                                }
                            }
                        }
                        //WebViewの状態を判断してボタンの表示判定
                        backEnabled = webView?.canGoBack() == true
                        // Both flags are recomputed after every finished load, so the toolbar
                        // buttons and BackHandler follow the WebView's history.
                        forwardEnabled = webView?.canGoForward() == true
                        if(url!=null){
                            // For example, ".../intro_3.html" contains the intro prefix and hides
                            // the toolbar, and top.html is an exact match that also hides it. Any
                            // other page shows the toolbar. A null url leaves the previous value
                            // in place.
                            toolBarEnable = !(url.contains(APP_TUTORIAL_MENU_OFF_URL) || url == APP_URL)
                        }
                    }
                    // Returning true stops the WebView from loading the URL itself. Returning
                    // false lets it navigate normally.
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                        // The page signals the end of the tutorial by navigating to a URL
                        // containing this marker. Storing 1 makes later launches skip the tutorial
                        // at the flag check below.
                        if (url.contains("_callFromJs_show_notification_alert_")) {
                            //チュートリアル終了定数を続けるため残す
                            prefer.edit {
                                putInt(END_TUTORIAL, 1)
                            }
                            //通知の許可を求める
                            activity.askNotificationPermission()
                            newWebView.loadUrl(APP_URL)
                            return true
                        }
                        //PDFの場合はビューアを使う
                        val lastString = url.split(".").last()
                        if (lastString == "pdf") {
                            // PDFのURLを外部のGoogle Docs PDFビューアを使って表示
                            val googleDocsUrl = "https://docs.google.com/viewerng/viewer?url=${Uri.encode(url)}"
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(googleDocsUrl))
                            activity.startActivity(intent)
                            return true
                        }
                        return false
                    }
                }
                //ChromeClient
                newWebView.webChromeClient = MyChromeClient(activity, newWebView.context)
                //JavaScriptからAndroidを呼び出すインターフェース
                newWebView.addJavascriptInterface(MyWebAppInterface(newWebView.context), "Android")

                //チュートリアル終了フラグがあるか
                val flag = prefer.getInt(END_TUTORIAL, 0)
                // The default of 0 means a first launch, or any value other than 1, starts with
                // the tutorial page.
                if(flag==1){
                    //チュートリアルを行わない
                    newWebView.loadUrl(APP_URL)
                }else{
                    //チュートリアル用URLの読み込み
                    newWebView.loadUrl(APP_TUTORIAL_URL)
                }
                // Assigning the state makes the WebView reachable from the refresh listener,
                // BackHandler and toolbar buttons. The outer composable's recomposition then reads
                // it.
                webView = newWebView
                // add the webView to the SwipeRefreshLayout
                this.addView(webView)
            }
        },
            //WebViewの高さをメニュー表示に合わせる
            modifier = Modifier.height(screenHeight * (if (toolBarEnable) 0.9f else 1.0f))
        )
        //バックボタンの処理
        BackHandler(enabled = backEnabled) {
            // The handler only intercepts back presses while backEnabled is true. canGoBack is
            // checked again because that flag is updated only when a page finishes loading.
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            }
        }
        if (toolBarEnable) {
            // The toolbar takes the 10% of screen height that the WebView gives up while
            // toolBarEnable is true, so together they fill the screen height.
            Row(
                modifier = Modifier.height(screenHeight * 0.1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Equal-weight spacers before, between and after the four buttons spread them
                // evenly across the row.
                Spacer(modifier = Modifier.weight(1f))
                IconButton(onClick = {
                    //マッチングアプリのトップページに遷移
                    webView?.loadUrl(APP_URL)
                },
                    content = {
                        Icon(Icons.Default.Home, "ホーム")
                    }
                )
                Spacer(modifier = Modifier.weight(1f))

                // Enabled only while backEnabled is true, which mirrors the WebView's canGoBack
                // after the last finished load.
                IconButton(onClick = {
                    //Webview内の戻る
                    webView?.goBack()
                },
                    content = {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "戻る")
                    },
                    enabled = backEnabled
                )
                Spacer(modifier = Modifier.weight(1f))

                IconButton(onClick = {
                    webView?.goForward()
                },
                    content = {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, "進む")
                    },
                    enabled = forwardEnabled
                )
                Spacer(modifier = Modifier.weight(1f))
                // Hands the current page URL to whichever app handles ACTION_VIEW for it.
                IconButton(onClick = {
                    //表示中のページを外部ブラウザで開く
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webView?.url))
                    activity.startActivity(intent)
                },
                    content = {
                        Icon(Icons.Default.Menu, "メニュー")
                    }
                )
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Preview entry: it builds a WebView from the preview context inside the app theme and does not
 * call setContentsView.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    val mContext = LocalContext.current
    AimatchingTheme() {
        WebView(mContext)
    }
}
