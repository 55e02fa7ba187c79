/*
 * Records consumer-pack codes into shipping boxes identified by SSCC, optionally split into equal
 * layers and optionally limited to a loaded job's SSCCs and pack codes. A session is set up with
 * load or startStandalone (and configureLayout while nothing is started). Each box then goes
 * through startBox, add or undo, closeLayer and startNextLayer between layers, and ends with
 * closeBox, restart or cancel; finishSession ends the whole session. All layers of the open box
 * share the one ScanSession, and usedSgtins spans every box so a pack cannot enter two boxes. The
 * restore methods rebuild saved state and expect the layout to be configured first and
 * restoreCompletion to run after the boxes are restored.
 */
package ru.rallanor.matrixsweep

import java.util.UUID

internal class AggregationSession(val current: ScanSession) {
    var job: AggregationJob? = null
        private set
    var activeSscc: String? = null
        private set
    /**
     * Boxes already closed in this session, in closing order; only closeBox, finishSession and
     * restoreClosed append to it.
     */
    private val closed = ArrayList<AggregatedBox>()
    /**
     * Pack codes of all closed boxes plus the open box, used to reject a pack that is already in
     * another box.
     */
    private val usedSgtins = HashSet<String>()
    /**
     * Pack codes of the open box only; a rescan of one of these is ignored rather than rejected.
     */
    private val currentSgtins = HashSet<String>()
    var capacity = 10
        private set
    var layerCount = 1
        private set
    var closedLayerCount = 0
        private set
    var awaitingNextLayer = false
        private set
    var overflowed = false
        private set
    /**
     * Becomes true at the first startBox and then locks configureLayout; only reset clears it.
     */
    var started = false
        private set
    var completed = false
        private set
    var sessionId = UUID.randomUUID().toString()
        private set

    val boxes: List<AggregatedBox> get() = closed.toList()
    /**
     * Counts closed box codes plus the open box, including records past an overflowing layer.
     */
    val total: Int get() = closed.sumOf { it.codes.size } + current.size
    val layerCapacity: Int get() = capacity / layerCount
    val layerNumber: Int get() = closedLayerCount + 1
    /**
     * Example: capacity 12 with 3 layers gives layerCapacity 4; after 2 closed layers and 9
     * records this is 9 - 8 = 1.
     */
    val currentLayerSize: Int get() = current.size - closedLayerCount * layerCapacity
    val currentLayerRecords: List<ScanRecord>
        get() = current.records.drop(closedLayerCount * layerCapacity)
    val layerReady: Boolean
        get() =
            !completed && activeSscc != null && !overflowed && !awaitingNextLayer &&
                currentLayerSize == layerCapacity
    val canCloseLayer: Boolean get() = layerReady && layerNumber < layerCount
    val canClose: Boolean
        get() = layerReady && layerNumber == layerCount && current.size == capacity
    /**
     * && binds tighter than ||, so either a closed box exists or an open box holds between 1 and
     * capacity records.
     */
    val canFinishSession: Boolean
        get() =
            !completed && !overflowed && (closed.isNotEmpty() || activeSscc != null && current.size in 1..capacity)
    /**
     * Checked top to bottom, so a finished session reports FINISHED even with other flags set, and
     * overflow outranks the layer states.
     */
    val phase: ScanPhase
        get() = when {
            completed -> ScanPhase.FINISHED
            overflowed -> ScanPhase.OVERFLOW
            activeSscc == null -> ScanPhase.BOX
            awaitingNextLayer -> ScanPhase.LAYER_WAITING
            layerReady -> ScanPhase.READY
            else -> ScanPhase.PACKAGING
        }
    /**
     * Positional flags built from the same state; the sixth and seventh reuse canFinishSession and
     * canCloseLayer, so changing those rules also changes these flags.
     */
    val actions: ScanActions get() = ScanActions(
        !completed && !overflowed && activeSscc != null && (current.size == 0 || canClose),
        !completed && activeSscc != null && !awaitingNextLayer && currentLayerSize > 0,
        closed.isNotEmpty() && current.size == 0 && !overflowed,
        closed.isNotEmpty(),
        !completed && !overflowed && !awaitingNextLayer,
        canFinishSession,
        canCloseLayer,
        !completed && awaitingNextLayer
    )

    fun load(value: AggregationJob) {
        if (value.id.isBlank() || value.name.length > 200 || value.capacity !in 1..1500) {
            throw IllegalArgumentException("Некорректное задание")
        }
        if (value.ssccs.isEmpty() || value.ssccs.any { !validSscc(it) } || value.allowedSgtins.isEmpty()) {
            throw IllegalArgumentException("В задании нет корректных SSCC или упаковок")
        }
        // reset also returns layerCount to 1, so a layered layout has to be set through
        // configureLayout after loading.
        reset()
        job = value
        capacity = value.capacity
    }

