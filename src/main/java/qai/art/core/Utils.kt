package qai.art.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64

object Utils {
    /**
     * Offers the URL as plain text to the apps that can share it.
     */
    fun shareImageUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url)
        context.startActivity(Intent.createChooser(intent, null))
    }

    /**
     * The bytes behind the uri, as Base64 without line breaks.
     */
    fun encodeImageToBase64(uri: Uri, context: Context): String {
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
