package com.lorrotia.otakuanimeschatlite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local database of the user's own data: one row, whose email column holds the user's
 * id once the page has given it.
 */
class DadosBase(context: Context) : SQLiteOpenHelper(context, "DadosBase.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE meusdados (email TEXT, nome TEXT, foto TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun salvarMeusDados(email: String, nome: String, foto: String) {
        val valores = ContentValues()
        valores.put("email", email)
        valores.put("nome", nome)
        valores.put("foto", foto)
        writableDatabase.apply {
            delete("meusdados", null, null)
            insert("meusdados", null, valores)
        }
    }

    /**
     * The saved value of the column, or null while nothing is saved.
     */
    fun myDados(coluna: String): String? =
        readableDatabase.query("meusdados", arrayOf(coluna), null, null, null, null, null, "1").use {
            if (it.moveToFirst()) it.getString(0) else null
        }
}