    fun reset() {
        job = null
        activeSscc = null
        closed.clear()
        usedSgtins.clear()
        currentSgtins.clear()
        current.clear()
        layerCount = 1
        closedLayerCount = 0
        awaitingNextLayer = false
        overflowed = false
        started = false
        completed = false
        sessionId = UUID.randomUUID().toString()
    }

    fun startStandalone(value: Int, layers: Int = 1) {
        validateLayout(value, layers)
        reset()
        capacity = value
        layerCount = layers
    }

    /**
     * Keeps the current layer count, so the new capacity must still divide evenly by it.
     */
    fun configureCapacity(value: Int) = configureLayout(value, layerCount)

    fun configureLayout(value: Int, layers: Int) {
        if (completed) throw IllegalArgumentException("Сессия завершена. Начните новую сессию")
        if (started) {
            throw IllegalArgumentException(
                "Количество пачек и слоёв фиксировано для сессии. Для изменения начните новую сессию"
            )
        }
        validateLayout(value, layers)
        capacity = value
        layerCount = layers
    }

    fun startBox(sscc: String) {
        if (completed) throw IllegalArgumentException("Сессия завершена. Начните новую сессию")
        if (activeSscc != null) throw IllegalArgumentException("Сначала закройте текущий короб")
        if (!validSscc(sscc)) throw IllegalArgumentException("Некорректный SSCC короба")
        // With no job loaded the safe call yields null, which is not false, so any valid SSCC is
        // accepted.
        if (job?.ssccs?.contains(sscc) == false) throw IllegalArgumentException("SSCC не относится к заданию")
        if (closed.any { it.sscc == sscc }) throw IllegalArgumentException("Этот короб уже закрыт на телефоне")
        activeSscc = sscc
        current.clear()
        currentSgtins.clear()
        overflowed = false
        started = true
        closedLayerCount = 0
        awaitingNextLayer = false
    }

    fun add(record: ScanRecord): Boolean {
        if (completed) throw IllegalArgumentException("Сессия завершена. Начните новую сессию")
        if (activeSscc == null) throw IllegalArgumentException("Сначала считайте SSCC короба")
        if (overflowed) throw IllegalArgumentException(rescanHint())
        if (awaitingNextLayer) {
            throw IllegalArgumentException("Слой закрыт. Нажмите «Начать следующий слой»")
        }
        // The record is stored before the size check, so an overflowing scan stays in the box and
        // blocks add, undo and closeBox until restartLayer or restartBox.
        val added = appendRecord(record)
        if (added && currentLayerSize > layerCapacity) overflowed = true
        return added
    }

    private fun appendRecord(record: ScanRecord): Boolean {
        val sgtin = sgtin(record.bytes)
            ?: throw IllegalArgumentException("Нужен код потребительской упаковки")
        if (job?.allowedSgtins?.contains(sgtin) == false) {
            throw IllegalArgumentException("Упаковка не относится к заданию")
        }
        // Order matters: a repeat inside the open box returns false quietly, while a pack already
        // held by another box throws below.
        if (sgtin in currentSgtins) return false
        if (sgtin in usedSgtins) {
            throw IllegalArgumentException("Упаковка уже включена в другой короб")
        }
        if (!current.add(record)) return false
        // Both sets are updated only after current accepts the record, so a refused add leaves
        // them unchanged.
        usedSgtins += sgtin
        currentSgtins += sgtin
        return true
    }

    fun undo() {
        if (completed) throw IllegalArgumentException("Сессия завершена. Начните новую сессию")
        if (overflowed) throw IllegalArgumentException(rescanHint())
        if (awaitingNextLayer) {
            throw IllegalArgumentException("Закрытый слой нельзя изменять")
        }
        // Stops at the boundary of closed layers, so undo never removes a record from a confirmed
        // layer.
        if (currentLayerSize == 0) return
        val removed = current.removeLast() ?: return
        sgtin(removed.bytes)?.let {
            usedSgtins -= it
            currentSgtins -= it
        }
    }

    fun restartBox() {
        if (completed) throw IllegalArgumentException("Сессия завершена. Начните новую сессию")
        if (activeSscc == null) throw IllegalArgumentException("Нет открытого короба")
        if (closedLayerCount != 0) {
            throw IllegalArgumentException(
                "Закрытые слои сохраняются. Пересканируйте только текущий слой"
            )
        }
        // Only the open box's codes are released; codes of closed boxes stay in usedSgtins.
        currentSgtins.forEach { usedSgtins -= it }
        clearActiveBox()
    }

