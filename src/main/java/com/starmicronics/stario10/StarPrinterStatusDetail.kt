package com.starmicronics.stario10

/**
 * Printer status detail.
 */
class StarPrinterStatusDetail {
    /**
     * Status version.
     */
    var version: Int? = null
        /**
         * Every field starts as null and stays null until this module sets it. Nulls are still
         * copied into StarPrinterStatus.reserved as entries.
         */
        internal set

    /**
     * Print head over temperature.
     */
    var printHeadOverTemperature: Boolean? = null
        internal set

    /**
     *  Unrecoverable error.
     */
    var unrecoverableError: Boolean? = null
        internal set

    /**
     * Cutter error.
     */
    var cutterError: Boolean? = null
        internal set

    /**
     * Print head thermistor error.
     */
    var printHeadThermistorError: Boolean? = null
        internal set

    /**
     * Receive buffer overflow.
     */
    var receiveBufferOverflow: Boolean? = null
        internal set

    /**
     * Paper separator error.
     */
    var paperSeparatorError: Boolean? = null
        internal set

    /**
     * Paper jam error.
     */
    var paperJamError: Boolean? = null
        internal set

    /**
     * Paper present.
     */
    var paperPresent: Boolean? = null
        internal set

    /**
     * ETB counter.
     */
    var etbCounter: Int? = null
        /**
         * A count, not a flag; like version, it is an Int that may be null.
         */
        internal set

    /**
     * Board over temperature.
     */
    var boardOverTemperature: Boolean? = null
        internal set

    /**
     * Drawer open error.
     */
    var drawerOpenError: Boolean? = null
        internal set

    /**
     * Flash access error.
     */
    var flashAccessError: Boolean? = null
        internal set

    /**
     * EEPROM access error.
     */
    var eepromAccessError: Boolean? = null
        internal set

    /**
     * SRAM access error.
     */
    var sramAccessError: Boolean? = null
        internal set

    /**
     * Board thermistor error.
     */
    var boardThermistorError: Boolean? = null
        internal set

    /**
     * Sensor adjustment error.
     */
    var sensorAdjustmentError: Boolean? = null
        internal set

    /**
     * Print unit open.
     */
    var printUnitOpen: Boolean? = null
        internal set

    /**
     * Has no doc comment, but it still appears in reserved under its property name.
     */
    var connectedInterface: Int? = null
        internal set
}
