/*
 * Summary flags for a printer's state, settable only inside the module, with a detail object for
 * finer fields. reserved exposes that detail as a map.
 */
package com.starmicronics.stario10

import android.util.Log
import app.util.ValueFormatter
import kotlin.reflect.full.memberProperties

/**
 * Printer status.
 */
class StarPrinterStatus {
    /**
     *  Cover open.
     */
    var coverOpen: Boolean = false
        internal set

    /**
     * Drawer open close signal.
     */
    var drawerOpenCloseSignal: Boolean = false
        internal set

    /**
     * Paper empty.
     */
    var paperEmpty: Boolean = false
        internal set

    /**
     * Paper near empty.
     */
    var paperNearEmpty: Boolean = false
        internal set

    /**
     * Has some error.
     */
    var hasError: Boolean = true
        /**
         * Starts true, so a status that was never filled in reads as an error.
         */
        internal set

    /**
     * Status Detail.
     */
    internal val detail = StarPrinterStatusDetail()

    /**
     * Reserved parameter.
     */
    val reserved: MutableMap<String, Any?>
        get() {
            Log.w("StarPrinterStatus", "Reserved parameter.")

            // A new map on each read, filled by reflection over every detail property; unset
            // detail fields appear as null values, and each read logs a warning.
            val result = mutableMapOf<String, Any?>()

            StarPrinterStatusDetail::class.memberProperties.forEach {
                result[it.name] = it.get(detail)
            }

            return result
        }

    override fun toString(): String {
        return ValueFormatter.format(this, StarPrinterStatus::class.memberProperties)
    }
}