    fun restartLayer() {
        if (completed) throw IllegalArgumentException("Сессия завершена. Начните новую сессию")
        if (activeSscc == null) throw IllegalArgumentException("Нет открытого короба")
        if (awaitingNextLayer) {
            throw IllegalArgumentException("Закрытый слой нельзя изменять")
        }
        // Pops records until the current layer is empty. Example: layerCapacity 4, one closed
        // layer and 9 records (overflowed) removes 5 and leaves 4.
        while (currentLayerSize > 0) {
            val removed = requireNotNull(current.removeLast())
            sgtin(removed.bytes)?.let {
                usedSgtins -= it
                currentSgtins -= it
            }
        }
        overflowed = false
    }

    fun closeLayer() {
        if (!canCloseLayer) {
            throw IllegalArgumentException(
                "Для закрытия слоя нужно ровно $layerCapacity пачек. Последний слой закрывается вместе с коробом"
            )
        }
        closedLayerCount += 1
        // While this is set, add, undo and restartLayer all throw until startNextLayer is called.
        awaitingNextLayer = true
    }

    fun startNextLayer() {
        if (completed || activeSscc == null || !awaitingNextLayer || overflowed) {
            throw IllegalArgumentException("Нет закрытого слоя для продолжения")
        }
        awaitingNextLayer = false
    }

    fun cancelEmptyBox() {
        if (completed) throw IllegalArgumentException("Сессия завершена")
        // activeSscc may also be null here; clearing is then harmless.
        if (current.size != 0 || overflowed) {
            throw IllegalArgumentException("В коробе есть упаковки или ошибка превышения")
        }
        clearActiveBox()
    }

    fun closeBox(timestamp: Long) {
        if (completed) throw IllegalArgumentException("Сессия завершена")
        val sscc = activeSscc ?: throw IllegalArgumentException("Нет открытого короба")
        if (overflowed) throw IllegalArgumentException(rescanHint())
        // canClose needs the last layer full and exactly capacity records; earlier layers must
        // already be closed, because layerNumber equals layerCount only after that.
        if (!canClose) {
            throw IllegalArgumentException(
                "Для закрытия нужно подтвердить предыдущие слои и считать ровно $capacity кодов"
            )
        }
        closed += AggregatedBox(sscc, current.records, timestamp)
        clearActiveBox()
    }

    fun finishSession(timestamp: Long) {
        if (completed) throw IllegalArgumentException("Сессия уже завершена")
        if (overflowed) throw IllegalArgumentException(rescanHint())
        if (!canFinishSession) {
            throw IllegalArgumentException("Сначала считайте хотя бы одну упаковку")
        }
        // An open box with records is stored with the fourth argument true when it holds fewer
        // than capacity records; an empty open box is dropped.
        activeSscc?.let { sscc ->
            if (current.size > 0) {
                closed += AggregatedBox(sscc, current.records, timestamp, current.size < capacity)
            }
            clearActiveBox()
        }
        completed = true
    }

    fun restoreClosed(box: AggregatedBox) {
        // Checked against the current capacity, so the layout must be restored before closed
        // boxes.
        if (box.codes.isEmpty() || box.codes.size > capacity) {
            throw IllegalArgumentException("Некорректный сохранённый короб")
        }
        if (box.partial && box.codes.size >= capacity) {
            throw IllegalArgumentException("Неполный короб имеет полное количество")
        }
        // Reuses startBox and appendRecord, so SSCC validity, job membership, already-closed SSCCs
        // and cross-box duplicate packs are all rejected as in live scanning; layer limits are not
        // applied.
        startBox(box.sscc)
        box.codes.forEach {
            if (!appendRecord(it)) {
                throw IllegalArgumentException("Повтор в сохранённом коробе")
            }
        }
        closed += AggregatedBox(
            box.sscc,
            current.records,
            box.closedAt,
            box.partial
        )
        clearActiveBox()
    }

    fun restoreActiveBox(
        sscc: String,
        codes: List<ScanRecord>,
        closedLayers: Int = 0,
        waiting: Boolean = false,
        overflow: Boolean = false
    ) {
        // Example: layerCount 3 and capacity 12 allow closedLayers 0 to 2, and 2 closed layers
        // need at least 8 codes.
        if (
            closedLayers < 0 ||
            closedLayers >= layerCount ||
            codes.size < layerCapacity * closedLayers
        ) {
            throw IllegalArgumentException("Некорректные границы сохранённых слоёв")
        }
        // Waiting is only valid right after a layer closed, so the codes must exactly fill the
        // closed layers: 8 codes for 2 layers of 4.
        if (
            waiting &&
            (closedLayers <= 0 || codes.size != layerCapacity * closedLayers || overflow)
        ) {
            throw IllegalArgumentException("Некорректное ожидание следующего слоя")
        }
        startBox(sscc)
        // Set before replaying codes so add measures overflow against the current layer, not the
        // whole box.
        closedLayerCount = closedLayers
        codes.forEach {
            if (!add(it)) throw IllegalArgumentException("Повтор в сохранённом коробе")
        }
        // Applied after the replay because add throws while a layer is awaiting its successor.
        awaitingNextLayer = waiting
        restoreOverflow(overflow)
    }

