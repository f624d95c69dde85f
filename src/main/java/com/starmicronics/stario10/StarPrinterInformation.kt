/*
 * Holds a printer's model and emulation plus internal connection details. The reserved getter
 * turns those details into one flat map. toString formats the properties through ValueFormatter.
 */
package com.starmicronics.stario10

import android.util.Log
import app.util.ValueFormatter
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import com.starmicronics.stario10.printerinformation.BluetoothInformation
import com.starmicronics.stario10.printerinformation.StarNicInformation
import com.starmicronics.stario10.printerinformation.UsbInformation
import kotlin.reflect.full.memberProperties

/**
 * The information of the printer.
 */
data class StarPrinterInformation(
    /**
     *  Printer Model.
     */
    var model: StarPrinterModel = StarPrinterModel.Unknown,

    /**
     * Printer Emulation.
     */
    var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
) {
    /**
     * Reserved parameter.
     */
    internal var nicInformation: StarNicInformation? = null
    internal var bluetoothInformation: BluetoothInformation? = null
    internal var usbInformation: UsbInformation? = null
    /**
     * Never null and defaulted, so its properties are always in reserved; the three info objects
     * above are added only when set.
     */
    internal var connectionIdentifier: StarConnectionIdentifier = StarConnectionIdentifier()

    /**
     * Reserved parameter.
     */
    val reserved: MutableMap<String, Any?>
        get() {
            Log.w("StarPrinterInformation", "Reserved parameter.")

            // A new map is built on every read, so edits to the returned map do not change this
            // object, and each read logs a warning.
            val result = mutableMapOf<String, Any?>()

            // Copies go in a fixed order into one map: identifier, NIC, Bluetooth, then USB. If
            // two objects share a property name, the later one overwrites the earlier value.
            StarConnectionIdentifier::class.memberProperties.forEach {
                result[it.name] = it.get(connectionIdentifier)
            }

            nicInformation?.let { nicInformation ->
                StarNicInformation::class.memberProperties.forEach {
                    result[it.name] = it.get(nicInformation)
                }
            }

            bluetoothInformation?.let { bluetoothInformation ->
                BluetoothInformation::class.memberProperties.forEach {
                    result[it.name] = it.get(bluetoothInformation)
                }
            }

            usbInformation?.let { usbInformation ->
                UsbInformation::class.memberProperties.forEach {
                    result[it.name] = it.get(usbInformation)
                }
            }

            // Null property values stay in the map as null entries rather than being left out.
            return result
        }

    override fun toString(): String {
        return ValueFormatter.format(this, StarPrinterInformation::class.memberProperties)
    }
}
