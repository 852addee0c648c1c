/*
 * Hosts one WebView page that has a JavaScript bridge named "Android", and handles the page's
 * full-screen video. onCreate turns on JavaScript and file access and registers WebInterface. It
 * then installs a chrome client that swaps the WebView for the video view and back. The page it
 * loads is a copy in filesDir if one exists, otherwise the bundled asset.
 */
package com.example.cmsplayer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import java.io.File

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val root = findViewById<FrameLayout>(R.id.main)!!
        val webView = findViewById<WebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        // This same instance is read later for isVideoPortrait, so the orientation chosen at full
        // screen follows whatever the page last set through the bridge.
        val webInterface = WebInterface(this, webView)
        webView.addJavascriptInterface(webInterface, "Android")

        webView.webChromeClient = object : WebChromeClient() {
            // 全屏播放中的视频视图
            private var videoView: View? = null

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                videoView = view
                // The video is added to root and the WebView is set to GONE, so the video fills
                // the FrameLayout; onHideCustomView undoes both steps.
                root.addView(view)
                webView.visibility = View.GONE
                // 按视频方向旋转屏幕
                requestedOrientation = if (webInterface.isVideoPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            override fun onHideCustomView() {
                // videoView is kept so that this exact view can be removed, and UNSPECIFIED hands
                // the orientation back to the system.
                root.removeView(videoView)
                videoView = null
                webView.visibility = View.VISIBLE
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        // 检查更新写入了新页面时优先加载它，否则加载内置页面
        val updatedPage = File(filesDir, "index.html")
        webView.loadUrl(if (updatedPage.exists()) "file://${updatedPage.absolutePath}" else "file:///android_asset/index.html")
    }
}
