package com.lorrotia.otakuanimeschatlite

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, as a launcher would, and prints what the screen
 * shows. Not part of the normal test run: README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartMyWebview {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val tela = Robolectric.buildActivity(MyWebview::class.java, launcher).setup().get()
        println("${launcher.component!!.className} resumed")
        println("WebView loaded: " + shadowOf(tela.requireViewById<WebView>(R.id.webview)).lastLoadedUrl)
        println("progress views shown: " + tela.requireViewById<View>(R.id.layoutprogrsso).isShown)
    }
}
