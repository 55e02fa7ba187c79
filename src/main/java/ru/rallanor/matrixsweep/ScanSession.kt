package ru.rallanor.matrixsweep

/**
 * Локальный буфер одной сессии сканирования.
 *
 * Ключ — формат + сырые байты кода, а не декодированный текст, поэтому разные
 * коды с одинаковым текстом не сливаются в одну запись.
 */
internal class ScanSession {
    /**
     * Insertion order is kept; records and removeLast depend on it.
     */
    private val byKey = linkedMapOf<String, ScanRecord>()

    /**
     * Each call returns a new list, so later adds do not change it.
     */
    val records: List<ScanRecord>
        get() = byKey.values.toList()
    val size: Int
        get() = byKey.size

    /** Пустой код и повтор по ключу не добавляются. */
    fun add(record: ScanRecord): Boolean {
        if (record.bytes.isEmpty() || byKey.containsKey(record.key)) return false
        // Храним собственную копию байтов, чтобы последующие изменения массива
        // вызывающим не затронули запись.
        byKey[record.key] = record.copy(bytes = record.bytes.copyOf())
        return true
    }

    fun contains(key: String): Boolean = byKey.containsKey(key)

    fun clear() {
        byKey.clear()
    }

    /** Убрать последнюю добавленную запись. */
    fun removeLast(): ScanRecord? {
        val lastKey = byKey.keys.lastOrNull() ?: return null
        return byKey.remove(lastKey)
    }

    fun restore(records: List<ScanRecord>) {
        clear()
        // Going through add drops empty and duplicate records and copies their bytes.
        records.forEach(::add)
    }
}
