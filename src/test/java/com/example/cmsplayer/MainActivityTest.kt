/*
 * Robolectric tests drive MainActivity through the same "Android" bridge the page uses, and check
 * the results through shadows of the WebView, dialogs and toasts. Each test launches a fresh
 * activity. Dialog work posted to the main looper is flushed with idle, and address checks that
 * run on other threads are awaited with waitFor.
 */
package com.example.cmsplayer

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchLoadsTheBundledPageThenTheUpdatedOne() {
        val activity = launch()
        assertEquals("file:///android_asset/index.html", shadowOf(webViewOf(activity)).lastLoadedUrl)
        // The bundled page must contain the API_KEY marker, the same text that the update test
        // requires of a downloaded page.
        assertTrue(activity.assets.open("index.html").reader().readText().contains("API_KEY = 'diyplayer'"))

        val updated = File(activity.filesDir, "index.html").apply { writeText("<p>new</p>") }
        // A second launch is needed because the activity picks its page only in onCreate.
        assertEquals("file://${updated.absolutePath}", shadowOf(webViewOf(launch())).lastLoadedUrl)
    }

    @Test
    fun urlDialogSavesTheTrimmedAddressAndReloads() {
        val activity = launch()
        // The preference is set after launch but before the dialog opens, so the dialog is
        // expected to read Config when it is shown.
        prefs(activity).edit().putString("API_BASE", "http://old.test/").apply()
        bridgeOf(activity).showUrlDialog()
        idle()
        val input = dialogViews().filterIsInstance<EditText>().single()
        assertEquals("http://old.test/", input.text.toString())

        // The surrounding spaces are expected to be trimmed on save, and the WebView is expected
        // to reload exactly once.
        input.setText("  http://new.test/api  ")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("http://new.test/api", bridgeOf(activity).getApiBase())
        assertEquals(1, shadowOf(webViewOf(activity)).reloadInvocations)
        assertEquals("保存成功，已刷新", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun apiManagerListsSavedAddressesWithTheirStateAndSwitches() {
        val activity = launch()
        val bridge = bridgeOf(activity)
        bridge.showApiManager()
        idle()
        assertTrue(listTexts().contains("本地暂无接口地址"))

        val live = startServer(mapOf("/" to "ok"))
        try {
            val liveUrl = urlOf(live) + "/"
            val deadUrl = deadUrl() + "/"
            // The entry without a url is expected to be dropped, and the live and dead addresses
            // keep their order. Each row shows "测速中.." until its check ends, then "有效" or "无效".
            bridge.saveUrlApiList("""[{"url":"$liveUrl"},{"name":"no url"},{"url":"$deadUrl"}]""")
            bridge.showApiManager()
            waitFor { "测速中.." !in listTexts() }
            assertEquals(listOf("点击以往接口查询", "本地存储接口列表：", liveUrl, "有效", "使用", deadUrl, "无效", "使用"),
                listTexts())

            val dialog = latestDialog()
            // The first "使用" button belongs to the live row, so clicking it should make that row
            // the API base, close the dialog and reload.
            dialogViews().filterIsInstance<Button>().first { it.text == "使用" }.performClick()
            idle()
            assertEquals(liveUrl, bridge.getApiBase())
            assertFalse(dialog.isShowing)
            assertEquals(1, shadowOf(webViewOf(activity)).reloadInvocations)
        } finally {
            // stop(0) runs in finally so the port is freed even when an assertion fails.
            live.stop(0)
        }
    }

    @Test
    fun fullScreenVideoTurnsTheScreenAsSetByThePage() {
        val activity = launch()
        val chrome = shadowOf(webViewOf(activity)).webChromeClient
        val video = View(activity)
        val callback = WebChromeClient.CustomViewCallback {}

        // The flag is set before each onShowCustomView, because the orientation is read at show
        // time: true gives portrait, false gives landscape.
        bridgeOf(activity).setVideoFormat(true)
        chrome.onShowCustomView(video, callback)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(activity.findViewById<View>(R.id.main), video.parent)
        chrome.onHideCustomView()
        // After hiding, the video must be detached from root and the WebView visible again.
        assertEquals(null, video.parent)
        assertEquals(View.VISIBLE, webViewOf(activity).visibility)

        bridgeOf(activity).setVideoFormat(false)
        chrome.onShowCustomView(video, callback)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }
}
