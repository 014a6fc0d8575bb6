package jp.lg.tokyo.aimatching

import android.content.Context

//JavaScriptから"Android"として呼び出されるインターフェース
class MyWebAppInterface(val context: Context)
