/*
 * Wraps an Android BluetoothDevice, exposed read-only as device.
 */
package com.starmicronics.stario10.printerinformation

import android.bluetooth.BluetoothDevice

class BluetoothInformation(val device: BluetoothDevice) {
}
