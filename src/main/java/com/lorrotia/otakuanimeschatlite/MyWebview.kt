/*
 * Hosts a chat website in a WebView and connects it to Android features: touch handling,
 * pull-to-refresh, file picking, site permission prompts, cookies and APK downloads. onCreate
 * configures the view, installs a WebViewClient and a WebChromeClient, and picks the first page
 * from the "email" extra; onNewIntent makes the same choice for later intents. After each page
 * load the client calls page JavaScript functions, stores the results in the companion object, and
 * subscribes to messaging topics once. A download from the site asks for storage permission when
 * needed and is handed to DownloadManager. The completion broadcast, matched by the stored
 * download id, leads to an install-permission check and then an install intent for the downloaded
 * file.
 */
package com.lorrotia.otakuanimeschatlite

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.app.DownloadManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.lorrotia.otakuanimeschatlite.databinding.ActivityMyWebviewBinding

import java.io.File
import kotlin.math.abs

class MyWebview : AppCompatActivity() {
    private lateinit var binding: ActivityMyWebviewBinding
    private var webView: WebView? = null
    private lateinit var contarprogresso: TextView
    private lateinit var layoutprogrsso: RelativeLayout
    private lateinit var progressBar: ProgressBar
    /**
     * Registered in onCreate after the chrome client that launches it is set; the chooser can only
     * open once onCreate has finished, so the lateinit is assigned by then.
     */
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    /**
     * Callback from the WebView's file chooser, kept until the picker returns; it is cleared after
     * each answer so it is answered only once.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var apkUri: Uri? = null
    private val REQUEST_PERMISSION = 1
    /**
     * Id from the latest enqueue; completion broadcasts carrying any other id are ignored.
     */
    private var downloadId: Long = -1
    /**
     * Target file of the latest download; the install steps read it with !!, and they are reached
     * only from the completion of a download that set it.
     */
    private var arquivoApk: File? = null
    /**
     * Download URL kept while the storage permission dialog is open; onRequestPermissionsResult
     * starts it on grant and clears it on either answer.
     */
    private var urlPendente: String? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyWebviewBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)


        webView = binding.webview
        progressBar = binding.progressBar
        contarprogresso = binding.contarprogresso
        layoutprogrsso = binding.layoutprogrsso
        swipeRefreshLayout = binding.swipeRefreshLayout

        // JavaScript must stay enabled because onPageFinished calls page functions through
        // evaluateJavascript.
        val webSettings = webView!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.databaseEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true

        // Decides, per gesture, whether a drag should keep the refresh layout from taking over the
        // touch.
        webView!!.setOnTouchListener(object : View.OnTouchListener {
            private var startX = 0f
            private var startY = 0f
            private var isScrollingHorizontally = false

            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                        isScrollingHorizontally = false
                        // only prevent ancestors from intercepting; WebView can still scroll its content
                        webView!!.requestDisallowInterceptTouchEvent(true)
                    }

                    // Distances are measured from the ACTION_DOWN point, not from the previous
                    // move. Example: down at (100,200), move to (160,220) gives dx 60 > dy 20, so
                    // the gesture counts as horizontal.
                    MotionEvent.ACTION_MOVE -> {
                        val dx = abs(event.x - startX)
                        val dy = abs(event.y - startY)

                        // if horizontal movement is greater, treat as horizontal scroll
                        if (dx > dy) {
                            isScrollingHorizontally = true
                            // Refresh stays disabled after the gesture ends; it is switched back
                            // on only by the scroll listener registered below, when the page is
                            // scrolled to the top.
                            swipeRefreshLayout.isEnabled = false
                            webView!!.requestDisallowInterceptTouchEvent(true)
                        } else {
                            // allow vertical scrolling: release interception so WebView handles it naturally
                            webView!!.requestDisallowInterceptTouchEvent(false)
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        webView!!.requestDisallowInterceptTouchEvent(false)
                    }
                }
                // return false so the WebView still receives the event and can perform its internal scrolling
                return false
            }
        })





        // Third-party cookies are accepted for this WebView only; the flag is set per WebView.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }


        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Ends the pull-to-refresh spinner whenever any page finishes loading.
                swipeRefreshLayout.isRefreshing = false
                // evaluateJavascript returns its result JSON-encoded, so string results arrive
                // wrapped in quotes. The quotes are stripped before comparing. Example: the page
                // returns chatpublico, the callback gets "chatpublico" with quotes, and after
                // cleaning it matches, so chatPublico takes the first literal.
                view!!.evaluateJavascript("pegarChatPublico()") { html ->
                    val currentUrl = view.url!!
                    // On chat pages pull-to-refresh is turned off after load; the scroll listener
                    // can turn it on again once the page sits at the top.
                    if ( currentUrl.contains("https://animechat.example/chat") ) {
                        swipeRefreshLayout.isEnabled = false

                    }
                    val cleanedChatpublico = html?.replace("\"", "")
                    chatPublico = if (cleanedChatpublico == "chatpublico") "otacoins" else "Nada"

                    Log.e("WebView", "chatPublico: $chatPublico")


                }
                // The elvis fallback applies only when the callback value itself is null; any
                // returned text, once unquoted, becomes chatPrivado.
                view.evaluateJavascript("pegarIduser()") { html ->
                    val userId = html?.replace("\"",  "")
                    chatPrivado = userId ?: "Nada"

                    Log.e("WebView", "chatPrivado: $chatPrivado")


                }

                // Execute o código JavaScript
                view.evaluateJavascript("pegarVariavel()") { resultado: String? ->

                    val cleanedResultado = resultado!!.replace("\"", "")

                    // An empty string from the page arrives as two quote characters; after
                    // cleaning it has length 0 and is only logged.
                    if (cleanedResultado.length == 0) {
                        Log.e("WebView", "Valor vazio da variável: $resultado")
                    }
                    else {
                        // Topic subscription happens only while myDados returns null. The raw
                        // result is compared with the unquoted text null, which is what WebView
                        // delivers for a JavaScript null or undefined.
                        val myEmail = DadosBase(this@MyWebview).myDados("email")

                        if (myEmail == null && resultado != "null") {
                            DadosBase(this@MyWebview).salvarMeusDados(cleanedResultado, "", "")
                            // The listener only logs the outcome; a failed subscription is not
                            // retried on this path.
                            Firebase.messaging.subscribeToTopic(cleanedResultado)
                                .addOnCompleteListener { task ->
                                    var msg = "Subscribed"
                                    if (!task.isSuccessful) {
                                        msg = "Subscribe failed"
                                    }
                                    Log.e(TAG, msg)
                                }

                            Firebase.messaging.subscribeToTopic("otacoins")
                                .addOnCompleteListener { task ->
                                    var msg = "Subscribed"
                                    if (!task.isSuccessful) {
                                        msg = "Subscribe failed"
                                    }
                                    Log.e(TAG, msg)
                                }


                        }


                    }



                }
            }

            // Called for main-frame and subresource failures alike, so the URL checks below decide
            // whether the whole page is replaced.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                val url = request?.url.toString()
                var description = ""


                // Below API 23 the description stays empty, so the offline page is never shown
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    description = error!!.description.toString()
                    Log.e("ERRORPAGINA6", error.errorCode.toString())
                }
                if (description == "net::ERR_INTERNET_DISCONNECTED") {
                    // Mostra a página offline apenas fora do chat e das requisições em segundo plano.
                    if (!url.contains("a.php?video") && !url.contains("/chat/") && !url.contains("firebaseio.com") && !url.contains("updateativos.php") && !url.contains("/chatpv/")) {

                        // Any failing request outside the excluded patterns swaps the current page
                        // for the bundled offline page.
                        view.loadUrl("file:///android_asset/iniciooffline.html")

                    }
                }
            }

            // Returning false lets the WebView load every URL itself, including links that leave
            // the site.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return false
            }

            // The empty body without a super call keeps HTTP error responses from triggering any
            // handling.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // HTTP errors are ignored
            }


        }


        webView!!.webChromeClient = object : WebChromeClient() {
            // Example: progress 42 shows the overlay with "42%"; at 100 the overlay is hidden and
            // the label is reset for the next load.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress

                if (newProgress == 100) {
                    layoutprogrsso.visibility = View.GONE

                    contarprogresso.text = "0%"

                } else {
                    layoutprogrsso.visibility = View.VISIBLE
                    contarprogresso.text = "$newProgress%"
                }
            }

            // Every requested resource is granted only when the request origin passes doSite;
            // requests from any other origin are denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    if (doSite(request.origin)) request.grant(request.resources) else request.deny()
                }
            }

            // Returning true means the app must answer the callback later; filePickerLauncher
            // answers it when the picker returns.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                mFilePathCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                if (intent != null) {
                    filePickerLauncher.launch(intent)
                }
                return true
            }
        }


        // Multiple selection arrives in clipData and takes precedence over the single data Uri.
        // Example: three files picked gives a clipData with itemCount 3 and an array of three
        // Uris. A cancel answers null, which lets the WebView open the chooser again.
        filePickerLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK && result.data != null) {
                    val data: Intent? = result.data
                    val imageUri = data?.data
                    val varios = data?.clipData

                    mFilePathCallback?.onReceiveValue(if (varios != null) Array(varios.itemCount) { varios.getItemAt(it).uri } else imageUri?.let { arrayOf(it) })
                    mFilePathCallback = null
                } else {
                    mFilePathCallback?.onReceiveValue(null)
                    mFilePathCallback = null
                }
            }

        // After a reload the gesture is turned off again; scrolling back to the top re-enables it
        // through the scroll listener.
        swipeRefreshLayout.setOnRefreshListener {
            // Recarregar o WebView
            webView!!.reload()

            Thread {
                Thread.sleep(3000)  // wait before disabling the refresh gesture
                runOnUiThread {
                    swipeRefreshLayout.isEnabled = false
                }
            }.start()

        }



        // Downloads whose URL fails doSite are dropped without any message.
        webView!!.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (!doSite(Uri.parse(url))) {
                return@setDownloadListener
            }
            // From Android 13 the legacy storage permission is always denied; the app's own download
            // folder needs none.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Kept so the permission result handler can start this download once access is
                // granted.
                urlPendente = url
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSION
                )
            } else {
                iniciarDownload(url)
            }
        }

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                downloadReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )  // Add RECEIVER_NOT_EXPORTED
        } else {
            registerReceiver(downloadReceiver, filter) // No flag needed for older versions
        }


        // An extra containing the given substring opens the public chat; any other extra is placed
        // in the private chat URL as the user parameter. With no extra, the bundled start page
        // loads.
        val myEmail = getIntent().getStringExtra("email")


        if (myEmail != null) {
            if (myEmail.contains("otacoins")) {
                webView!!.loadUrl("https://animechat.example/chat/?id=chatpublico")
            } else {
                webView!!.loadUrl("https://animechat.example/chatpv/?user=${myEmail}")
            }
        } else {
            webView!!.loadUrl("file:///android_asset/inicio.html")
        }

        // Pull-to-refresh is allowed only when the WebView is scrolled to the very top, so a
        // downward drag mid-page scrolls the content instead.
        webView!!.getViewTreeObserver().addOnScrollChangedListener { swipeRefreshLayout.isEnabled = (webView!!.scrollY == 0) }


        // Back closes the activity when it is on the site root, steps back through history
        // elsewhere, and sends a page with no history to the root first.
        onBackPressedDispatcher.addCallback(this /* lifecycle owner */) {
            // Handle the back button click
            if (webView!!.canGoBack()) {

                if ( webView!!.url == "https://animechat.example/" ) {
                    finish()
                }else {
                    webView!!.goBack()
                }

            } else {

                if ( webView!!.url != "https://animechat.example/" ) {
                    webView!!.loadUrl("https://animechat.example")
                }
                else {

                    finish()
                }
            }
        }
    }

    /**
     * True only for the https scheme with exactly this host; a subdomain, another scheme or a null
     * Uri gives false.
     */
    private fun doSite(endereco: Uri?) = endereco?.scheme == "https" && endereco.host == "animechat.example"

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(downloadReceiver)
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. On return from the settings screen it installs the file
     * if the permission is now allowed.
     */
    private val installPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.canRequestPackageInstalls()) {
                installAPK(arquivoApk!!)
            } else {
                Toast.makeText(this, getString(R.string.negado), Toast.LENGTH_LONG).show()
            }
        }

    /**
     * On API 26+ without install permission, the user is sent to this package's unknown-sources
     * setting and the flow continues in installPermissionLauncher. Otherwise it installs at once.
     */
    private fun verificarPermissaoInstalacao() {
        // For Android 8.0 (API level 26) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                val intent =
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                intent.setData(Uri.parse("package:$packageName"))
                installPermissionLauncher.launch(intent)
                return
            }
        }

        installAPK(arquivoApk!!)
    }

    /**
     * Repeats the permission check, because it can be reached directly. Only a file whose archive
     * package name equals this app's is passed to the installer.
     */
    fun installAPK(apkFile: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            val intent =
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.setData(Uri.parse("package:" + this.packageName))
            startActivity(intent)
            return  // Exit early if permission is not granted
        }

        // If permission is granted (or not needed on older Android), proceed with installation
        if (!apkFile.exists() || packageManager.getPackageArchiveInfo(apkFile.path, 0)?.packageName != packageName) {
            // File(s) not found, or not an update of this app (whose signature the installer then checks)
        } else {
            // The authority must match a FileProvider declared for this package. The content Uri
            // and the read grant let the installer open a file in app-private storage.
            val apkUri = FileProvider.getUriForFile(
                this,
                this.packageName + ".provider",
                apkFile
            )
            val install = Intent(Intent.ACTION_VIEW)
            install.setDataAndType(apkUri, "application/vnd.android.package-archive")
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            this.startActivity(install)
        }
    }

    /**
     * An empty grantResults, as when the dialog is interrupted, is treated as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.concedida), Toast.LENGTH_LONG).show()
                urlPendente?.let { iniciarDownload(it) }
            } else {
                Toast.makeText(this, getString(R.string.negado2), Toast.LENGTH_LONG).show()
            }
            urlPendente = null
        }
    }


    /**
     * Each download reuses one fixed file name in the app's external downloads folder, so a new
     * download replaces the previous file.
     */
    private fun iniciarDownload(url: String) {
        // Define o caminho onde o APK será armazenado no diretório do app
        val direct = File(
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "otacoins.apk"
        )

        // DownloadManager would not overwrite an earlier apk but write beside it under another name.
        direct.delete()
        // Set before enqueueing so the completion handler and the installer act on the same file.
        arquivoApk = direct
        apkUri = Uri.fromFile(direct)


        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(getString(R.string.download))
            .setDescription(getString(R.string.aguarde))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(apkUri)

        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // Overwrites any earlier id, so only the latest download's completion starts an install.
        downloadId = downloadManager.enqueue(request)

        Toast.makeText(this, getString(R.string.iniciado), Toast.LENGTH_LONG).show()
    }

    private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // DownloadManager sends this broadcast for every finished download, so the id decides
        // whether this activity reacts.
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID,
                -1
            )
            if (id == downloadId) {
                Toast.makeText(
                    context,
                    getString(R.string.concluido),
                    Toast.LENGTH_LONG
                ).show()
                // Chama o método para instalar o APK
                verificarPermissaoInstalacao()
            }
        }
    }

    /**
     * The choice matches onCreate, except that no extra loads the site root instead of the bundled
     * start page; getIntent() still returns the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val myEmail = intent.getStringExtra("email")

        if (myEmail != null) {
            if (myEmail.contains("otacoins")) {
                webView!!.loadUrl("https://animechat.example/chat/?id=chatpublico")
            } else {
                webView!!.loadUrl("https://animechat.example/chatpv/?user=${myEmail}")
            }
        } else {
            webView!!.loadUrl("https://animechat.example")
        }
    }
    companion object {
        @JvmField
        var chatPublico = "Nada"
        var chatPrivado = "Nada"


    }
}
