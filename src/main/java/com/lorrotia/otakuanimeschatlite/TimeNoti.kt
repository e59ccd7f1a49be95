/*
 * Keeps one Long under "noti" in the private file TimeNoti.xml and returns it in a single-entry
 * map.
 */
package com.lorrotia.otakuanimeschatlite

import android.content.Context
import android.content.SharedPreferences

class TimeNoti(private val context: Context) {

    private val NOME_ARQUIVO = "TimeNoti.xml"
    private val MODE = Context.MODE_PRIVATE
    private val TIMENOTI = "noti"
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(NOME_ARQUIVO, MODE)
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()


    fun salvarMensagemPreferencia(noti: Long?) {
        // A null argument throws NullPointerException before anything is written.
        editor.putLong(TIMENOTI, noti!!)
        editor.commit()
    }


    fun getDadosUsuario(): HashMap<String, Long> {
        val usuarios = HashMap<String, Long>()
        // Yields 0 when nothing has been saved yet.
        usuarios[TIMENOTI] = sharedPreferences.getLong(TIMENOTI, 0)
        return usuarios
    }


}
