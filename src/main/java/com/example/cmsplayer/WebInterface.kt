/*
 * Bridges a WebView page to native Android features: it reads and changes the API base address
 * kept under "API_BASE" in the "Config" preferences, fetches a replacement page from the update
 * server, and shows a dialog of API addresses with live reachability checks. Methods marked
 * JavascriptInterface are called on a WebView background thread, so anything that touches views is
 * posted to the main looper, while network work runs in kotlin thread blocks that post results
 * back. The API manager dialog is always built by openApiManagerDialog, from local data or from
 * list.php output, and the open one is held in apiDialog so a rebuild or a chosen address can
 * dismiss it first. Every writer of API_BASE reloads the WebView so the page picks up the new
 * value through getApiBase.
 */
package com.example.cmsplayer

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * mContext supplies preferences, assets, filesDir and dialog windows; mWebView is only reloaded
 * from main-thread click handlers.
 */
class WebInterface(private val mContext: Context, private val mWebView: WebView) {

    // 更新服务器地址，可用 -Dcmsplayer.updates 指定
    private val updatesBase = System.getProperty("cmsplayer.updates", "https://updates.example")

    // 视频是否为竖屏
    var isVideoPortrait: Boolean = false

    @JavascriptInterface
    fun setVideoFormat(isPortrait: Boolean) {
        // Only stores the flag sent by the page; the property is public so native code holding
        // this instance can read it.
        isVideoPortrait = isPortrait
    }

