/*
 * Holds up to four identifiers for a printer connection and compares them with another instance's.
 * equalsPrinter matches when any of the MAC address, Bluetooth address or USB serial number
 * agrees. The specified identifier is only checked by equalsSpecifiedIdentifier. Comparison is
 * exact string equality, so both sides need unifyFormat run first or differently written addresses
 * will not match.
 */
package com.starmicronics.stario10.autoswitchinterface

import app.printer.session.util.AddressFormatter

class StarConnectionIdentifier {
    var specifiedIdentifier: String? = null
        internal set
    var macAddress: String? = null
        internal set
    var bluetoothAddress: String? = null
        internal set
    var usbSerialNumber: String? = null
        internal set

    /**
     * True only when all four identifiers are non-null; a single missing one gives false.
     */
    internal fun allIdentifierSet(): Boolean {
        return specifiedIdentifier != null
                && macAddress != null
                && bluetoothAddress != null
                && usbSerialNumber != null
    }

    /**
     * ORs three comparisons, so one shared identifier is enough: a differing MAC but equal USB
     * serial still returns true.
     */
    internal fun equalsPrinter(information: StarConnectionIdentifier): Boolean {
        var equal = false

        equal = equal or comparator.matchIdentifier(macAddress, information.macAddress)
        equal = equal or comparator.matchIdentifier(bluetoothAddress, information.bluetoothAddress)
        equal = equal or comparator.matchIdentifier(usbSerialNumber, information.usbSerialNumber)

        return equal
    }

    internal fun equalsSpecifiedIdentifier(information: StarConnectionIdentifier): Boolean {
        return comparator.matchIdentifier(specifiedIdentifier, information.specifiedIdentifier)
    }

    internal fun unifyFormat() {
        macAddress?.let {
            macAddress = AddressFormatter.instance.format(it)
        }
        bluetoothAddress?.let {
            bluetoothAddress = AddressFormatter.instance.format(it)
        }
    }

    companion object {
        /**
         * One comparator is shared by every instance; it holds no mutable state.
         */
        private val comparator = IdentifierComparator()
    }

    private class IdentifierComparator {
        // Marker value for an identifier that the printer cannot provide; it never matches.
        private val unavailable = "Unavailable__DefinedByStar"

        /**
         * True only when both values are non-null, equal, and not the marker, so two "unavailable"
         * values never count as the same printer.
         */
        fun matchIdentifier(a: String?, b: String?): Boolean {
            if (a == null || b == null) {
                return false
            }

            if (a != b) {
                return false
            }

            if (a == unavailable) {
                return false
            }

            if (b == unavailable) {
                return false
            }

            return true
        }
    }
}