    /**
     * Leaves usedSgtins untouched; callers that discard codes remove them first.
     */
    private fun clearActiveBox() {
        current.clear()
        currentSgtins.clear()
        activeSscc = null
        overflowed = false
        closedLayerCount = 0
        awaitingNextLayer = false
    }

    private fun rescanHint(): String =
        if (layerCount > 1) {
            "Превышено количество в слое. Пересканируйте текущий слой"
        } else {
            "Превышено количество. Пересканируйте короб начиная с SSCC"
        }

    fun restoreIdentity(id: String, wasStarted: Boolean) {
        // UUID.fromString throws IllegalArgumentException on a malformed id, and the round trip
        // stores it in the standard lowercase form.
        sessionId = UUID.fromString(id).toString()
        // Can only switch started on, never off.
        started = started || wasStarted
    }

    fun restoreOverflow(value: Boolean) {
        if (value && activeSscc == null) {
            throw IllegalArgumentException("Ошибка переполнения без открытого короба")
        }
        // Only ever raises the flag; a false argument leaves an existing overflow in place.
        overflowed = overflowed || value
    }

    fun restoreCompletion(value: Boolean) {
        if (
            value &&
            (activeSscc != null || current.size != 0 || overflowed || closed.isEmpty())
        ) {
            throw IllegalArgumentException("Некорректная завершённая сессия")
        }
        // A partial box is allowed only as the last box and only when the session is marked
        // completed, matching what finishSession produces.
        closed.forEachIndexed { index, box ->
            if (box.partial &&
                (!value || index != closed.lastIndex || closed.dropLast(1).any { it.partial })) {
                throw IllegalArgumentException(
                    "Неполным может быть только последний короб завершённой сессии"
                )
            }
        }
        completed = value
    }

    companion object {
        fun validateLayout(capacity: Int, layers: Int) {
            if (capacity !in 1..1500) {
                throw IllegalArgumentException("Укажите от 1 до 1500 пачек в коробе")
            }
            if (layers !in 1..capacity) {
                throw IllegalArgumentException(
                    "Число слоёв должно быть от 1 до количества пачек в коробе"
                )
            }
            // Example: 12 packs in 5 layers is rejected because 12 % 5 = 2; 12 in 3 gives layers
            // of 4.
            if (capacity % layers != 0) {
                throw IllegalArgumentException(
                    "Количество пачек в коробе должно делиться на число слоёв без остатка"
                )
            }
        }

        fun normalizeSscc(value: String): String? {
            // Strips a leading symbology identifier and then the 00 application identifier,
            // written either in parentheses or as a bare prefix on a 20-digit value.
            var sscc = value.trim().removePrefix("]C1").removePrefix("]d2")
            when {
                sscc.startsWith("(00)") -> sscc = sscc.drop(4)
                sscc.length == 20 && sscc.startsWith("00") -> sscc = sscc.drop(2)
            }
            return sscc.takeIf { validSscc(it) }
        }

        fun validSscc(value: String): Boolean {
            if (value.length != 18 || value.any { it !in '0'..'9' }) return false
            // Mod-10 check digit: weights 3,1,3,... from the rightmost data digit
            val sum = value.dropLast(1).reversed().withIndex().sumOf {
                (it.value - '0') * if (it.index % 2 == 0) 3 else 1
            }
            // Example: a weighted sum of 57 needs check digit (10 - 7) % 10 = 3, and a sum of 60
            // needs 0.
            return (10 - sum % 10) % 10 == value.last() - '0'
        }

        fun sgtin(bytes: ByteArray): String? {
            // Negative bytes are outside 7-bit ASCII, so such input is refused before decoding.
            if (bytes.any { it < 0 }) return null
            var value = String(bytes, Charsets.US_ASCII).removePrefix("]d2")
            value = when {
                // The GS1 form 01 + 14 digits + 21 + serial yields the 14 digits plus the 13
                // characters at 18..30; anything after index 31 is ignored.
                value.length >= 31 && value.startsWith("01") && value.substring(16, 18) == "21" ->
                    value.substring(2, 16) + value.substring(18, 31)
                // A bare 27-character value is taken as already being 14 digits followed by a
                // 13-character serial.
                value.length == 27 -> value
                else -> return null
            }
            if (!value.take(14).all { it in '0'..'9' }) return null
            // The serial part must be printable ASCII without spaces, codes 33 to 126.
            if (!value.drop(14).all { it.code in 33..126 }) return null
            return value
        }
    }
}
