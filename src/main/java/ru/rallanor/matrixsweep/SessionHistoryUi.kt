/*
 * Shows a full-screen dialog listing stored sessions, filtered by search text, state and kind, and
 * lets the user open, export, continue or delete them. show builds the views and then calls
 * reload. reload fetches the entries through work, which runs the read on the executor behind a
 * blocking wait dialog and hands the result back on the UI thread. update recomputes the visible
 * subset from entries on every filter or selection change and rebuilds the list adapter. Export
 * and delete go to the constructor callbacks, and onDelete must call its completion lambda so the
 * progress dialog closes and the list reloads.
 */
package ru.rallanor.matrixsweep

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.Base64
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

/**
 * onContinue receives the full payload from history.read, not the list summary. onExport and
 * onDelete receive session ids. The lambda passed to onDelete dismisses a dialog and reloads the
 * views, so it has to run where views may be touched.
 */
class SessionHistoryUi(
    val activity: Activity,
    private val history: SessionHistory,
    private val executor: ExecutorService,
    private val onContinue: (JSONObject) -> Unit,
    private val onExport: (List<String>) -> Unit,
    private val onDelete: (List<String>, () -> Unit) -> Unit
) {
    /**
     * These views are assigned only in show, so update and reload cannot run before show.
     * showContents uses only activity and works without it.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var search: EditText
    private lateinit var state: Spinner
    private lateinit var kind: Spinner
    private lateinit var count: TextView
    private lateinit var list: ListView
    private lateinit var select: Button
    /**
     * entries holds every loaded entry, and visible is the filtered subset in display order. List
     * positions index into visible, never into entries.
     */
    private var entries = emptyList<HistoryEntry>()
    private var visible = emptyList<HistoryEntry>()
    /**
     * This holds ids, not positions. Its insertion order is the order in which sessions were
     * ticked, and export and delete receive ids in that order.
     */
    private val selected = linkedSetOf<String>()
    private var selecting = false

    fun show() {
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 8, 16, 8)
        }
        search = EditText(activity).apply {
            hint = "Название, препарат, серия, SSCC, ФИО"
            tag = "history_search"
            setSingleLine(true)
        }
        body.addView(search)
        val filters = LinearLayout(activity)
        // update reads these positions: 0 is all, 1 means completed is false, 2 means completed is
        // true.
        state = spinner(listOf("Все состояния", "В работе", "Завершённые"))
        // Position 0 is all and position 1 is aggregation. Each later position p stands for
        // SpecialPurposes.all[p - 2].
        kind = spinner(
            listOf("Все типы", "Группировка") + SpecialPurposes.all.map { it.label }
        )
        filters.addView(state, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        filters.addView(kind, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        body.addView(filters)
        count = TextView(activity)
        body.addView(count)
        list = ListView(activity).apply { tag = "session_history_list" }
        // The zero height with weight 1 makes the list take the space left between the filters and
        // the buttons.
        body.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val actions = LinearLayout(activity)
        // Toggling the mode always clears the selection, whether selection mode is being entered
        // or left.
        select = button("Выбрать") {
            selecting = !selecting
            selected.clear()
            update()
        }
        actions.addView(select, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        actions.addView(button("Выгрузить") { exportSelected() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        actions.addView(button("Удалить") {
            // Outside selection mode the set is empty, so confirmDelete only shows its toast.
            confirmDelete(selected.toList())
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        body.addView(actions)
        body.addView(button("Очистить историю…") { cleanup() })
        dialog = AlertDialog.Builder(activity)
            .setTitle("История сессий")
            .setView(body)
            .setNegativeButton("Закрыть", null)
            .create()
        dialog.show()
        // The layout is set after show so that the dialog window fills the screen.
        dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        // The position is valid for visible because update replaces visible and the adapter
        // together.
        list.setOnItemClickListener { _, _, position, _ ->
            val entry = visible[position]
            if (selecting) {
                // add returns false when the id is already present, so a second tap on a row
                // unticks it.
                if (!selected.add(entry.id)) selected.remove(entry.id)
                update()
            } else {
                open(entry)
            }
        }
        // Every keystroke refilters the loaded entries in memory. Nothing is read again from
        // history.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = update()

            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Both spinners share one listener, and any pick simply reruns update.
        val filterChange = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) = update()

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        state.onItemSelectedListener = filterChange
        kind.onItemSelectedListener = filterChange
        // Runs last so that the wait dialog opens above the history dialog.
        reload()
    }

    private fun spinner(labels: List<String>) = Spinner(activity).apply {
        adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            labels
        )
    }

    private fun button(label: String, click: () -> Unit) = Button(activity).apply {
        text = label
        isAllCaps = false
        textSize = 12f
        setOnClickListener { click() }
    }

    /**
     * Runs history.list off the UI thread, then replaces entries. It drops selected ids that are
     * no longer present, for example after a deletion, so counts and exports only cover existing
     * sessions.
     */
    private fun reload() = work({ history.list() }) {
        entries = it
        selected.retainAll(entries.map(HistoryEntry::id).toSet())
        update()
    }

    private fun update() {
        // The needle is trimmed and lowercased, and a blank needle matches everything.
        val needle = search.text.toString().trim().lowercase()
        visible = entries.filter { entry ->
            val info = entry.info
            // Unreadable entries have no info to test, so they appear only when no search text is
            // typed and both spinners are at position 0.
            if (info == null) {
                needle.isBlank() && state.selectedItemPosition == 0 &&
                    kind.selectedItemPosition == 0
            } else {
                val stateOk = when (state.selectedItemPosition) {
                    // Readable info is expected to carry a boolean completed and a string kind,
                    // because getBoolean and getString do not fall back to defaults.
                    1 -> !info.getBoolean("completed")
                    2 -> info.getBoolean("completed")
                    else -> true
                }
                // Positions after the two fixed entries map to special purposes
                val kindOk = when (val selected = kind.selectedItemPosition) {
                    0 -> true
                    1 -> info.getString("kind") == "aggregation"
                    else -> info.optString("purpose") == SpecialPurposes.all[selected - 2].key
                }
                // The five fields are joined with spaces and lowercased, and missing fields become
                // "". A name "Партия" with series "A12" gives "партия a12 …", so the needle "a12"
                // matches. A needle can also span two adjacent fields.
                val text = listOf(
                    "name",
                    "series",
                    "product",
                    "operator_name",
                    "search"
                ).joinToString(" ") { name -> info.optString(name) }.lowercase()
                stateOk && kindOk && (needle.isBlank() || needle in text)
            }
        }
        // The count reads, for example, "Показано: 3 / 10 • выбрано: 2" while selecting.
        count.text = "Показано: ${visible.size} / ${entries.size}" +
            if (selecting) " • выбрано: ${selected.size}" else ""
        select.text = if (selecting) "Отменить выбор" else "Выбрать"
        list.choiceMode = if (selecting) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_NONE
        val layout = if (selecting) {
            android.R.layout.simple_list_item_multiple_choice
        } else {
            android.R.layout.simple_list_item_1
        }
        list.adapter = ArrayAdapter(activity, layout, visible.map(::label))
        // Check marks are cleared and then set again from selected by id, because the same session
        // can move to another position when the filters change.
        list.clearChoices()
        if (selecting) {
            visible.forEachIndexed { index, entry ->
                list.setItemChecked(index, entry.id in selected)
            }
        }
    }

    private fun label(entry: HistoryEntry): String {
        // An unreadable entry shows the first 8 characters of its id together with its stored
        // error.
        val json = entry.info ?: return "Повреждённая сессия ${entry.id.take(8)}\n${entry.error}"
        // Only kind "special" looks up a purpose label. Every other kind is labelled as grouping.
        val type = if (json.getString("kind") == "special") {
            SpecialPurposes.get(json.getString("purpose")).label
        } else {
            "Группировка"
        }
        val name = json.getString("name")
        val state = if (json.getBoolean("completed")) "Завершена" else "В работе"
        val product = json.optString("product")
        // A blank series is dropped. Product "X" with no series gives meta "X", and when both are
        // blank no extra line is added.
        val series = json.optString("series").takeIf(String::isNotBlank)?.let { "Серия $it" }.orEmpty()
        val meta = listOf(product, series).filter(String::isNotBlank).joinToString(" • ")
        val prefix = if (meta.isBlank()) "" else "$meta\n"
        val total = json.getInt("total")
        val boxes = json.getInt("boxes")
        val open = if (json.getBoolean("open_box")) " + открытый" else ""
        val updated = SessionPdf.date(json.getLong("updated_at_ms"))
        val active = json.optString("operator_name")
        // The presence of exported_at_ms marks an exported session. An export_action of "shared"
        // reads as handed to an app, and any other value reads as saved.
        val exported = if (json.has("exported_at_ms")) {
            "Выгружена: ${SessionPdf.date(json.getLong("exported_at_ms"))} • " +
                if (json.optString("export_action") == "shared") "передана приложению" else "сохранена"
        } else {
            "Ещё не выгружена"
        }
        return "$name\n$type • $state\n$prefix" +
            "Упаковок: $total • коробов: $boxes$open\n" +
            "$updated • $active\n$exported"
    }

    private fun open(entry: HistoryEntry) {
        // An unreadable entry has no payload to read, so the only actions offered are viewing the
        // error and deleting the entry.
        if (entry.info == null) {
            AlertDialog.Builder(activity)
                .setTitle("Не удалось прочитать сессию")
                .setMessage("${entry.id}\n${entry.error}")
                .setNegativeButton("Закрыть", null)
                .setNeutralButton("Удалить") { _, _ -> confirmDelete(listOf(entry.id)) }
                .show()
            return
        }
        // The full payload is read on the executor, and the details dialog is built only once it
        // arrives.
        work({ history.read(entry.id) }) { payload ->
            val actions = mutableListOf(
                "Посмотреть состав",
                "Выгрузить JSON / PDF"
            ).also { if (!payload.optBoolean("session_completed")) it.add("Продолжить сессию") }
            actions.add("Удалить сессию")
            val body = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 8, 24, 8)
            }
            body.addView(TextView(activity).apply {
                setTextColor(Color.DKGRAY)
                text = label(entry) +
                    "\n\nID: ${entry.id}" +
                    "\nУстройство: ${payload.optString("device_name")}" +
                    "\nID установки: ${payload.optString("device_id")}" +
                    "\nНачало: ${SessionPdf.date(payload.optLong("created_at_ms"))}\n" +
                    payload.optJSONArray("operator_history")?.let { array ->
                        (0 until array.length()).joinToString("\n") { index ->
                            val item = array.getJSONObject(index)
                            "${SessionPdf.date(item.optLong("at_ms"))} — " +
                                item.getString("operator_name")
                        }
                    }.orEmpty()
            })
            // The details dialog is created before the buttons so that their click handlers can
            // dismiss it.
            val details = AlertDialog.Builder(activity)
                .setTitle(entry.info.getString("name"))
                .setView(ScrollView(activity).apply { addView(body) })
                .setNegativeButton("Закрыть", null)
                .create()
            actions.forEachIndexed { index, action ->
                body.addView(button(action) {
                    when (index) {
                        0 -> showContents(payload)
                        1 -> onExport(listOf(entry.id))
                        else -> {
                            // Continuing closes both the details dialog and the history dialog
                            // before handing the payload to onContinue.
                            if (action == "Продолжить сессию") {
                                details.dismiss()
                                dialog.dismiss()
                                onContinue(payload)
                            } else {
                                details.dismiss()
                                confirmDelete(listOf(entry.id))
                            }
                        }
                    }
                })
            }
            details.show()
        }
    }

    /**
     * A special session shows its flat codes list titled with the purpose label. Any other session
     * lists boxes, then the open box, then legacy codes.
     */
    internal fun showContents(payload: JSONObject) {
        if (payload.optString("session_kind") == "special") {
            val codes = payload.getJSONArray("codes")
            showCodes(codes, SpecialPurposes.get(payload.getString("purpose")).label)
            return
        }
        val boxes = payload.optJSONArray("boxes") ?: JSONArray()
        val active = payload.optJSONObject("active_box")
        // An empty legacy array is treated as absent, so it adds no row.
        val legacy = payload.optJSONArray("legacy_codes")?.takeIf { it.length() > 0 }
        val labels = buildList {
            for (index in 0 until boxes.length()) {
                val box = boxes.getJSONObject(index)
                add(
                    "${index + 1}. ${box.getString("sscc")} • " +
                        "${box.getJSONArray("codes").length()} пачек" +
                        if (box.optBoolean("partial")) " • неполный" else ""
                )
            }
            active?.let {
                add(
                    "ОТКРЫТ: ${it.getString("sscc")} • " +
                        "${it.getJSONArray("codes").length()} пачек • " +
                        "слой ${it.optInt("closed_layers") + 1}"
                )
            }
            legacy?.let {
                add("Список из прежней версии • ${it.length()} пачек")
            }
        }
        AlertDialog.Builder(activity)
            .setTitle("Состав сессии")
            .setItems(labels.toTypedArray()) { _, index ->
                when {
                    // Rows map back by index. With 3 boxes, an open box and legacy codes, rows 0–2
                    // are boxes, row 3 is the open box and row 4 is legacy. Without an open box,
                    // legacy is row 3.
                    index < boxes.length() -> {
                        val box = boxes.getJSONObject(index)
                        showCodes(box.getJSONArray("codes"), box.getString("sscc"))
                    }
                    active != null && index == boxes.length() -> {
                        showCodes(active.getJSONArray("codes"), "Открытый короб")
                    }
                    legacy != null -> showCodes(legacy, "Прежний список")
                }
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * The adapter reads codes row by row and reuses a recycled TextView when one is offered.
     */
    private fun showCodes(codes: JSONArray, title: String) {
        val adapter = object : BaseAdapter() {
            override fun getCount() = codes.length()
            override fun getItem(position: Int): JSONObject = codes.getJSONObject(position)
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView as? TextView ?: TextView(activity).apply {
                    setPadding(24, 12, 24, 12)
                    setTextColor(Color.DKGRAY)
                    textSize = 13f
                }
                val item = getItem(position)
                // If decoding bytes_base64 or formatting it fails, or if it yields null, the row
                // falls back to the stored text field.
                val code = runCatching {
                    AggregationSession.sgtin(
                        Base64.getDecoder().decode(item.getString("bytes_base64"))
                    )
                }.getOrNull() ?: item.optString("text")
                view.text = "${position + 1}. $code\n" +
                    "${SessionPdf.date(item.optLong("scanned_at_ms"))} МСК"
                return view
            }
        }
        AlertDialog.Builder(activity)
            .setTitle("$title • ${codes.length()}")
            .setAdapter(adapter, null)
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * Export needs ticked ids, which exist only in selection mode.
     */
    private fun exportSelected() {
        val ids = selected.toList()
        if (ids.isEmpty()) {
            Toast.makeText(activity, "Нажмите «Выбрать» и отметьте сессии", Toast.LENGTH_SHORT).show()
            return
        }
        onExport(ids)
    }

    /**
     * Every delete path in the dialog comes through here. An empty id list only shows a toast and
     * never calls onDelete.
     */
    private fun confirmDelete(ids: List<String>) {
        if (ids.isEmpty()) {
            Toast.makeText(activity, "Выберите сессии для удаления", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Удалить сессий: ${ids.size}?")
            .setMessage(
                "Будут удалены локальные данные этих сессий. Сохранённые файлы и данные, " +
                    "загруженные в основное приложение, останутся. Отменить удаление нельзя."
            )
            .setPositiveButton("Удалить") { _, _ ->
                val progress = AlertDialog.Builder(activity)
                    .setMessage("Удаление…")
                    .setCancelable(false)
                    .create()
                progress.show()
                onDelete(ids) {
                    progress.dismiss()
                    reload()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun cleanup() {
        AlertDialog.Builder(activity)
            .setTitle("Очистить историю")
            .setItems(
                arrayOf(
                    "Удалить все завершённые",
                    "Удалить сессии старше даты…",
                    "Удалить всю историю"
                )
            ) { _, choice ->
                when (choice) {
                    // optBoolean leaves unreadable entries out of this option, since their info is
                    // null.
                    0 -> confirmDelete(
                        entries.filter { it.info?.optBoolean("completed") == true }
                            .map(HistoryEntry::id)
                    )
                    1 -> {
                        // The picker opens on today's date in the Moscow zone, and the cutoff is
                        // midnight of the chosen day in that zone.
                        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"))
                        DatePickerDialog(
                            activity,
                            { _, year, month, day ->
                                calendar.set(year, month, day, 0, 0, 0)
                                calendar.set(Calendar.MILLISECOND, 0)
                                confirmDelete(
                                    entries.filter {
                                        // Entries without info or without updated_at_ms count as 0
                                        // and are kept. The comparison is strict, so picking the
                                        // 10th deletes sessions last updated by 9th 23:59:59.999
                                        // and keeps those from the 10th on.
                                        val millis = it.info?.optLong("updated_at_ms") ?: 0L
                                        millis > 0 && millis < calendar.timeInMillis
                                    }.map(HistoryEntry::id)
                                )
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                        ).show()
                    }
                    else -> confirmDelete(entries.map(HistoryEntry::id))
                }
            }
            .show()
    }

    /**
     * Shows a wait dialog that cannot be cancelled, runs action on the executor and posts the
     * result or an exception message back to the UI thread. If the activity is already destroyed,
     * then is skipped.
     */
    private fun <T> work(action: () -> T, then: (T) -> Unit) {
        val wait = AlertDialog.Builder(activity)
            .setMessage("Чтение истории…")
            .setCancelable(false)
            .create()
        wait.show()
        executor.execute {
            try {
                val value = action()
                activity.runOnUiThread {
                    if (!activity.isDestroyed) {
                        wait.dismiss()
                        then(value)
                    }
                }
            } catch (exception: Exception) {
                activity.runOnUiThread {
                    if (!activity.isDestroyed) {
                        wait.dismiss()
                        // The exception's own message is shown when present, otherwise a generic
                        // read failure.
                        Toast.makeText(
                            activity,
                            exception.message ?: "Не удалось прочитать историю",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
