package app.util

import android.util.Range

/**
 * Items received and not yet consumed, in arrival order. A receive loop adds while a reader looks
 * and takes, so every member holds the same lock.
 *
 * The first `readCount` items count as consumed: peeks, takes and ranges all start after them, so
 * a reader that raises `readCount` consumes without moving the rest. Ranges are half-open,
 * [lower, upper), counted from the first unconsumed item; parts outside the items are ignored.
 */
class ByteQueue<T> {
    private val lock = Any()
    private val items = ArrayList<T>()

    private var consumed = 0

    var readCount: Int
        get() = synchronized(lock) { consumed }
        set(value) {
            synchronized(lock) {
                consumed = value.coerceIn(0, items.size)
                // Drops consumed items once they pile up, so the list does not grow for ever.
                if (consumed >= 4096) {
                    items.subList(0, consumed).clear()
                    consumed = 0
                }
            }
        }

    /** The number of unconsumed items. */
    val size: Int
        get() = synchronized(lock) { items.size - consumed }

    fun add(data: Iterable<T>) {
        synchronized(lock) { items.addAll(data) }
    }

    /** Up to `count` unconsumed items from the front; consumes nothing. */
    fun peek(count: Int): List<T> = synchronized(lock) {
        ArrayList(items.subList(consumed, consumed + count.coerceIn(0, items.size - consumed)))
    }

    /** The unconsumed items in `range`; consumes nothing. */
    fun peekRange(range: Range<Int>): List<T> = synchronized(lock) {
        val (from, to) = bounds(range)
        ArrayList(items.subList(from, to))
    }

    /** Up to `count` unconsumed items from the front, removed. */
    fun take(count: Int): List<T> = synchronized(lock) {
        val part = items.subList(consumed, consumed + count.coerceIn(0, items.size - consumed))
        val result = ArrayList(part)
        part.clear()
        result
    }

    /** The unconsumed items in `range`, removed. */
    fun takeRange(range: Range<Int>): List<T> = synchronized(lock) {
        val (from, to) = bounds(range)
        val part = items.subList(from, to)
        val result = ArrayList(part)
        part.clear()
        result
    }

    fun removeRange(range: Range<Int>) {
        takeRange(range)
    }

    /** A copy of all unconsumed items. */
    fun snapshot(): List<T> = synchronized(lock) { ArrayList(items.subList(consumed, items.size)) }

    fun clear() {
        synchronized(lock) {
            items.clear()
            consumed = 0
        }
    }

    // Absolute [from, to) indexes of a range relative to the first unconsumed item.
    private fun bounds(range: Range<Int>): Pair<Int, Int> {
        val available = items.size - consumed
        val from = range.lower.coerceIn(0, available)
        val to = range.upper.coerceIn(from, available)
        return Pair(consumed + from, consumed + to)
    }
}
