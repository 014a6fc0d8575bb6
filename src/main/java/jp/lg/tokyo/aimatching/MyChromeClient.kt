/*
 * Declares a WebChromeClient that keeps the MainActivity and Context it receives.
 */
package jp.lg.tokyo.aimatching

import android.content.Context
import android.webkit.WebChromeClient

class MyChromeClient(val activity: MainActivity, val context: Context) : WebChromeClient()
