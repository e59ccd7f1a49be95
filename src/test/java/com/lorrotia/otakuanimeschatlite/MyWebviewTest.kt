/*
 * Robolectric tests of MyWebview: choosing the first page from the launch intent, reading values
 * from a loaded page by script, falling back to an offline page, progress display, camera and
 * microphone grants, file choosing, pull-to-refresh, the APK download and install flow, back
 * navigation and receiver cleanup. Tests call the WebView's clients and listeners directly through
 * Robolectric shadows. They check results through shadow state such as the last loaded URL,
 * started activities, toasts and DownloadManager requests, and through MyWebview's static chat
 * fields. Pagina, Pedido and Erro supply the page, request and error objects that those callbacks
 * receive.
 */
package com.lorrotia.otakuanimeschatlite

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MyWebviewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Base address that every expected load and download address in these tests is built from.
     */
    private val site = "https://animechat.example"

    /** MyWebview started as the manifest declares it, by the launcher's intent unless one is given. */
    private fun iniciar(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MyWebview::class.java, intent).setup()

    /**
     * MyWebview reads the "email" extra to decide which chat page to open.
     */
    private fun comEmail(email: String) = Intent(app, MyWebview::class.java).putExtra("email", email)
    /**
     * requireViewById throws if the id is absent, so a layout change fails the test at once.
     */
    private val MyWebview.web get() = requireViewById<WebView>(R.id.webview)
    private val MyWebview.swipe get() = requireViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
    /**
     * Gives only the latest toast's text, so each check must follow the action that shows that
     * toast.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** A loaded page at [endereco] that answers each script as the site would. */
    private class Pagina(context: Context, private val endereco: String, private val respostas: Map<String, String>) : WebView(context) {
        override fun getUrl() = endereco
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // Scripts missing from respostas answer null; the map values are JSON text, such as a
            // quoted string, matching what evaluateJavascript hands back.
            callback?.onReceiveValue(respostas[script])
        }
    }

    private class Pedido(val endereco: String) : WebResourceRequest {
        override fun getUrl() = Uri.parse(endereco)
        /**
         * Marks the request as a main-frame GET without redirect or gesture, as for a page load.
         */
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private class Erro(val descricao: String) : WebResourceError() {
        /**
         * Every error has the same code; cases differ only by description and address.
         */
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = descricao
    }

    @Test
    fun abreAPaginaInicialPeloLauncher() {
        // The launcher intent has no email extra, so the bundled start page asset loads.
        assertEquals("file:///android_asset/inicio.html", shadowOf(iniciar().get().web).lastLoadedUrl)
    }

    @Test
    fun abreOChatDaNotificacao() {
        // An email starting with "otacoins", with or without a suffix after a colon, opens the
        // public chat; any other email opens the private chat for that user.
        assertEquals("$site/chat/?id=chatpublico", shadowOf(iniciar(comEmail("otacoins:9")).get().web).lastLoadedUrl)
        val tela = iniciar(comEmail("ana"))
        val web = shadowOf(tela.get().web)
        assertEquals("$site/chatpv/?user=ana", web.lastLoadedUrl)
        // newIntent reuses the same activity and WebView, and each new intent reloads it; an
        // intent without email loads the site root.
        tela.newIntent(comEmail("otacoins"))
        assertEquals("$site/chat/?id=chatpublico", web.lastLoadedUrl)
        tela.newIntent(comEmail("bia"))
        assertEquals("$site/chatpv/?user=bia", web.lastLoadedUrl)
        tela.newIntent(Intent(app, MyWebview::class.java))
        assertEquals(site, web.lastLoadedUrl)
    }

    @Test
    fun leAPaginaCarregada() {
        val tela = iniciar().get()
        val cliente = shadowOf(tela.web).webViewClient
        fun carregar(endereco: String, chat: String, iduser: String, variavel: String) = cliente.onPageFinished(
            Pagina(tela, endereco, mapOf("pegarChatPublico()" to chat, "pegarIduser()" to iduser, "pegarVariavel()" to variavel)), endereco)
        // The messaging instance is process-wide and keeps every topic subscribed so far.
        val topicos = FirebaseMessaging.getInstance().topics

        // Values are JSON: a chat other than "chatpublico" sets chatPublico to "Nada", chatPrivado
        // takes the iduser, and refresh stays enabled.
        carregar("$site/", "\"outro\"", "\"77\"", "\"\"")
        assertEquals("Nada", MyWebview.chatPublico)
        assertEquals("77", MyWebview.chatPrivado)
        assertTrue(tela.swipe.isEnabled)
        // A JSON null for the variable stores nothing.
        carregar("$site/", "\"outro\"", "\"77\"", "null")
        assertNull(DadosBase(tela).myDados("email"))

        // On the public chat, chatPublico becomes "otacoins" and refresh is disabled. The user id
        // is stored and subscribed to as a topic, along with "otacoins".
        carregar("$site/chat/?id=chatpublico", "\"chatpublico\"", "\"77\"", "\"u7\"")
        assertEquals("otacoins", MyWebview.chatPublico)
        assertFalse(tela.swipe.isEnabled)
        assertEquals("u7", DadosBase(tela).myDados("email"))
        assertTrue(topicos.containsAll(listOf("u7", "otacoins")))

        // A later, different id changes neither the stored id nor the topics, so only the first id
        // is kept.
        carregar("$site/", "\"outro\"", "\"77\"", "\"u8\"")
        assertEquals("u7", DadosBase(tela).myDados("email"))
        assertFalse("u8" in topicos)
    }

    @Test
    fun mostraAPaginaOfflineForaDoChat() {
        val tela = iniciar().get()
        val web = shadowOf(tela.web)
        fun erro(endereco: String, descricao: String = "net::ERR_INTERNET_DISCONNECTED") =
            web.webViewClient.onReceivedError(tela.web, Pedido(endereco), Erro(descricao))
        // Errors on these addresses leave the page alone: the last load stays the start page from
        // launch.
        listOf("$site/chat/?id=chatpublico", "$site/chatpv/?user=ana", "$site/a.php?video=1",
            "$site/updateativos.php", "https://x.firebaseio.com/a.json").forEach { erro(it) }
        // A timeout on another page is ignored too; only the disconnected error below loads the
        // offline page.
        erro("$site/perfil", "net::ERR_TIMED_OUT")
        assertEquals("file:///android_asset/inicio.html", web.lastLoadedUrl)
        erro("$site/perfil")
        assertEquals("file:///android_asset/iniciooffline.html", web.lastLoadedUrl)
    }

    @Test
    fun mostraOProgresso() {
        val tela = iniciar().get()
        val cromo = shadowOf(tela.web).webChromeClient
        val layout = tela.requireViewById<View>(R.id.layoutprogrsso)
        val texto = tela.requireViewById<TextView>(R.id.contarprogresso)
        // At 100 the progress layout hides and the text keeps its initial "0%", so "100%" is never
        // shown.
        cromo.onProgressChanged(tela.web, 100)
        assertEquals(View.GONE, layout.visibility)
        assertEquals("0%", texto.text.toString())
        // Below 100 the layout shows again, and the bar and the text both carry the value.
        cromo.onProgressChanged(tela.web, 40)
        assertEquals(View.VISIBLE, layout.visibility)
        assertEquals(40, tela.requireViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("40%", texto.text.toString())
    }

    @Test
    fun concedeCameraEMicrofoneSoAoSite() {
        val cromo = shadowOf(iniciar().get().web).webChromeClient
        fun pedir(origem: String): List<String>? {
            // This sentinel tells "never answered" apart from deny, which sets null.
            var concedidos: List<String>? = listOf("sem resposta")
            cromo.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origem)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { concedidos = resources.toList() }
                override fun deny() { concedidos = null }
            })
            return concedidos
        }
        // A request whose origin is under site gets both capture resources granted; any other
        // origin is denied.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), pedir("$site/"))
        assertNull(pedir("https://outro.example/"))
    }

    @Test
    fun enviaOArquivoEscolhido() {
        val tela = iniciar().get()
        val cromo = shadowOf(tela.web).webChromeClient
        val seletor = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val parametros = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = seletor
        }
        val recebidos = mutableListOf<List<Uri>?>()
        fun escolher(resultado: Int, dados: Intent?) {
            // Returning true means MyWebview keeps the callback; it then starts the params'
            // chooser intent for a result.
            assertTrue(cromo.onShowFileChooser(tela.web, { recebidos += it?.toList() }, parametros))
            val aberto = shadowOf(tela).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, aberto.action)
            shadowOf(tela).receiveResult(aberto, resultado, dados)
        }
        val foto = Uri.parse("content://media/external/images/1")
        val outra = Uri.parse("content://media/external/images/2")
        // A single data Uri arrives as a one-item list; clipData items arrive in order; a cancel
        // delivers null. Each choice calls back exactly once.
        escolher(Activity.RESULT_OK, Intent().setData(foto))
        escolher(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, foto).apply { addItem(ClipData.Item(outra)) } })
        escolher(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(foto), listOf(foto, outra), null), recebidos)
    }

    @Test
    fun puxarRecarregaEDeslizarParaOLadoDesliga() {
        val tela = iniciar().get()
        // The refresh listener lives in a private field of SwipeRefreshLayout, so it is read by
        // reflection.
        val ouvinte = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(tela.swipe) as SwipeRefreshLayout.OnRefreshListener
        ouvinte.onRefresh()
        assertEquals(1, shadowOf(tela.web).reloadInvocations)
        // A drag of 80 px across and 10 down is mostly sideways and disables refresh; a later
        // scroll-changed event turns it back on.
        tela.web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        tela.web.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 90f, 20f, 0))
        assertFalse(tela.swipe.isEnabled)
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(tela.web.viewTreeObserver)
        assertTrue(tela.swipe.isEnabled)
    }

    /**
     * Fires the WebView's download listener as the site would for an APK, with an empty user agent
     * and content disposition.
     */
    private fun baixar(tela: MyWebview, endereco: String = "$site/otacoins.apk") = shadowOf(tela.web).downloadListener
        .onDownloadStart(endereco, "", "", "application/vnd.android.package-archive", 10)
    /**
     * The file in app-specific external Downloads where a download of otacoins.apk is expected.
     */
    private fun MyWebview.apk() = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "otacoins.apk")

    @Test
    fun baixaAAtualizacaoDoSite() {
        val tela = iniciar().get()
        val downloads = shadowOf(tela.getSystemService(DownloadManager::class.java))
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field shared by every test, so it is forced to S_V2 only inside try,
        // and finally restores it. At that level a download first asks for WRITE_EXTERNAL_STORAGE
        // with code 1.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            baixar(tela)
            val pedido = shadowOf(tela).lastRequestedPermission
            assertEquals(1, pedido.requestCode)
            assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), pedido.requestedPermissions)
            // A grant for code 1 enqueues one download; a denial shows the negado2 toast.
            tela.onRequestPermissionsResult(1, pedido.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
            assertEquals(1, downloads.requestCount)
            tela.onRequestPermissionsResult(1, pedido.requestedPermissions, intArrayOf(PERMISSION_DENIED))
            assertEquals(tela.getString(R.string.negado2), toast())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        // An APK from another host is not enqueued, since the count reaches 2 only after the next
        // call.
        baixar(tela, "https://outro.example/otacoins.apk")
        tela.apk().writeText("antiga")
        baixar(tela)
        // An older file at the target is deleted before the new download is enqueued.
        assertFalse(tela.apk().exists())
        assertEquals(2, downloads.requestCount)
        // The latest request downloads from site into apk(), titled and described by string
        // resources.
        val download = shadowOf(downloads.getRequest(1))
        assertEquals(Uri.parse("$site/otacoins.apk"), download.uri)
        assertEquals(Uri.fromFile(tela.apk()), download.destination)
        assertEquals(tela.getString(R.string.download), download.title)
        assertEquals(tela.getString(R.string.aguarde), download.description)
        assertEquals(tela.getString(R.string.iniciado), toast())
    }

    @Test
    fun instalaQuandoODownloadTermina() {
        val tela = iniciar().get()
        baixar(tela)
        tela.apk().writeText("apk")
        fun concluir() {
            // The completion broadcast reaches the receiver MyWebview registered; idling the
            // looper runs it before the toast check.
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(tela.getString(R.string.concluido), toast())
        }
        concluir()
        // Without permission to install packages, completion opens the unknown-sources settings
        // for this package, for a result; cancelling there shows the negado toast.
        val ajustes = shadowOf(tela).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:${app.packageName}", ajustes.dataString)
        shadowOf(tela).receiveResult(ajustes, Activity.RESULT_CANCELED, null)
        assertEquals(tela.getString(R.string.negado), toast())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        concluir()
        // With installs allowed but a file holding plain text, completion again starts an activity
        // equal to the settings intent.
        assertEquals(ajustes, shadowOf(tela).nextStartedActivity)
        // Copying the app's own APK into place gives the completion a real package archive, so it
        // launches the installer view through the content URI under this app's provider.
        File(app.applicationInfo.sourceDir).copyTo(tela.apk(), overwrite = true)
        concluir()
        val instalador = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertEquals("content://${app.packageName}.provider/downloads/otacoins.apk", instalador.dataString)
    }

    @Test
    fun voltar() {
        val tela = iniciar().get()
        val web = shadowOf(tela.web)
        // If the WebView cannot go back, back loads the site root.
        tela.onBackPressedDispatcher.onBackPressed()
        assertEquals(site, web.lastLoadedUrl)
        web.setCanGoBack(true)
        tela.web.loadUrl("$site/perfil")
        // Away from the root, with history, back calls goBack and keeps the activity open; at the
        // site root, back finishes it.
        tela.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(tela.isFinishing)
        tela.web.loadUrl("$site/")
        tela.onBackPressedDispatcher.onBackPressed()
        assertTrue(tela.isFinishing)
    }

    @Test
    fun fecharDesregistraORecebedorDeDownloads() {
        val tela = iniciar()
        val concluido = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The ACTION_DOWNLOAD_COMPLETE receiver is registered while the activity lives, and
        // destroy removes it.
        assertTrue(shadowOf(app).hasReceiverForIntent(concluido))
        tela.pause().stop().destroy()
        assertFalse(shadowOf(app).hasReceiverForIntent(concluido))
    }
}
