/*
 * Wraps an Android UsbDevice, exposed read-only as device.
 */
package com.starmicronics.stario10.printerinformation

import android.hardware.usb.UsbDevice

class UsbInformation(val device: UsbDevice) {
}
