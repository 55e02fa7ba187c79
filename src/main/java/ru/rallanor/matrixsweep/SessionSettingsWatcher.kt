/*
 * Recomputes the layer summary whenever the watched text changes, passing both input fields and
 * the summary view to sessionSettingsUpdateLayerSummary.
 */
package ru.rallanor.matrixsweep

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

internal class SessionSettingsWatcher(
    private val input: EditText,
    private val layersInput: EditText,
    private val layerSummary: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    /**
     * Only this callback acts, so the summary is refreshed on every edit.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        sessionSettingsUpdateLayerSummary(input, layersInput, layerSummary)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
