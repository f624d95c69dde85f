/*
 * Reports, on a daemon thread, each paired Bluetooth device whose name matches a known printer
 * model. stopDiscovery only sets a flag, which the loop checks before each device, so a report
 * already under way still finishes. onDiscoveryFinished runs in the finally block, so it follows
 * the last report whether the loop ends normally, by stop or by an exception.
 */
package app.printer.session.discovery

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import app.printer.detect.PrinterModelInfo
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerinformation.BluetoothInformation
import kotlin.concurrent.thread

/**
 * Bluetooth discovery: reports each paired device whose name is a known model's name or firmware
 * name, with its address as identifier.
 */
class BluetoothDiscovery(private val context: Context) : StarDeviceDiscoveryManager {
    override var discoveryTime: Int = 10000

    @Volatile
    private var stopRequested = false

    override fun startDiscovery(callback: StarDeviceDiscoveryManager.Callback) {
        // Cleared before the thread starts, so a stop from an earlier run does not end this one.
        stopRequested = false

        thread(isDaemon = true, name = "BluetoothDiscovery") {
            try {
                // Falls back to the default adapter when the service or its adapter is missing.
                // With no adapter at all, the loop sees an empty set and only the finish callback
                // runs.
                val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
                val adapter = manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()

                // Sorting by address makes the report order the same for the same paired set.
                for (device in adapter?.bondedDevices.orEmpty().sortedBy { it.address }) {
                    if (stopRequested) {
                        break
                    }

                    if (!isPrinter(device)) {
                        continue
                    }

                    val information = StarPrinterInformation()
                    information.bluetoothInformation = BluetoothInformation(device)

                    // The device address is the identifier that later connections use.
                    val settings = StarConnectionSettings(device.address, InterfaceType.Bluetooth)

                    callback.onPrinterFound(StarPrinter(information, settings, context))
                }
            } finally {
                callback.onDiscoveryFinished()
            }
        }
    }

    override fun stopDiscovery() {
        stopRequested = true
    }

    /**
     * A device without a name is never counted. A name matches when either the model-name lookup
     * or the firmware-name lookup gives something other than Unknown.
     */
    private fun isPrinter(device: BluetoothDevice): Boolean {
        val name = device.name ?: return false

        return PrinterModelInfo.lookup.modelFromName(name) != StarPrinterModel.Unknown
                || PrinterModelInfo.lookup.modelFromFirmwareName(name) != StarPrinterModel.Unknown
    }
}
