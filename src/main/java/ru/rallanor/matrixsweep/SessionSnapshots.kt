/*
 * Converts scan-session snapshots held as JSONObject. It reads a SessionIdentity out of a snapshot
 * and writes one back in under the same keys, and it compares JSON trees structurally. It also
 * builds a versioned export copy and a short summary used for listing and search. The annotate
 * function changes the object it is given. The export function works on a deep copy, and summary
 * only reads its input.
 */
package ru.rallanor.matrixsweep

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** JSON-преобразования снимков сессий сканирования. */
internal object SessionSnapshots {

    /**
     * Структурное сравнение JSON-значений. Числа сравниваются по строковому
     * представлению, поэтому одно и то же целое в разных числовых типах равно.
     */
    fun equivalent(first: Any?, second: Any?): Boolean {
        if (first is JSONObject && second is JSONObject) {
            // Key sets are compared first, so an object with an extra key is unequal even when
            // that key's value is JSON null.
            val keys = first.keys().asSequence().toSet()
            if (keys != second.keys().asSequence().toSet()) return false
            return keys.all { equivalent(first[it], second[it]) }
        }
        if (first is JSONArray && second is JSONArray) {
            if (first.length() != second.length()) return false
            return (0 until first.length()).all { equivalent(first[it], second[it]) }
        }
        // For example, an Integer 5 and a Long 5 both print "5" and are equal, while 5 and 5.0
        // print differently and are not.
        return if (first is Number && second is Number) first.toString() == second.toString()
        else first == second
    }

