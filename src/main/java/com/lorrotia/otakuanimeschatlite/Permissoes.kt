/*
 * Builds the list of media-read permissions that fits the running Android version, then uses the
 * Context as an Activity to show up to two non-cancelable dialogs. The first appears when any
 * permission warrants a rationale and opens this app's system settings page. The second appears
 * when any permission is still ungranted and, on "Continuar", requests the whole list. The first
 * branch does not return, so both dialogs can be shown one after the other.
 */
package com.lorrotia.otakuanimeschatlite

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat

/**
 * The context must be an Activity, because the casts below throw ClassCastException for any
 * other Context.
 */
class Permissoes(val context: Context) {
    /**
     * Request code sent with requestPermissions, so the Activity's result handler must match 1.
     */
    private val MY_PERMISSIONS_REQUEST = 1
    private val REQUEST_CODE = 20
    private val STORAGE_PERMISSION_CODE = 100

    fun permissaoexternalStorage(){
        val permissions: MutableList<String> = ArrayList()
        // From API 33 (TIRAMISU), READ_EXTERNAL_STORAGE gives way to per-media permissions, so
        // three are requested there and one on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // shouldShowRequestPermissionRationale is true after an earlier denial that was not marked
        // "don't ask again".
        if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(
                context as Activity,
                it
            ) }
        ){
            AlertDialog.Builder(this.context)
                .setMessage("Alerta")
                .setCancelable(false)
                .setPositiveButton("Configuração") { dialog, i ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // A "package"-scheme URI carrying this app's package name makes the details
                    // screen open for this app.
                    intent.data = Uri.fromParts("package", context.packageName, null)
                    context.startActivity(intent)
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
            // Context.checkSelfPermission and Activity.requestPermissions exist only from API 23,
            // so older devices skip the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The gate checks the same list that the request sends.
                if (permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
                    AlertDialog.Builder(this.context)
                        .setMessage("Alerta")
                        .setCancelable(false)
                        .setPositiveButton("Continuar") { dialog, i ->
                            (context as Activity).requestPermissions(
                                permissions.toTypedArray(),
                                MY_PERMISSIONS_REQUEST
                            )
                        }
                        .setNegativeButton("Cancelar", null)
                        .show()
                }
            }
    }
}
