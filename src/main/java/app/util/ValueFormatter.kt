/*
 * Turns arbitrary values into readable strings for logging: bytes as two-digit hex, arrays and
 * collections as bracketed lists, maps as key : value pairs, and chosen object properties as name
 * : value pairs. The overloads call format(Any?) again for each element, so nested containers are
 * formatted the same way.
 */
package app.util

import kotlin.reflect.KProperty1

class ValueFormatter {
    companion object {
        fun format(value: Any?): String {
            return try {
                // The Map and Collection branches reach the typed overloads through smart casts;
                // null falls through to toString and gives "null", and any thrown exception yields
                // "Unknown".
                when (value) {
                    is String -> value
                    is Byte -> String.format("%02X", value)
                    is Map<*, *> -> format(value)
                    else -> {
                        when (value) {
                            is Array<*> -> format(value.toList())
                            is IntArray -> format(value.toList())
                            is DoubleArray -> format(value.toList())
                            is FloatArray -> format(value.toList())
                            is CharArray -> format(value.toList())
                            is BooleanArray -> format(value.toList())
                            is LongArray -> format(value.toList())
                            is ShortArray -> format(value.toList())
                            is ByteArray -> format(value.toList())
                            is Collection<*> -> format(value)
                            else -> value.toString()
                        }
                    }
                }
            } catch (e: Exception) {
                "Unknown"
            }
        }

        fun <T> format(value: T, properties: Collection<KProperty1<T, *>>): String {
            val sb = StringBuilder()
            properties.forEach { property ->
                try {
                    val propertyName = property.name
                    val propertyValue = property.get(value)
                    // The separator is added only once something has been written, so skipped
                    // properties leave no stray commas: a=1 and b="x" give "a : 1, b : x".
                    if (sb.toString().isNotEmpty()) sb.append(", ")
                    sb.append("$propertyName : ${format(propertyValue)}")
                } catch (e: Exception) {
                    // Properties that cannot be read are skipped
                }
            }
            return sb.toString()
        }

        fun format(value: Collection<*>): String {
            val sb = StringBuilder()
            sb.append("[")
            value.forEachIndexed { index, item ->
                sb.append(format(item))
                // No comma follows the last item, and an empty collection gives "[]".
                if (index != value.size - 1) {
                    sb.append(", ")
                }
            }
            sb.append("]")
            return sb.toString()
        }

        fun format(value: Map<*, *>): String {
            val sb = StringBuilder()
            sb.append("[")
            value.entries.forEachIndexed { index, entry ->
                val key = entry.key
                val entryValue = entry.value
                // Keys and values are both formatted recursively, so mapOf(1 to "a") gives "[1 :
                // a]".
                sb.append("${format(key)} : ${format(entryValue)}")
                if (index != value.size - 1) {
                    sb.append(", ")
                }
            }
            sb.append("]")
            return sb.toString()
        }
    }
}
