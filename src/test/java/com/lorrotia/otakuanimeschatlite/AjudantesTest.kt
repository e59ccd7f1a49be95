/*
 * Robolectric tests of the helper classes: Permissoes' dialog-driven request for media
 * permissions, PreferenciasSalvarDados' user fields, the times kept by TimeNoti and TimePOST, and
 * DadosBase's user id. All tests share the Robolectric application context. tocar presses a
 * dialog's positive button and runs the main looper, so the click's effects can be checked. Checks
 * read values back through new helper instances, which shows that the values persist in storage
 * and not in the objects that wrote them.
 */
package com.lorrotia.otakuanimeschatlite

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AjudantesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Asserts the positive button's label before clicking, so a test fails if the dialog offers a
     * different action; idling the main looper afterwards runs the click's posted work, such as a
     * permission request or a new activity.
     */
    private fun tocar(dialogo: Any, botao: String) {
        (dialogo as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).apply { assertEquals(botao, text) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun permissoesPedeOsArquivosDeMidiaDepoisDoAlerta() {
        val tela = Robolectric.buildActivity(MyWebview::class.java).setup().get()
        // With nothing granted and no rationale pending, the call only shows one alert; the
        // request happens after its "Continuar" button is pressed.
        Permissoes(tela).permissaoexternalStorage()
        tocar(ShadowDialog.getShownDialogs().single(), "Continuar")
        val pedido = shadowOf(tela).lastRequestedPermission
        // Request code 1 carries the three READ_MEDIA permissions in audio, images, video order.
        assertEquals(1, pedido.requestCode)
        assertArrayEquals(arrayOf(READ_MEDIA_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO), pedido.requestedPermissions)
    }

    @Test
    fun permissoesOfereceAConfiguracaoDepoisDeNegadaENadaPedeSeConcedida() {
        val tela = Robolectric.buildActivity(MyWebview::class.java).setup().get()
        // Marking images as needing a rationale makes the dialog offer "Configuração", which opens
        // this app's details screen in system settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_MEDIA_IMAGES, true)
        Permissoes(tela).permissaoexternalStorage()
        tocar(ShadowDialog.getShownDialogs().first(), "Configuração")
        val ajustes = shadowOf(tela).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.action)
        assertEquals("package:${app.packageName}", ajustes.dataString)
        // The click leaves a second dialog shown on top of the first.
        assertEquals(2, ShadowDialog.getShownDialogs().size)

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_MEDIA_IMAGES, false)
        shadowOf(app).grantPermissions(READ_MEDIA_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        // With all three permissions granted and no rationale, the call shows no dialog and
        // requests nothing.
        Permissoes(tela).permissaoexternalStorage()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertNull(shadowOf(tela).lastRequestedPermission)
        // Permissoes needs an Activity: given the application context, it fails with
        // ClassCastException.
        assertThrows(ClassCastException::class.java) { Permissoes(app).permissaoexternalStorage() }
    }

    @Test
    fun preferenciasGuardaCadaCampoEApagaComNull() {
        val preferencias = PreferenciasSalvarDados(app)
        preferencias.salvarUsuarioPreferencia("Ana", "u7", "foto.png")
        preferencias.salvarUsuarioPreferenciaVerificado("sim")
        preferencias.salvarUsuarioPreferenciaPontos("30")
        preferencias.salvarUsuarioPreferenciaIduser("7")
        preferencias.salvarUsuarioPreferenciaFotoFundo("fundo.png")
        // getDadosUsuario always returns the same eight keys, with null for any field that was
        // never saved, here "descri".
        assertEquals(
            mapOf("nome" to "Ana", "email" to "u7", "foto" to "foto.png", "verificado" to "sim", "pontos" to "30",
                "iduser" to "7", "fundoimagem" to "fundo.png", "descri" to null),
            PreferenciasSalvarDados(app).getDadosUsuario())
        preferencias.salvarUsuarioPreferenciaDescri("oi")
        // Saving null clears the field: "pontos" then reads back as null, while the map still has
        // all eight keys.
        preferencias.salvarUsuarioPreferenciaPontos(null)
        val dados = PreferenciasSalvarDados(app).getDadosUsuario()
        assertEquals("oi", dados["descri"])
        assertNull(dados["pontos"])
        assertEquals(8, dados.size)
    }

    @Test
    fun timeNotiETimePostGuardamCadaUmSeuTempo() {
        // Before anything is saved, "noti" reads as 0L.
        assertEquals(0L, TimeNoti(app).getDadosUsuario()["noti"])
        TimeNoti(app).salvarMensagemPreferencia(111L)
        TimePOST(app).salvarMensagemPreferencia(222L)
        // A null time throws NullPointerException, and the later checks show that the stored
        // values stay unchanged.
        assertThrows(NullPointerException::class.java) { TimeNoti(app).salvarMensagemPreferencia(null) }
        assertThrows(NullPointerException::class.java) { TimePOST(app).salvarMensagemPreferencia(null) }
        // Both classes read under the key "noti", yet each keeps its own value, so their stores
        // are separate.
        assertEquals(mapOf("noti" to 111L), TimeNoti(app).getDadosUsuario())
        assertEquals(mapOf("noti" to 222L), TimePOST(app).getDadosUsuario())
    }

    @Test
    fun dadosBaseGuardaOsDadosDoUsuario() {
        // myDados is null until a row exists; after salvarMeusDados the email reads back even when
        // name and photo are empty.
        assertNull(DadosBase(app).myDados("email"))
        DadosBase(app).salvarMeusDados("u7", "", "")
        assertEquals("u7", DadosBase(app).myDados("email"))
    }
}