    // 获取当前保存的 API 地址
    @JavascriptInterface
    fun getApiBase(): String {
        val prefs = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE)
        // An address that was never saved comes back as an empty string; the elvis covers
        // getString's nullable return.
        return prefs.getString("API_BASE", "") ?: ""
    }

    @JavascriptInterface
    fun getAdUrl(): String {
        // Only builds the address from updatesBase; no request is made here.
        return "$updatesBase/ad.php"
    }

    @JavascriptInterface
    fun showUrlDialog() {
        // Dialogs must be created on the main thread, and this method is entered from the
        // JavaScript bridge thread.
        Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(mContext)
            builder.setTitle("修改接口地址")
            val input = EditText(mContext)
            input.setText(getApiBase()) // 默认显示当前地址
            builder.setView(input)

            // The text is trimmed and saved even when empty, which getApiBase then returns exactly
            // like an unset address; the reload makes the page read the new value.
            builder.setPositiveButton("保存") { _, _ ->
                val newUrl = input.text.toString().trim()
                // 保存到配置
                mContext.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putString("API_BASE", newUrl).apply()
                // 刷新界面生效
                mWebView.reload()
                Toast.makeText(mContext, "保存成功，已刷新", Toast.LENGTH_SHORT).show()
            }
            // A null listener just closes the dialog and nothing is saved.
            builder.setNegativeButton("取消", null)
            builder.show()
        }
    }

    // 检查更新
    @JavascriptInterface
    fun checkUpdate() {
        // 开启子线程执行网络请求，防止卡死界面
        thread {
            // Any failure below, such as a missing asset, bad JSON or a network error, lands in
            // the single catch. index.html is written before the version, so a failed write leaves
            // the old version stored and the next check tries again.
            try {
                // 1. 获取手机当前的版本号
                val prefs = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE)
                var currentVersion = prefs.getString("banben", null)
                
                // 如果还没有记录版本号，解析 assets/new.json
                if (currentVersion == null) {
                    val assetsJson = mContext.assets.open("new.json").bufferedReader().use { it.readText() }
                    val jsonObj = JSONObject(assetsJson)
                    // The stored "banben" value is the baseline, seeded once from the bundled
                    // new.json, with "v1" when that key is absent.
                    currentVersion = jsonObj.optString("banben", "v1")
                    prefs.edit().putString("banben", currentVersion).apply()
                }

                // 2. 网络请求 new.php 获取最新版本号
                val newVerConn = URL("$updatesBase/new.php").openConnection()
                newVerConn.connectTimeout = 5000
                // The reply is trimmed so a trailing newline does not count as a change: "v2\n"
                // matches a stored "v2", but "V2" does not.
                val newVersion = newVerConn.getInputStream().bufferedReader().use { it.readText() }.trim()

                // Any difference triggers a download, not only a higher version.
                if (newVersion == currentVersion) {
                    // 情况 A：版本一样
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // 情况 B：版本不同，去下载真正的播放器 HTML
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(mContext, "发现新版本，正在后台更新...", Toast.LENGTH_SHORT).show()
                    }
                    
                    val htmlConn = URL("$updatesBase/page.html").openConnection()
                    htmlConn.connectTimeout = 10000
                    // The download is saved only if it contains the exact marker text checked
                    // next; otherwise index.html and the stored version are left as they were.
                    val newHtml = htmlConn.getInputStream().bufferedReader().use { it.readText() }
                    
                    // 3. 校验这个文件是不是真的我们的播放器 (检查有没有 API_KEY 标记)
                    if (newHtml.contains("API_KEY = 'diyplayer'")) { 
                        // 校验通过，写入内部存储的 index.html
                        File(mContext.filesDir, "index.html").writeText(newHtml)
                        
                        // 4. 更新本地版本号记录
                        prefs.edit().putString("banben", newVersion).apply()
                        
                        // 5. 弹窗提示重启
                        Handler(Looper.getMainLooper()).post {
                            // setCancelable(false) leaves the button as the only way out, and it
                            // ends the process.
                            AlertDialog.Builder(mContext)
                                .setTitle("更新完成")
                                .setMessage("新内容已就绪，请重启 App 生效。")
                                .setCancelable(false)
                                .setPositiveButton("立即重启") { _, _ ->
                                    android.os.Process.killProcess(android.os.Process.myPid())
                                    System.exit(0)
                                }
                                .show()
                        }
                    } else {
                        // 校验失败
                        Handler(Looper.getMainLooper()).post {
                            // Reached when the marker text is missing from the downloaded page.
                            Toast.makeText(mContext, "更新文件有问题，请稍后更新！", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Covers both the version check and the download, so the user sees one generic
                // failure message.
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(mContext, "检查更新失败，请稍后重试", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // 保存前端传来的 API 列表到本地 urlapi.json
    @JavascriptInterface
    fun saveUrlApiList(jsonContent: String) {
        try {
            // Replaces the whole file with the raw string, unchecked; a malformed list surfaces
            // later as an empty list, and a write failure is only logged, so the page is not told.
            File(mContext.filesDir, "urlapi.json").writeText(jsonContent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 当前显示的接口管理对话框
    private var apiDialog: AlertDialog? = null

    // 点击播放服监测提示（没有接口参数，读本地 urlapi.json）
    @JavascriptInterface
    fun showApiManager() {
        // Posting is required because the dialog is built from the bridge thread.
        Handler(Looper.getMainLooper()).post {
            // 传入 null 代表使用本地存储的 JSON
            openApiManagerDialog(null)
        }
    }

    // 统一的接口管理视图构建逻辑
    private fun openApiManagerDialog(remoteJson: String?) {
        // 1. 有远程数据时直接使用，否则读取本地 urlapi.json
        var jsonString = "[]"
        // Non-null input is list.php output. For null, the file written by saveUrlApiList wins
        // over the bundled assets copy, and any read error yields an empty list.
        if (remoteJson != null) {
            jsonString = remoteJson
        } else {
            try {
                val localFile = File(mContext.filesDir, "urlapi.json")
                if (localFile.exists()) {
                    jsonString = localFile.readText()
                } else {
                    jsonString = mContext.assets.open("urlapi.json").bufferedReader().use { it.readText() }
                }
            } catch (e: Exception) { jsonString = "[]" }
        }

        // 2. 解析 JSON
        var jsonArray: JSONArray
        // Text that is not a JSON array, such as an object or an HTML error page, becomes an empty
        // array and shows the empty message.
        try { jsonArray = JSONArray(jsonString) } catch (e: Exception) { jsonArray = JSONArray() }

        // 3. 搭建 UI 界面
        val scrollView = ScrollView(mContext)
        val layout = LinearLayout(mContext).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            setPadding(40, 30, 40, 30)
        }
        scrollView.addView(layout)

        // 4. 顶部始终保留“获取远程接口”按钮
        val getRemoteBtn = Button(mContext).apply {
            text = "点击以往接口查询"
            textSize = 17f
            setBackgroundColor(Color.parseColor("#008000"))
            // fetchRemoteApiList replaces this dialog with a new one once the remote list arrives.
            setOnClickListener { fetchRemoteApiList() }
        }
        layout.addView(getRemoteBtn)

        // 5. 列表区域的标题
        val listTitle = TextView(mContext).apply {
            // Null remoteJson means local data, which selects both this title and the empty
            // message below.
            text = if (remoteJson != null) "以往接口列表：" else "本地存储接口列表："
            textSize = 16f
            setPadding(0, 30, 0, 10)
            setTextColor(Color.BLACK)
        }
        layout.addView(listTitle)

        // 6. 渲染接口列表或显示“暂无数据”
        if (jsonArray.length() == 0) {
            val emptyText = TextView(mContext).apply {
                text = if (remoteJson != null) "暂无以往接口数据" else "本地暂无接口地址"
                textSize = 15f
                setTextColor(Color.parseColor("#F44336"))
                setPadding(0, 20, 0, 20)
                gravity = Gravity.CENTER
            }
            layout.addView(emptyText)
        } else {
            for (i in 0 until jsonArray.length()) {
                // Non-object entries and entries with a missing or empty "url" are skipped
                // silently; [{"url":""},"x"] renders no rows and also no empty message, because
                // its length is 2.
                val item = jsonArray.optJSONObject(i) ?: continue
                val url = item.optString("url")
                if (url.isEmpty()) continue

                val row = LinearLayout(mContext).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 15, 0, 15)
                }

                val urlText = TextView(mContext).apply {
                    text = url; textSize = 14f
                    // Zero width with weight 1 lets the address take all space left over by the
                    // status text and the button.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }

                val statusText = TextView(mContext).apply {
                    text = "测速中.."; textSize = 13f
                    setTextColor(Color.GRAY); setPadding(10, 0, 20, 0)
                }

                // 按钮1：使用接口
                val useBtn = Button(mContext).apply {
                    text = "使用"; textSize = 13f; setPadding(10, 0, 10, 0)
                    // apiDialog is assigned when the dialog is shown after this loop, so it is set
                    // by the time a user can click.
                    setOnClickListener {
                        mContext.getSharedPreferences("Config", Context.MODE_PRIVATE)
                            .edit().putString("API_BASE", url).apply()
                        Toast.makeText(mContext, "已切换接口，正在重新加载", Toast.LENGTH_SHORT).show()
                        apiDialog?.dismiss() // 关闭当前弹窗
                        mWebView.reload()
                    }
                }

                row.addView(urlText); row.addView(statusText); row.addView(useBtn)
                layout.addView(row)

                // One thread per row, so all addresses are tested at once; each result still
                // targets its own row's TextView even if the dialog has closed.
                thread {
                    val isAlive = testUrlConnection(url)
                    Handler(Looper.getMainLooper()).post {
                        statusText.text = if (isAlive) "有效" else "无效"
                        statusText.setTextColor(Color.parseColor(if (isAlive) "#4CAF50" else "#F44336"))
                    }
                }
            }
        }

        // 7. 展示最终弹窗，并存入顶层对象引用
        apiDialog = AlertDialog.Builder(mContext)
            .setTitle("播放器接口更换检测")
            .setView(scrollView)
            .setNegativeButton("关闭", null)
            .show()
    }

    /**
     * Makes a GET request with 3-second connect and read timeouts, then disconnects in finally
     * after reading the status; 301 counts as alive, 404 does not. A malformed URL, or a non-HTTP
     * scheme failing the cast, ends in the catch and returns false.
     */
    private fun testUrlConnection(urlString: String): Boolean {
        return try {
            val url = URL(urlString)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 3000 // 3秒没连上就算失败
            urlConnection.readTimeout = 3000    // 3秒没读到数据就算失败
            urlConnection.requestMethod = "GET"
            urlConnection.connect()

            // 拿到状态码，200-399 都算成功
            val responseCode = try { urlConnection.responseCode } finally { urlConnection.disconnect() }
            responseCode in 200..399
        } catch (e: Exception) {
            false
        }
    }

    // 获取以往接口列表（list.php）
    private fun fetchRemoteApiList() {
        // Called from a button click on the main thread, so the Toast can be shown directly.
        Toast.makeText(mContext, "正在获取以往接口...", Toast.LENGTH_SHORT).show()
        thread {
            try {
                val conn = URL("$updatesBase/list.php").openConnection()
                conn.connectTimeout = 5000
                // The body is passed on unparsed; openApiManagerDialog turns bad JSON into an
                // empty list.
                val json = conn.getInputStream().bufferedReader().use { it.readText() }

                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(mContext, "获取成功！", Toast.LENGTH_SHORT).show()
                    // The old dialog is dismissed before the rebuild reassigns apiDialog to the
                    // new one.
                    apiDialog?.dismiss() // 关闭旧弹窗
                    // 把抓下来的以往接口数据传给统一模板渲染
                    openApiManagerDialog(json)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the existing dialog stays open unchanged.
                Handler(Looper.getMainLooper()).post { Toast.makeText(mContext, "获取失败，以往接口", Toast.LENGTH_SHORT).show() }
            }
        }
    }

}
