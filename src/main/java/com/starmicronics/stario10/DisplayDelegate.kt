package com.starmicronics.stario10

/**
 * Told when a customer display connects or disconnects.
 */
abstract class DisplayDelegate {
    open fun onConnected() {}
    open fun onDisconnected() {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}
