package com.starmicronics.stario10

/**
 * Told of changes in the printer status while the printer is open.
 */
abstract class PrinterDelegate {
    open fun onReady() {}
    open fun onError() {}
    open fun onPaperReady() {}
    open fun onPaperNearEmpty() {}
    open fun onPaperEmpty() {}
    open fun onCoverOpened() {}
    open fun onCoverClosed() {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}
