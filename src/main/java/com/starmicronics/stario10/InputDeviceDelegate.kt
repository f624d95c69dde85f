package com.starmicronics.stario10

/**
 * Told when an input device (e.g. a barcode reader) connects, disconnects or sends data.
 */
abstract class InputDeviceDelegate {
    open fun onConnected() {}
    open fun onDisconnected() {}
    open fun onDataReceived(data: List<Byte>) {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}
