package ru.rallanor.matrixsweep

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Адаптер строк меню: доступность элемента определяет jobMenuItemEnabled.
 * Недоступный элемент остаётся видимым, но выводится приглушённым цветом
 * и не реагирует на нажатие.
 */
internal class JobMenuAdapter(
    private val activity: MainActivity,
    items: Array<String>,
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
    /**
     * False makes the list ask isEnabled for each row, so disabled rows ignore taps.
     */
    override fun areAllItemsEnabled(): Boolean = false

    override fun isEnabled(position: Int): Boolean = jobMenuItemEnabled(activity, position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val enabled = jobMenuItemEnabled(activity, position)
        // Rows are recycled, so enabled state and colour are set on every bind, not only for
        // disabled rows.
        view.isEnabled = enabled
        if (view is TextView) {
            view.setTextColor(if (enabled) Color.WHITE else activity.muted)
        }
        return view
    }
}
