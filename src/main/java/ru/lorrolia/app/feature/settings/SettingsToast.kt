package ru.lorrolia.app.feature.settings

import android.content.Context
import android.widget.Toast

/** Short toast with the settings' result or error text. */
internal fun Context.showToast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
