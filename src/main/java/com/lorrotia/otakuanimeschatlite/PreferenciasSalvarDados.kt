/*
 * Saves the user's profile fields as strings in a private SharedPreferences file and reads them
 * all back in one map. Every save method writes through one shared Editor and commits
 * synchronously, so the methods can be called in any order and each value is stored at once.
 * getDadosUsuario always returns all eight keys, with null for any value never saved.
 */
package com.lorrotia.otakuanimeschatlite

import android.content.Context
import android.content.SharedPreferences

class PreferenciasSalvarDados(private val context: Context) {

    private val NOME_ARQUIVO = "SalvarDados.xml"
    private val MODE = Context.MODE_PRIVATE
    private val CHAVE_NOME = "nome"
    /**
     * The id argument is stored under "email", so readers of getDadosUsuario must look it up as
     * "email".
     */
    private val CHAVE_ID = "email"
    private val CHAVE_IMAGEM_PERFIL = "foto"
    private val PONTOS = "pontos"
    private val IDUSER = "iduser"
    private val FOTOFUNDO = "fundoimagem"
    private val DESCRI = "descri"
    private val VERIFICADO = "verificado"

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(NOME_ARQUIVO, MODE)
    /**
     * The Editor is created once and reused, so puts left pending are written by whichever commit
     * runs next.
     */
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()


    /**
     * putString with null removes the key, which then reads back as null.
     */
    fun salvarUsuarioPreferencia(nome: String?, id: String?, imagemperfil: String?) {
        editor.putString(CHAVE_NOME, nome)
        editor.putString(CHAVE_ID, id)
        editor.putString(CHAVE_IMAGEM_PERFIL, imagemperfil)
        // commit blocks until the write finishes and returns a success flag, which is ignored
        // here.
        editor.commit()
    }

    fun salvarUsuarioPreferenciaVerificado(verificado: String?) {
        editor.putString(VERIFICADO, verificado)
        editor.commit()
    }

    fun salvarUsuarioPreferenciaPontos(pontos: String?) {
        editor.putString(PONTOS, pontos)
        editor.commit()
    }

    fun salvarUsuarioPreferenciaIduser(iduser: String?) {
        editor.putString(IDUSER, iduser)
        editor.commit()
    }

    fun salvarUsuarioPreferenciaFotoFundo(fotoFundo: String?) {
        editor.putString(FOTOFUNDO, fotoFundo)
        editor.commit()
    }

    fun salvarUsuarioPreferenciaDescri(descri: String?) {
        editor.putString(DESCRI, descri)
        editor.commit()
    }


    /**
     * Map keys are the stored key strings ("foto", "nome", "email", …), not the parameter names.
     */
    fun getDadosUsuario(): HashMap<String, String?> {
        val usuarios = HashMap<String, String?>()
        usuarios[CHAVE_IMAGEM_PERFIL] = sharedPreferences.getString(CHAVE_IMAGEM_PERFIL, null)
        usuarios[CHAVE_NOME] = sharedPreferences.getString(CHAVE_NOME, null)
        usuarios[CHAVE_ID] = sharedPreferences.getString(CHAVE_ID, null)
        usuarios[FOTOFUNDO] = sharedPreferences.getString(FOTOFUNDO, null)
        usuarios[DESCRI] = sharedPreferences.getString(DESCRI, null)
        usuarios[VERIFICADO] = sharedPreferences.getString(VERIFICADO, null)
        usuarios[PONTOS] = sharedPreferences.getString(PONTOS, null)
        usuarios[IDUSER] = sharedPreferences.getString(IDUSER, null)

        return usuarios
    }


}
