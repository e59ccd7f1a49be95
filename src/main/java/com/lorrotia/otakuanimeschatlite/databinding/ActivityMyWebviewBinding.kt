/*
 * Inflates layout activity_my_webview and pairs its root RelativeLayout with five child views
 * found by id, so the screen that uses it reaches them as typed, non-null properties.
 */
package com.lorrotia.otakuanimeschatlite.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorrotia.otakuanimeschatlite.R

/**
 * The view binding of layout activity_my_webview, as Android's build would generate it; written by
 * hand because no such build runs here.
 */
class ActivityMyWebviewBinding private constructor(
    val root: RelativeLayout,
    val contarprogresso: TextView,
    val layoutprogrsso: RelativeLayout,
    val progressBar: ProgressBar,
    val swipeRefreshLayout: SwipeRefreshLayout,
    val webview: WebView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMyWebviewBinding {
            // Passing no parent and false leaves root detached, so whoever calls inflate must
            // attach root itself, for example as the activity's content view.
            val root = inflater.inflate(R.layout.activity_my_webview, null, false) as RelativeLayout
            // Each lookup ends in !!, so a layout lacking any of these ids fails right here with a
            // NullPointerException rather than at a later use.
            return ActivityMyWebviewBinding(
                root,
                root.findViewById(R.id.contarprogresso)!!,
                root.findViewById(R.id.layoutprogrsso)!!,
                root.findViewById(R.id.progressBar)!!,
                root.findViewById(R.id.swipeRefreshLayout)!!,
                root.findViewById(R.id.webview)!!
            )
        }
    }
}