    /**
     * Читает идентичность сессии из снимка; пустые поля устройства заменяются
     * переданными значениями, а при отсутствии истории операторов она строится
     * из текущего оператора.
     */
    fun identity(
        data: JSONObject,
        deviceId: String,
        deviceName: String
    ): SessionIdentity {
        // A blank or missing id produces a fresh random UUID on every call, so two reads of the
        // same id-less snapshot give different ids.
        val id = data.optString("scan_session_id").ifBlank { UUID.randomUUID().toString() }
        val history = data.optJSONArray("operator_history")?.let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // getString and getLong throw JSONException if an entry lacks a field, so one
                // malformed entry fails the whole read.
                OperatorChange(item.getString("operator_name"), item.getLong("at_ms"))
            }
        }.orEmpty().ifEmpty {
            data.optString("operator_name").takeIf { it.isNotBlank() }
                ?.let { listOf(OperatorChange(it, data.optLong("created_at_ms", 0L))) }
                .orEmpty()
        }
        // completed_at_ms is kept only when this flag is true. Otherwise the completion time is
        // null even if the key holds a value.
        val completed = data.optBoolean("session_completed")
        return SessionIdentity(
            id,
            data.optString("device_id").ifBlank { deviceId },
            data.optString("device_name").ifBlank { deviceName },
            data.optLong("created_at_ms", 0L),
            data.optLong("updated_at_ms", 0L),
            if (completed) data.optLong("completed_at_ms", 0L) else null,
            data.optString("session_name"),
            data.optString("series"),
            data.optString("product_name"),
            data.optString("job_name"),
            history
        )
    }

    /**
     * Overwrites these keys on the given object and returns that same object. A null completion
     * time is stored as JSONObject.NULL, so the key is always present.
     */
    fun annotate(
        data: JSONObject,
        identity: SessionIdentity
    ): JSONObject = data
        .put("scan_session_id", identity.id)
        .put("device_id", identity.deviceId)
        .put("device_name", identity.deviceName)
        .put("operator_name", identity.operatorName)
        .put(
            "operator_history",
            JSONArray().apply {
                identity.operatorHistory.forEach { period ->
                    put(JSONObject().put("operator_name", period.name).put("at_ms", period.at))
                }
            }
        )
        .put("created_at_ms", identity.createdAt)
        .put("updated_at_ms", identity.updatedAt)
        .put("completed_at_ms", identity.completedAt ?: JSONObject.NULL)
        .put("session_name", identity.title)
        .put("series", identity.series)
        .put("product_name", identity.product)
        .put("job_name", identity.jobName)

    /**
     * Готовит копию локального снимка для пользовательского экспорта:
     * выставляет версию схемы и удаляет внутренние поля.
     */
    fun export(local: JSONObject): JSONObject {
        // Round-tripping through text gives a deep copy, so the removals below leave the caller's
        // snapshot untouched.
        val out = JSONObject(local.toString())
        val legacy = out.optJSONArray("legacy_codes")
        // A non-empty legacy_codes list selects schema 1: the legacy list becomes codes, the box
        // fields are dropped, and the special and box checks are skipped.
        if (legacy != null && legacy.length() > 0) {
            out.put("schema_version", 1)
                .put("count", legacy.length())
                .put("codes", legacy)
            listOf(
                "boxes", "active_box", "job", "legacy_codes", "started", "layer_count"
            ).forEach(out::remove)
        } else {
            if (out.optString("session_kind") == "special") {
                // A special session must be completed and hold at least one code. Otherwise
                // require throws IllegalArgumentException with this message, and getBoolean throws
                // if the flag is absent.
                require(
                    out.getBoolean("session_completed") &&
                        out.getJSONArray("codes").length() > 0
                ) { "Сначала завершите специальную сессию" }
                out.put("schema_version", 5).remove("allowed_sgtins")
                return out
            }
            // isNull is true both for a missing key and for JSON null.
            require(out.isNull("active_box")) {
                "Сначала закройте текущий короб. PDF доступен для промежуточного результата"
            }
            require(out.getJSONArray("boxes").length() > 0) {
                "Сначала закройте хотя бы один короб"
            }
            val boxes = out.getJSONArray("boxes")
            // Only sessions with a job_id are checked. For example, with box_capacity 10 and
            // closed boxes of 10 and 7 codes, the second box counts unless it is flagged partial,
            // giving schema 2 instead of 4.
            val hasPartialBox = !out.isNull("job_id") && (0 until boxes.length()).any { index ->
                val box = boxes.getJSONObject(index)
                box.getJSONArray("codes").length() != out.getInt("box_capacity") &&
                    !box.optBoolean("partial")
            }
            out.put("schema_version", if (hasPartialBox) 2 else 4)
            // Unlike the legacy branch, boxes stays in the export.
            listOf(
                "active_box", "job", "legacy_codes", "started", "layer_count"
            ).forEach(out::remove)
        }
        return out
    }

    /** Краткая сводка сессии с полем для поиска. */
    fun summary(data: JSONObject): JSONObject {
        val boxes = data.optJSONArray("boxes") ?: JSONArray()
        val active = data.optJSONObject("active_box")
        val special = data.optString("session_kind") == "special"
        // Special sessions count only their codes list. Aggregation counts closed boxes, the open
        // box and legacy codes, so boxes of 10 and 7 plus an open box of 3 give 20.
        val total = if (special) {
            data.getJSONArray("codes").length()
        } else {
            var value = 0
            for (i in 0 until boxes.length()) {
                value += boxes.getJSONObject(i).getJSONArray("codes").length()
            }
            value += active?.optJSONArray("codes")?.length() ?: 0
            value + (data.optJSONArray("legacy_codes")?.length() ?: 0)
        }
        return JSONObject()
            .put("id", data.getString("scan_session_id"))
            .put("kind", if (special) "special" else "aggregation")
            .put("purpose", data.optString("purpose"))
            .put(
                "name",
                data.optString("session_name").ifBlank {
                    // The name falls back from session_name to job_name and then to a default.
                    data.optString("job_name").ifBlank {
                        if (special) {
                            // getString throws if a special session without a name has no purpose.
                            SpecialPurposes.get(data.getString("purpose")).label
                        } else "Группировка без задания"
                    }
                }
            )
            .put("series", data.optString("series"))
            .put("product", data.optString("product_name"))
            .put("operator_name", data.optString("operator_name"))
            .put("created_at_ms", data.optLong("created_at_ms"))
            .put("updated_at_ms", data.optLong("updated_at_ms"))
            .put("completed", data.optBoolean("session_completed"))
            .put("total", total)
            .put("boxes", boxes.length())
            .put("open_box", active != null)
            .put(
                "search",
                buildString {
                    // The search text is the job name followed by each closed box's sscc,
                    // space-separated, then the open box's sscc. A closed box without an sscc
                    // makes getString throw.
                    append(data.optString("job_name")).append(' ')
                    for (i in 0 until boxes.length()) {
                        append(boxes.getJSONObject(i).getString("sscc")).append(' ')
                    }
                    append(active?.optString("sscc") ?: "")
                }
            )
    }
}
