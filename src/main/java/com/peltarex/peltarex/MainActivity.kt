/*
 * A tapped notice arrives as an intent with action Notices.ACTION_TAP that carries the notice JSON
 * in its "notice" extra. onCreate and onNewIntent both pass that intent to showNotice, which
 * writes the title and body into the single TextView that makes up the whole layout.
 */
package com.peltarex.peltarex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import org.json.JSONObject

/** Start of the app: schedules the check, asks for the notification permission and shows a tapped notice. */
class MainActivity : Activity() {
    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = TextView(this).apply { setPadding(32, 32, 32, 32) }
        setContentView(text)
        Notices.schedule(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Notices.canNotify(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        showNotice(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later getIntent calls return the tap rather than the intent the activity
        // was first launched with.
        setIntent(intent)
        showNotice(intent)
    }

    private fun showNotice(intent: Intent) {
        if (intent.action != Notices.ACTION_TAP) return
        val n = JSONObject(intent.getStringExtra("notice") ?: return)
        text.text = n.optString("title") + "\n\n" + n.optString("body")
    }
}
