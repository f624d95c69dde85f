package app.printer.discovery

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import app.printer.detect.PrinterModelInfo
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerinformation.UsbInformation
import kotlin.concurrent.thread

/**
 * USB discovery: reports each attached printer (Star's vendor id, or a product name of a known
 * model) with its serial number as identifier, and finds an attached printer by that identifier.
 */
class UsbDeviceFinder(private val context: Context) : StarDeviceDiscoveryManager {
    override var discoveryTime: Int = 10000

    @Volatile
    private var stopRequested = false

    override fun startDiscovery(callback: StarDeviceDiscoveryManager.Callback) {
        stopRequested = false

        thread(isDaemon = true, name = "UsbDiscovery") {
            try {
                for (device in printerDevices(context)) {
                    if (stopRequested) {
                        break
                    }

                    val information = StarPrinterInformation()
                    information.usbInformation = UsbInformation(device)

                    val settings = StarConnectionSettings(identifierOf(device), InterfaceType.Usb)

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

    companion object {
        const val STAR_VENDOR_ID = 0x0519

        private const val FIRST_FOUND = "FirstFoundDevice__DefinedByStar"

        /**
         * The attached printer whose serial number (or, when that cannot be read, device name) is
         * `identifier`, the first attached printer for "FirstFoundDevice__DefinedByStar", else
         * null.
         */
        fun findDevice(identifier: String, context: Context): UsbDevice? {
            return printerDevices(context).firstOrNull {
                identifier == FIRST_FOUND || identifierOf(it) == identifier
            }
        }

        private fun printerDevices(context: Context): List<UsbDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager? ?: return emptyList()

            return usbManager.deviceList.values.sortedBy { it.deviceName }.filter {
                it.vendorId == STAR_VENDOR_ID
                        || PrinterModelInfo.lookup.modelFromProductName(it.productName) != StarPrinterModel.Unknown
            }
        }

        // Reading the serial number needs permission on newer hosts.
        private fun identifierOf(device: UsbDevice): String {
            val serialNumber = try {
                device.serialNumber
            } catch (e: Exception) {
                null
            }

            return serialNumber ?: device.deviceName
        }
    }
}
