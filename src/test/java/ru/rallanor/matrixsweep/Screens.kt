package ru.rallanor.matrixsweep

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Drives MainActivity the way an operator does: menu rows, dialogs and scanned codes. */
internal fun launch(): ActivityController<MainActivity> {
    // FileProvider keeps its paths in a static map for the process; each test has new folders.
    org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
    // Camera permission is granted up front, so the preview starts without a prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

internal fun MainActivity.status(): String = window.decorView.findViewWithTag<TextView>("status").text.toString()

internal fun MainActivity.row(position: Int) {
    window.decorView.findViewWithTag<ListView>("menu").performItemClick(null, position, position.toLong())
    idle()
}

/** Lets the worker finish, then runs what it posted to the UI thread. */
internal fun MainActivity.idle() {
    // Three rounds cover work the worker posts to the UI thread, which can hand more back to the
    // worker.
    repeat(3) {
        worker.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The latest dialog still showing: a wait dialog, once dismissed, leaves the one beneath it. */
internal fun dialog(): AlertDialog = ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog

internal fun pick(index: Int) {
    shadowOf(dialog()).clickOnItem(index)
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun press(button: Int) {
    dialog().getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** A valid SSCC: 17 digits and their check digit. */
internal fun sscc(body: String): String {
    // Weights run 3,1,3,… from the rightmost digit; for body 46012345000000001 the sum is 48,
    // giving check digit 2. The outer % 10 turns 10 into 0.
    val sum = body.reversed().withIndex().sumOf { (it.value - '0') * if (it.index % 2 == 0) 3 else 1 }
    return body + (10 - sum % 10) % 10
}

/** A GS1 package code: GTIN, then serial 21 (13 characters). */
internal fun sgtinCode(serial: Int) = "0104601234567890" + "21" + "SER" + serial.toString().padStart(10, '0')

/**
 * Every code, SSCCs included, arrives as DATA_MATRIX with its ASCII bytes.
 */
internal fun MainActivity.scanText(text: String) = scan("DATA_MATRIX", text.toByteArray(Charsets.US_ASCII), text)

internal fun dialogInput(tag: String): android.widget.EditText = dialog().window!!.decorView.findViewWithTag(tag)

/** Menu row 7: a new aggregation of capacity codes a box in the given layers. */
internal fun MainActivity.newAggregation(capacity: Int, layers: Int) {
    row(7)
    dialogInput("capacity").setText(capacity.toString())
    dialogInput("layers").setText(layers.toString())
    press(AlertDialog.BUTTON_POSITIVE)
}

internal fun android.view.View.withText(text: String): android.view.View? = when {
    this is TextView && this.text.toString() == text -> this
    this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/** Taps the button or row with this text in the latest dialog. */
internal fun tap(text: String) {
    checkNotNull(dialog().window!!.decorView.withText(text)) { text }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The exported files a share intent carries, as they lie in the cache. */
internal fun MainActivity.sharedFiles(): List<java.io.File> {
    val chooser = shadowOf(this).nextStartedActivity
    // The chooser wraps the send intent; several files come as a list of streams, a single one as
    // one stream.
    val send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
    val uris = send.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)
        ?: listOf(send.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)!!)
    val files = java.io.File(cacheDir, "shared-exports").walk().filter { it.isFile }.toList()
    // Each shared uri is matched to a cached file by its last path segment.
    return uris.map { uri -> files.single { it.name == uri.lastPathSegment } }
}
