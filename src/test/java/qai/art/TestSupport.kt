package qai.art

import AIBridgeStub
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import qai.art.data.MainViewModel

/** One stand-in of the AI bridge server for the whole run; AIBridgeService is pointed at it. */
object Bridge {
    val stub = AIBridgeStub(0).also { System.setProperty("aibridge.url", it.url()) }
}

/** The view model that MainActivity got through Hilt. */
val AndroidComposeTestRule<*, MainActivity>.viewModel: MainViewModel
    get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Draws every window (the activity and any dialog or sheet over it) into target/<name>. */
fun screenshot(name: String): File {
    val views = WindowManagerGlobal.getInstance().windowViews
    val base = views.first()
    val screen = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(screen)
    for (v in views) {
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
    }
    return File("target", name).also { f -> f.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
