/*
 * Tests the bridge's update check and past-address list against a local server; each step sets the
 * server's answers by writing into pages. The cmsplayer.updates property is set to the server
 * before each test and cleared afterwards, and the tests expect the bridge to build its URLs from
 * it. Results are awaited through toasts or dialogs because the work finishes off the main thread.
 */
package com.example.cmsplayer

import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateServerTest {

    private val pages = mutableMapOf<String, String>()
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a new port, and it
     * reads this same pages map.
     */
    private val server = startServer(pages)

    @Before
    fun pointTheAppAtTheServer() {
        System.setProperty("cmsplayer.updates", urlOf(server))
    }

    @After
    fun stopTheServer() {
        System.clearProperty("cmsplayer.updates")
        server.stop(0)
    }

    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun checkUpdateInstallsOnlyANewerPlayerPage() {
        val activity = launch()
        val bridge = bridgeOf(activity)
        val page = File(activity.filesDir, "index.html")
        // The ad URL is expected to be the base plus /ad.php.
        assertEquals(urlOf(server) + "/ad.php", bridge.getAdUrl())

        // "v1" with a trailing newline is expected to count as the current version, so nothing is
        // written.
        pages["/new.php"] = "v1\n"
        bridge.checkUpdate()
        waitForToast("当前已是最新版本")
        assertFalse(page.exists())

        pages["/new.php"] = "v2"
        // A newer version whose page lacks the API_KEY marker must be rejected, leaving no page
        // and banben still "v1". Once the marker is present, the page is saved verbatim and banben
        // becomes "v2".
        pages["/page.html"] = "<p>not a player</p>"
        bridge.checkUpdate()
        waitForToast("更新文件有问题，请稍后更新！")
        assertFalse(page.exists())
        assertEquals("v1", prefs(activity).getString("banben", null))

        pages["/page.html"] = "<script>var API_KEY = 'diyplayer';</script>"
        bridge.checkUpdate()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(dialogViews().any { (it as? TextView)?.text == "更新完成" })
        assertEquals(pages["/page.html"], page.readText())
        assertEquals("v2", prefs(activity).getString("banben", null))

        // With the server stopped, the request fails and the failure toast is expected.
        server.stop(0)
        bridge.checkUpdate()
        waitForToast("检查更新失败，请稍后重试")
    }

    @Test
    fun managerFetchesThePastAddressesFromTheServer() {
        // The listed address points back at list.php on the same server, so it shows up in the
        // fetched list.
        pages["/list.php"] = """[{"url":"${urlOf(server)}/list.php"}]"""
        val bridge = bridgeOf(launch())
        bridge.showApiManager()
        idle()
        val remoteButton = dialogViews().filterIsInstance<Button>().single { it.text == "点击以往接口查询" }
        remoteButton.performClick()
        waitFor { "以往接口列表：" in listTexts() }
        assertTrue(listTexts().contains(urlOf(server) + "/list.php"))

        // The same button is clicked again after the stop, so the fetch now fails and its toast is
        // expected.
        server.stop(0)
        remoteButton.performClick()
        waitForToast("获取失败，以往接口")
    }
}
