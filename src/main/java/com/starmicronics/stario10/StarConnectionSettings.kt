package com.starmicronics.stario10

import app.util.ValueFormatter
import kotlin.reflect.full.memberProperties

data class StarConnectionSettings(
    /**
     * Specifies the identifier.
     */
    var identifier: String = "FirstFoundDevice__DefinedByStar",

    /**
     * Specifies the Interface type.
     */
    var interfaceType: InterfaceType = InterfaceType.Unknown,

    /**
     * Enables the Auto switch interface function.
     */

    var autoSwitchInterface: Boolean = false
) {

    /**
     * Prints every member property through ValueFormatter, so a new constructor parameter appears
     * in the output without editing this method.
     */
    override fun toString(): String {
        return ValueFormatter.format(this, StarConnectionSettings::class.memberProperties)
    }
}
