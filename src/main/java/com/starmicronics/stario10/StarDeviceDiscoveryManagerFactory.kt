package com.starmicronics.stario10

import android.content.Context
import app.printer.session.discovery.BluetoothDiscovery
import app.printer.session.discovery.CompositeDiscovery
import app.printer.discovery.Discovery
import app.printer.discovery.UsbDeviceFinder
import com.starmicronics.stario10.log.Logger

/**
 * A class that generates the Discovery object
 */
class StarDeviceDiscoveryManagerFactory {
    companion object {
        /**
         * Generates a Discovery object.
         *
         * @param interfaceType The interface to be searched.
         * @param context Interface to global information about the application environment.
         */
        fun create(interfaceType: InterfaceType, context: Context): StarDeviceDiscoveryManager {
            Logger.createEntry(this).log { "create(interfaceType: $interfaceType)" }

            // Only Bluetooth, Lan and Usb have a discovery class. Any other InterfaceType,
            // including Unknown, is logged and then raised as StarIO10ArgumentException.
            return when (interfaceType) {
                InterfaceType.Bluetooth -> BluetoothDiscovery(context)
                InterfaceType.Lan -> Discovery(context)
                InterfaceType.Usb -> UsbDeviceFinder(context)
                else -> {
                    val exception = StarIO10ArgumentException("Not supported interface.")

                    Logger.createEntry(this).log { "$exception" }

                    throw exception
                }
            }
        }

        /**
         * Generates a Discovery object.
         *
         * @param interfaceTypes The interface to be searched.
         * @param context Interface to global information about the application environment.
         */
        fun create(interfaceTypes: List<InterfaceType>, context: Context): StarDeviceDiscoveryManager {
            Logger.createEntry(this).log { "create(interfaceTypes: $interfaceTypes)" }

            // An empty list has nothing to search, so it is rejected with an exception instead of
            // yielding a discovery.
            if (interfaceTypes.isEmpty()) {
                val exception = StarIO10ArgumentException("Interface is not specified.")

                Logger.createEntry(this).log { "$exception" }

                throw exception
            }

            // Duplicates are dropped so each interface is searched only once; [Lan, Lan, Usb]
            // yields two discoveries.
            val distinctInterfaceTypes = interfaceTypes.distinct()

            // A single interface gets its own Discovery object instead of a composite one.
            if (distinctInterfaceTypes.size == 1) {
                // interfaceTypes[0] is the same as the one distinct value, because every entry in
                // the list has that type.
                return create(interfaceTypes[0], context)
            }

            val discoveries: MutableList<StarDeviceDiscoveryManager> = mutableListOf()

            // An unsupported type anywhere in the list throws here, so no composite is returned.
            distinctInterfaceTypes.forEach { discoveries.add(create(it, context)) }

            return CompositeDiscovery(discoveries, context)
        }
    }
}
