package com.starmicronics.stario10

/**
 * Interface of Discovery.
 */
interface StarDeviceDiscoveryManager {
    /**
     * Discovery setting time.
     */
    var discoveryTime: Int

    /**
     * Starts the Discovery.
     *
     * @param callback Interface through which you can obtain the searched printers.
     * Discovery is complete when onDiscoveryFinished event is fired.
     */
    fun startDiscovery(callback: Callback)

    /**
     * Stops the discovery.
     */
    fun stopDiscovery()

    /**
     * Passed to startDiscovery. onPrinterFound fires once for each newly found printer, and
     * onDiscoveryFinished marks the end of the run.
     */
    interface Callback {
        /**
         * Fired whenever a new printer is found.
         *
         * @param printer Found printer object
         */
        fun onPrinterFound(printer: StarPrinter)

        /**
         * Fired when the discovery process is completed.
         */
        fun onDiscoveryFinished()
    }
}
