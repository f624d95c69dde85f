/*
 * Chooses the PrinterController implementation for a connection from its interface type and
 * emulation, then records the emulation on the result. The four Star emulations and EscPos are
 * accepted on Bluetooth, USB and LAN, and any pairing not listed throws IllegalStateException.
 * Each branch casts the connection to the port class of its interface, so a connection whose
 * interfaceType disagrees with its actual class fails with ClassCastException instead.
 */
package app.emulation

import app.printer.connection.BluetoothPort
import app.printer.connection.LanConnection
import app.printer.connection.PrinterConnection
import app.printer.connection.UsbPort
import app.printer.detect.PrinterModelInfo
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel

/**
 * PrinterController を生成するためのクラスです。
 */
internal object EmulationFactory {

    class Creator {

        fun create(port: PrinterConnection, emulation: StarPrinterEmulation, model: StarPrinterModel): PrinterController {
            val printer = when (port.interfaceType) {
                InterfaceType.Bluetooth -> {
                    when (emulation) {
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarGraphic,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarPRNT -> DirectPrinter(port as BluetoothPort)
                        StarPrinterEmulation.EscPos -> BluetoothPrinter(port as BluetoothPort)
                        // EscPosMobile is accepted only over Bluetooth. Over USB and LAN it reaches
                        // the else branch and throws.
                        StarPrinterEmulation.EscPosMobile -> BasicStatusReader(port as BluetoothPort)

                        else -> throw IllegalStateException("Not supported emulation.")
                    }
                }
                InterfaceType.Usb   -> {
                    when (emulation) {
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarGraphic,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarPRNT -> {
                            // On USB the Star emulations split by model. A model whose
                            // PrinterModelInfo entry has isStarLine true gets LegacyUsbPrinter. A
                            // model with no entry, or with false, gets SimplePrinter, because the
                            // null-safe comparison turns a missing entry into false.
                            if (PrinterModelInfo.models[model]?.isStarLine == true) {
                                LegacyUsbPrinter(port as UsbPort)
                            } else {
                                SimplePrinter(port as UsbPort)
                            }
                        }
                        StarPrinterEmulation.EscPos -> RawStatusReader(port as UsbPort)

                        else -> throw IllegalStateException("Not supported emulation.")
                    }
                }
                InterfaceType.Lan   -> {
                    when (emulation) {
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarGraphic,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarPRNT    -> PrinterSession(port as LanConnection)
                        StarPrinterEmulation.EscPos -> StatusReader(port as LanConnection)

                        else -> throw IllegalStateException("Not supported emulation.")
                    }
                }

                else -> throw IllegalStateException("Undefined InterfaceType.")
            }
            // This is set after the when, so every returned controller carries the emulation it
            // was created for, whichever branch made it.
            printer.mEmulation = emulation

            return printer
        }

    }

    /**
     * This is a single shared Creator, and Creator itself holds no state.
     */
    val instance = Creator()
}
