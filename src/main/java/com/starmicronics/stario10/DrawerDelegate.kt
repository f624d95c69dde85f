package com.starmicronics.stario10

/**
 * Told when the cash drawer open/close signal changes while the printer is open.
 */
abstract class DrawerDelegate {
    open fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}
