/*
 * Helpers shared by the Robolectric tests: they launch the activity, reach its WebView, bridge and
 * Config preferences, walk dialog view trees and run local HTTP servers. The dialog helpers always
 * read the most recent AlertDialog, so they assume the dialog under test was the last one shown.
 */
package com.example.cmsplayer

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * setup() runs create, start and resume, so onCreate has already loaded the page when this
 * returns.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun webViewOf(activity: MainActivity): WebView = activity.findViewById(R.id.webview)!!

/** The bridge that the activity registered, called as the page would. */
fun bridgeOf(activity: MainActivity) = shadowOf(webViewOf(activity)).getJavascriptInterface("Android") as WebInterface

fun prefs(activity: MainActivity) = activity.getSharedPreferences("Config", Context.MODE_PRIVATE)

/**
 * The walk is depth-first, with the parent before its children, so a dialog's decor view yields
 * every nested button and text.
 */
fun allViews(view: View): List<View> =
    if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) }
    else listOf(view)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun dialogViews(): List<View> = allViews(latestDialog().window!!.decorView)

/** The texts of the latest dialog's own view: the API manager's list. */
fun listTexts(): List<String> =
    allViews(latestDialog().findViewById(android.R.id.custom)!!).filterIsInstance<TextView>().map { it.text.toString() }

/** Runs the main looper until the work that WebInterface's threads post there makes [condition] true. */
fun waitFor(condition: () -> Boolean) {
    // 200 rounds with a 50 ms sleep each cap the wait at about 10 seconds; idle runs before every
    // check so that posted callbacks have landed.
    repeat(200) {
        idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("condition not met in 10 s")
}

/** A server on 127.0.0.1 that answers each path in [pages] with its body, and 404 otherwise. */
fun startServer(pages: Map<String, String>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = pages[exchange.requestURI.path]?.toByteArray()
            // A length of -1 tells HttpServer there is no body for the 404, and use closes the
            // stream to finish the exchange.
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }

fun urlOf(server: HttpServer) = "http://127.0.0.1:${server.address.port}"

/** An address on this machine where nothing listens. */
fun deadUrl() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
