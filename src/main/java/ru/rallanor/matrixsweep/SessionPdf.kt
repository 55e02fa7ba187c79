/*
 * Renders a scan-session JSON object as a multi-page A4 PDF and writes it to a stream. write reads
 * the session fields from top to bottom and hands each heading, labelled field, text line and code
 * list to the private Pages helper. Pages owns the open page and a vertical cursor y, and it
 * starts a new page whenever text would pass the bottom limit. finish must run before the document
 * is written, since only end finishes the last open page and stamps its footer. The detailed flag
 * decides whether individual codes are listed, and special sessions skip the box sections.
 */
package ru.rallanor.matrixsweep

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object SessionPdf {
    /**
     * One shared zone, so every timestamp in the report matches the time-zone note printed under
     * the header fields.
     */
    private val zone = TimeZone.getTimeZone("Europe/Moscow")

    /**
     * Zero or negative milliseconds mean the time is absent, so a placeholder is printed instead
     * of the epoch date. A fresh SimpleDateFormat is built per call because that class holds
     * mutable state.
     */
    fun date(ms: Long): String =
        if (ms <= 0L) "не указано" else SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale("ru")).apply { timeZone = zone }.format(Date(ms))

    /**
     * getString, getInt and getJSONArray throw on missing keys. The document is still closed in
     * finally, and nothing reaches output because writeTo runs only after layout completes.
     */
    fun write(data: JSONObject, detailed: Boolean, output: OutputStream) {
        val document = PdfDocument()
        try {
            // The session id is handed to Pages, which prints it in every page footer.
            val pages = Pages(document, data.getString("scan_session_id"))
            val special = data.optString("session_kind") == "special"
            val summary = SessionSnapshots.summary(data)
            pages.heading(if (detailed) "Подробный отчёт о сессии" else "Краткий отчёт о сессии")
            pages.line(if (data.optBoolean("session_completed")) "СЕССИЯ ЗАВЕРШЕНА" else "ПРОМЕЖУТОЧНЫЙ РЕЗУЛЬТАТ • СЕССИЯ В РАБОТЕ", bold = true, color = if (data.optBoolean("session_completed")) Color.rgb(0, 110, 90) else Color.rgb(170, 90, 0))
            pages.field("Название", summary.getString("name"))
            // For special sessions the label comes from the purpose key and is followed by the
            // withdrawal_type number. Both keys are required here.
            pages.field("Тип", if (special) "${SpecialPurposes.get(data.getString("purpose")).label} (552/${data.getInt("withdrawal_type")})" else "Группировка упаковок по коробам SSCC")
            pages.field("Идентификатор сессии", data.getString("scan_session_id"))
            pages.field("Препарат", data.optString("product_name"))
            pages.field("Серия", data.optString("series"))
            pages.field("Задание", data.optString("job_name"))
            // field drops blank values, so ifBlank keeps the operator row visible when no name is
            // stored.
            pages.field("Оператор (последний)", data.optString("operator_name").ifBlank { "Не указан в исходной сессии" })
            pages.field("Устройство", data.optString("device_name"))
            pages.field("Идентификатор установки", data.optString("device_id"))
            pages.field("Начало", date(data.optLong("created_at_ms")))
            pages.field("Последнее изменение", date(data.optLong("updated_at_ms")))
            if (data.optBoolean("session_completed")) pages.field("Завершение", date(data.optLong("completed_at_ms")))
            pages.line("Все даты и время: Москва (UTC+3).", 9f, color = Color.DKGRAY)

            pages.heading("Итоги")
            pages.line("Упаковок: ${summary.getInt("total")}${if (!special) "   Закрытых коробов: ${summary.getInt("boxes")}" else ""}", bold = true)
            val history = data.optJSONArray("operator_history") ?: JSONArray()
            // The operator list appears only with two or more entries; zero or one entry adds
            // nothing.
            if (history.length() > 1) {
                pages.heading("Операторы сессии")
                for (index in 0 until history.length()) {
                    val item = history.getJSONObject(index)
                    pages.line("${date(item.optLong("at_ms"))} — ${item.getString("operator_name")}")
                }
            }

            if (special) {
                if (detailed) {
                    pages.codes(data.getJSONArray("codes"))
                }
            } else {
                val boxes = data.optJSONArray("boxes") ?: JSONArray()
                if (boxes.length() > 0) {
                    pages.heading("Закрытые короба")
                    // The short table header is drawn in monospace so its columns line up with the
                    // padded rows below.
                    if (!detailed) pages.line("№   SSCC короба                 Упаковок / вместимость", 10f, true, true)
                    for (index in 0 until boxes.length()) {
                        val box = boxes.getJSONObject(index)
                        val count = box.getJSONArray("codes").length()
                        // A box counts as incomplete if flagged partial or holding fewer codes than its capacity
                        val partial = box.optBoolean("partial") || count < data.optInt("box_capacity", count)
                        if (detailed) {
                            pages.heading("Короб ${index + 1} • ${box.getString("sscc")}")
                            pages.line("Упаковок: $count / ${data.optInt("box_capacity", count)}${if (partial) " • НЕПОЛНЫЙ" else ""}")
                            pages.line("Закрыт: ${date(box.optLong("closed_at_ms"))}", 9f)
                            pages.codes(box.getJSONArray("codes"))
                        } else {
                            // padEnd(4) keeps the SSCC column aligned in the monospace font for
                            // box numbers up to three digits.
                            pages.line("${(index + 1).toString().padEnd(4)}${box.getString("sscc")}   $count / ${data.optInt("box_capacity", count)}${if (partial) "  НЕПОЛНЫЙ" else ""}", 10f, mono = true)
                        }
                    }
                }
                val active = data.optJSONObject("active_box")
                if (active != null) {
                    pages.heading("Открытый короб • ${active.getString("sscc")}")
                    val codes = active.getJSONArray("codes")
                    pages.line("Упаковок: ${codes.length()} / ${data.optInt("box_capacity")}")
                    val closed = active.optInt("closed_layers")
                    // closed + 1 is the layer in progress. With 2 confirmed layers of 4 this
                    // prints layer 3, unless the box awaits the next layer.
                    pages.line("Подтверждённых слоёв: $closed / ${data.optInt("layer_count", 1)}. ${if (active.optBoolean("awaiting_next_layer")) "Ожидание следующего слоя." else "Текущий слой: ${closed + 1}."}")
                    if (active.optBoolean("overflowed")) pages.line("Превышено количество — требуется пересканирование текущего слоя.", bold = true)
                    if (detailed) pages.codes(codes)
                }
                // Legacy codes are reported only when the array exists and is non-empty. The count
                // appears in the short report too.
                data.optJSONArray("legacy_codes")?.takeIf { it.length() > 0 }?.let { legacy ->
                    pages.heading("Список из прежней версии • ${legacy.length()} упаковок")
                    if (detailed) pages.codes(legacy)
                }
            }
            // Must precede writeTo so the last page gets its footer and is finished.
            pages.finish()
            document.writeTo(output)
        } finally {
            document.close()
        }
    }

    /**
     * Keeps one open page and the y cursor in points. Every drawing call either continues on the
     * current page or calls next, so callers never manage pages.
     */
    private class Pages(private val document: PdfDocument, private val id: String) {
        private val ink = Color.rgb(28, 43, 59)
        /**
         * Wrap width equals the span from the 40-point left margin to 555, matching the clip
         * rectangle in line.
         */
        private val width = 515
        private var page: PdfDocument.Page? = null
        private var number = 0
        private var y = 0f

        /**
         * The previous page is finished first because PdfDocument allows one open page at a time.
         * 595×842 points is A4, and y restarts at 66, just below the header rule at 47.
         */
        private fun next() {
            end()
            number++
            page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, number).create())
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; textSize = 12f; typeface = Typeface.DEFAULT_BOLD }
            page!!.canvas.drawText("DMatrixSweep  |  Отчёт о сканировании", 40f, 35f, paint)
            paint.color = Color.rgb(0, 150, 125); paint.strokeWidth = 2f
            page!!.canvas.drawLine(40f, 47f, 555f, 47f, paint)
            y = 66f
        }

        /**
         * Footer text is drawn just before finishing, and number still equals this page's number.
         * With no page open it only clears page.
         */
        private fun end() {
            page?.let {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 8f }
                it.canvas.drawText("Сессия $id", 40f, 815f, paint)
                it.canvas.drawText("Стр. $number", 513f, 815f, paint)
                document.finishPage(it)
            }
            page = null
        }

        fun heading(value: String) {
            // Headings move to a new page once y passes 736, which is earlier than the 788 limit
            // used by line.
            if (page == null || y > 736f) next()
            y += 10f
            line(value, 14f, true)
            y += 5f
        }

        fun field(name: String, value: String) {
            if (value.isNotBlank()) line("$name: $value")
        }

        fun line(value: String, size: Float = 11f, bold: Boolean = false, mono: Boolean = false, color: Int = ink) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                this.color = color
                typeface = if (mono) Typeface.MONOSPACE else if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            val layout = StaticLayout.Builder.obtain(value, 0, value.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(3f, 1f)
                .build()
            // Wrapped text is drawn one line at a time so it can continue on a new page
            for (lineIndex in 0 until layout.lineCount) {
                val top = layout.getLineTop(lineIndex)
                val height = layout.getLineBottom(lineIndex) - top
                // 788 is the text limit above the footer at 815. A line that would cross it goes
                // to a fresh page, where y is 66.
                if (page == null || y + height > 788f) next()
                page!!.canvas.apply {
                    save()
                    // layout.draw paints every wrapped line. translate shifts the layout up by top
                    // so line lineIndex lands at y, and the clip hides the others.
                    clipRect(40f, y, 555f, y + height)
                    translate(40f, y - top)
                    layout.draw(this)
                    restore()
                }
                y += height
            }
            // Adds a 3-point gap after each logical line, on top of the wrapped line heights.
            y += 3f
        }

        fun codes(codes: JSONArray) {
            for (codeIndex in 0 until codes.length()) {
                // The column header is repeated at the top of every page the list spans
                if (codeIndex == 0 || page == null || y > 750f) {
                    // Only an overflow past 750 or a missing page forces next. For the first code
                    // on a page with room, the header is drawn in place.
                    if (page == null || y > 750f) next()
                    line("№      SGTIN                        Время сканирования (МСК)", 9f, true, true)
                }
                val code = codes.getJSONObject(codeIndex)
                val bytes = Base64.getDecoder().decode(code.getString("bytes_base64"))
                // The decoded bytes go to AggregationSession.sgtin. When it returns null, the
                // stored text is used with control characters replaced by spaces so the row stays
                // on one printed line.
                val sgtin = AggregationSession.sgtin(bytes) ?: code.optString("text").replace(Regex("[\\p{Cntrl}]"), " ")
                // padEnd(7) and padEnd(29) match the column positions of the header above in
                // monospace.
                line("${(codeIndex + 1).toString().padEnd(7)}${sgtin.padEnd(29)}${date(code.optLong("scanned_at_ms"))}", 9f, mono = true)
            }
        }

        /**
         * Finishes the last page. Call it once, before writeTo.
         */
        fun finish() = end()
    }
}
