package com.starmicronics.stario10

import android.content.Context
import app.printer.session.PortManager
import app.printer.core.autoswitch.ConnectionIdentifierResolver
import app.printer.connection.BluetoothPort
import app.printer.connection.LanConnection
import app.printer.connection.PrinterConnection
import app.printer.connection.UsbPort
import app.printer2.PrintRunner as AlternativePrintControl
import app.printer2.PrinterSession as GeneralPrintControl
import app.printer2.JobControl
import app.printer2.PrinterJob as SpecificPrintControl
import app.printer.DisplayStatusAdapter
import app.printer.DrawerStatusAdapter
import app.printer.ErrorListener
import app.printer.InputDeviceStatusAdapter
import app.printer.PrinterMonitor
import app.printer.PrinterStatusHandler
import app.printer.detect.ModelDetector
import app.printer.detect.PrinterModelInfo as ModelRegistry
import app.printer.detect.NicDetector
import app.printer.detect.PrinterDetectorBase
import app.printer.detect.UsbDetector
import app.emulation.EmulationFactory
import app.emulation.PrinterController as PrinterPort
import app.printer.session.PrintCoroutine
import app.util.Stopwatch
import app.util.ValueFormatter
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.reflect.full.memberProperties

class StarPrinter {

    /**
     * Gets the connection settings.
     *
     * @return StarConnectionSettings Connection settings for this printer instance.
     */
    val connectionSettings: StarConnectionSettings

    /**
     * Gets the context in effect.
     *
     * @return Context The current context.
     */
    val context: Context

    /**
     * Created lazily and shared with the PrinterMonitor, so public operations and the monitor are
     * serialized by the same lock.
     */
    private var mutex: Mutex?

    private var printerDelegate: PrinterDelegate?
    private var drawerDelegate: DrawerDelegate?
    private var inputDeviceDelegate: InputDeviceDelegate?
    private var displayDelegate: DisplayDelegate?

    internal var port: PrinterPort?
        private set
    internal var printControl: JobControl? = null
        private set
    private var delegateHolder: PrinterMonitor? = null

    private var opened: Boolean = false
    /**
     * A SupervisorJob keeps one failed async operation from cancelling the scope, so later calls
     * can still run.
     */
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + supervisorJob)

    /**
     * Defaults are 10000 ms to open, 5000 ms for status and 30000 ms to print. Each operation
     * reads its value when it runs, so a setter only affects later calls.
     */
    private var openTimeout: Int = 10000
    private var statusTimeout: Int = 5000
    private var printTimeout: Int = 30000

    var information: StarPrinterInformation?
        private set

    /**
     * Creates a new instance of StarPrinter class.
     *
     * @param connectionSettings Connection settings for this printer instance.
     * @param context Current context.
     */
    constructor(connectionSettings: StarConnectionSettings, context: Context) {
        mutex = null

        this.connectionSettings = connectionSettings
        this.context = context

        printerDelegate = null
        drawerDelegate = null
        inputDeviceDelegate = null
        displayDelegate = null

        port = null
        printControl = null
        delegateHolder = null

        opened = false

        information = null
    }

    /**
     * Creates a new instance of StarPrinter class.
     *
     * @param information Printer information.
     * @param connectionSettings Connection settings for this printer instance.
     * @param context Current context.
     */
    constructor(information: StarPrinterInformation?, connectionSettings: StarConnectionSettings, context: Context) : this(connectionSettings, context) {

        // Known information lets open skip model detection when both model and emulation are set.
        // Its connection identifier is also used for the auto-switch search.
        this.information = information
    }

    @Synchronized
    private fun getOrCreateMutex(): Mutex {

        val localMutex = mutex

        if (localMutex != null) {
            return localMutex
        }

        val newMutex = Mutex()

        mutex = newMutex

        return newMutex
    }

    /**
     * The mutex is created first so the monitor gets the same lock instance that the public
     * operations use.
     */
    private fun getOrCreateDelegates(): PrinterMonitor {

        val localMutex = getOrCreateMutex()
        val localDelegateHolder = delegateHolder

        if (localDelegateHolder != null) {
            return localDelegateHolder
        }

        val newDelegates = PrinterMonitor(localMutex)

        delegateHolder = newDelegates

        return newDelegates
    }

    /**
     * Gets or sets a delegate of a Display.
     *
     * @return DisplayDelegate? Display delegate.
     */
    fun getDisplayDelegate(): DisplayDelegate? {
        return displayDelegate
    }

    /**
     * Gets or sets a delegate of a Display.
     *
     * @param displayDelegate Display delegate.
     */
    fun setDisplayDelegate(displayDelegate: DisplayDelegate?) {

        this.displayDelegate = displayDelegate

        val delegates = getOrCreateDelegates()

        delegates.displayDelegate = displayDelegate

        // The handler depends on whatever model the monitor holds now. Setting the delegate again
        // after open re-evaluates it against the detected model.
        val model =delegates.model

        var displayHandler: DisplayStatusAdapter? = null

        // A display handler is attached only when the model's supportsDisplay flag is set.
        // Otherwise the delegate is stored but gets no handler.
        if (displayDelegate != null && ModelRegistry.models[model]?.supportsDisplay == true) {
            displayHandler = DisplayStatusAdapter(displayDelegate)
        }

        delegates.displayHandler = displayHandler
    }

    /**
     * Gets or sets a delegate of a Cash drawer.
     *
     * @return DrawerDelegate? Drawer delegate.
     */
    fun getDrawerDelegate(): DrawerDelegate? {
        return drawerDelegate
    }

    /**
     * Gets or sets a delegate of a Cash drawer.
     *
     * @param drawerDelegate Drawer delegate.
     */
    fun setDrawerDelegate(drawerDelegate: DrawerDelegate?) {

        this.drawerDelegate = drawerDelegate

        val delegates = getOrCreateDelegates()

        delegates.drawerDelegate = drawerDelegate

        delegates.drawerHandler = if (drawerDelegate == null) {
            null
        } else {
            DrawerStatusAdapter(drawerDelegate)
        }
    }

    /**
     * Gets or sets a delegate of an input device.
     *
     * @return InputDeviceDelegate? Input device delegate.
     */
    fun getInputDeviceDelegate(): InputDeviceDelegate? {
        return inputDeviceDelegate
    }

    /**
     * Gets or sets a delegate of an input device.
     *
     * @param inputDeviceDelegate Input device delegate.
     */
    fun setInputDeviceDelegate(inputDeviceDelegate: InputDeviceDelegate?) {

        this.inputDeviceDelegate = inputDeviceDelegate

        val delegates = getOrCreateDelegates()

        delegates.inputDeviceDelegate = inputDeviceDelegate

        val model =delegates.model

        var inputHandler: InputDeviceStatusAdapter? = null

        // An input handler is attached only when the model's supportsInputDevice flag is set.
        if (inputDeviceDelegate != null && ModelRegistry.models[model]?.supportsInputDevice == true) {
            inputHandler = InputDeviceStatusAdapter(inputDeviceDelegate)
        }

        delegates.inputHandler = inputHandler
    }

    /**
     * Gets or sets a delegate of a printer.
     *
     * @return PrinterDelegate? Printer delegate.
     */
    fun getPrinterDelegate(): PrinterDelegate? {
        return printerDelegate
    }

    /**
     * Gets or sets a delegate of a printer.
     *
     * @param printerDelegate Printer delegate.
     */
    fun setPrinterDelegate(printerDelegate: PrinterDelegate?) {

        this.printerDelegate = printerDelegate

        val delegates = getOrCreateDelegates()

        delegates.printerDelegate = printerDelegate

        delegates.printerHandler = if (printerDelegate == null) {
            null
        } else {
            PrinterStatusHandler(printerDelegate)
        }
    }

    /**
     * Gets or sets the timeout value for status inquiry commands.
     *
     * @return Int Timeout value for status inquiry commands in milliseconds.
     */
    fun getGetStatusTimeout(): Int {
        return statusTimeout
    }

    /**
     * Gets or sets the timeout value for status inquiry commands.
     *
     * @param value Timeout value for status inquiry commands in milliseconds.
     */
    fun setGetStatusTimeout(value: Int) {
        statusTimeout = value
    }

    /**
     * Gets or sets the timeout value to check if the printer is connected.
     *
     * @return Int Timeout value to check if the printer is connected, in milliseconds.
     */
    fun getOpenTimeout(): Int {
        return openTimeout
    }

    /**
     * Gets or sets the timeout value to check if the printer is connected.
     *
     * @param value Timeout value to check if the printer is connected, in milliseconds.
     */
    fun setOpenTimeout(value: Int) {
        openTimeout = value
    }

    /**
     * Gets or sets the timeout value for the print command.
     *
     * @return Int Timeout value for the print command, in milliseconds.
     */
    fun getPrintTimeout(): Int {
        return printTimeout
    }

    /**
     * Gets or sets the timeout value for the print command.
     *
     * @param value Timeout value for the print command, in milliseconds.
     */
    fun setPrintTimeout(value: Int) {
        printTimeout = value
    }

    private suspend fun detectInformation(port: PrinterConnection, timeout: Int, context: Context): StarPrinterInformation {

        val startTime = System.currentTimeMillis()

        val info = information ?: StarPrinterInformation()

        // Detection is skipped only when both model and emulation are already known. Otherwise
        // detected values replace both fields.
        if (info.model != StarPrinterModel.Unknown && info.emulation != StarPrinterEmulation.Unknown) {
            return info
        }

        val detector: PrinterDetectorBase
        // The detector depends on the connection type. Any other type throws before detection
        // starts.
        when (port) {
            is LanConnection -> {
                detector = NicDetector(port)
            }
            is BluetoothPort -> {
                detector = ModelDetector(port)
            }
            is UsbPort -> {
                detector = UsbDetector(port, context)
            }
            else -> {
                throw IllegalArgumentException()
            }
        }

        // A negative start time counts as zero elapsed, so the detector gets the whole timeout.
        val elapsed = if (startTime >= 0L) System.currentTimeMillis() - startTime else 0L

        val detectTimeout = timeout - elapsed.toInt()

        detector.detect(detectTimeout)

        info.model = detector.model
        info.emulation = detector.emulation

        return info
    }

    // Each round tries the specified interface with a growing timeout, then the
    // other interfaces known for this printer, until one opens or time runs out.
    private suspend fun searchPort(interfaceType: InterfaceType, identifier: String, connectionIdentifier: StarConnectionIdentifier, timeout: Int, context: Context): PrinterConnection {

        val stopWatch = Stopwatch()

        stopWatch.start()

        var connection: PrinterConnection? = null

        for (i in 0..Int.MAX_VALUE) {

            // The per-attempt timeout grows each round: 2000 ms, then 3000, 4000 and so on.
            val openTimeout = 2000 + i * 1000

            try {
                // The attempt is clamped to the remaining budget. With a 10000 ms timeout, 8500 ms
                // elapsed and a 3000 ms attempt, it gets 1500 ms.
                val currentTimeout = if (stopWatch.elapsedMillis + openTimeout < timeout) {
                    openTimeout
                } else {
                    timeout - stopWatch.elapsedMillis.toInt()
                }

                connection = PortManager.opener.openPort(interfaceType, identifier, currentTimeout, context)
            } catch (e: Exception) {
                // fall through to the other interfaces
            }

            if (connection != null || timeout < stopWatch.elapsedMillis) {
                break
            }

            try {
                val usbSerialNumber = connectionIdentifier.usbSerialNumber

                if (interfaceType != InterfaceType.Usb && usbSerialNumber != null) {
                    val currentTimeout = if (stopWatch.elapsedMillis + openTimeout < timeout) {
                        openTimeout
                    } else {
                        timeout - stopWatch.elapsedMillis.toInt()
                    }

                    connection = PortManager.opener.openPort(InterfaceType.Usb, usbSerialNumber, currentTimeout, context)
                }
            } catch (e: Exception) {
                // fall through to the other interfaces
            }

            if (connection != null || timeout < stopWatch.elapsedMillis) {
                break
            }

            try {
                val bluetoothAddress = connectionIdentifier.bluetoothAddress

                if (interfaceType != InterfaceType.Bluetooth && bluetoothAddress != null) {
                    val currentTimeout = if (stopWatch.elapsedMillis + openTimeout < timeout) {
                        openTimeout
                    } else {
                        timeout - stopWatch.elapsedMillis.toInt()
                    }

                    connection = PortManager.opener.openPort(InterfaceType.Bluetooth, bluetoothAddress, currentTimeout, context)
                }
            } catch (e: Exception) {
                // fall through to the other interfaces
            }

            if (connection != null || timeout < stopWatch.elapsedMillis) {
                break
            }

            try {
                val macAddress = connectionIdentifier.macAddress

                if (interfaceType != InterfaceType.Lan && macAddress != null) {
                    val currentTimeout = if (stopWatch.elapsedMillis + openTimeout < timeout) {
                        openTimeout
                    } else {
                        timeout - stopWatch.elapsedMillis.toInt()
                    }

                    connection = PortManager.opener.openPort(InterfaceType.Lan, macAddress, currentTimeout, context)
                }
            } catch (e: Exception) {
                // retry in the next round
            }

            if (connection != null || timeout < stopWatch.elapsedMillis) {
                break
            }
        }

        // Only reached after the time budget is used up without any interface opening.
        if (connection == null) {

            val exception = StarIO10CommunicationException("Open failed.")

            Logger.createEntry(this).log { Logger.formatError(exception) }

            throw exception
        }

        return connection
    }

    private suspend fun resolvePort(timeout: Int, context: Context): PrinterConnection? {

        // A stored identifier is used as is when every field is set. Otherwise the resolver fills
        // it in.
        val identifier = information?.let { information ->

            if (information.connectionIdentifier.allIdentifierSet()) {
                information.connectionIdentifier
            } else {
                ConnectionIdentifierResolver.instance.resolve(information.connectionIdentifier, context)
            }
        } ?: StarConnectionIdentifier().let {
            when (connectionSettings.interfaceType) {
                InterfaceType.Bluetooth-> it.bluetoothAddress = connectionSettings.identifier
                InterfaceType.Lan-> {
                    it.macAddress = connectionSettings.identifier
                }
                InterfaceType.Usb-> {
                    it.usbSerialNumber = connectionSettings.identifier
                }
                else -> {
                    throw IllegalStateException()
                }
            }
            it.specifiedIdentifier = connectionSettings.identifier
            it.unifyFormat()
            ConnectionIdentifierResolver.instance.resolve(it, context)
        }

        // A null from the resolver returns null, so the caller falls back to a direct open with
        // the settings.
        if (identifier != null) {

            return searchPort(connectionSettings.interfaceType, connectionSettings.identifier, identifier, timeout, context)
        }

        return null
    }

    private suspend fun openInternal(timeout: Int) {

        // One stopwatch covers the whole open. Each step gets only what is left of the single
        // timeout.
        val stopWatch = Stopwatch()

        stopWatch.start()

        var connection: PrinterConnection? = null

        if (connectionSettings.autoSwitchInterface) {

            val searchTimeout = timeout - stopWatch.elapsedMillis.toInt()

            connection = resolvePort(searchTimeout, context)
        }

        // Used when auto-switch is off or no identifier could be resolved. A failure here
        // propagates before any cleanup is needed.
        if (connection == null) {

            val openTimeout = timeout - stopWatch.elapsedMillis.toInt()

            connection = PortManager.opener.openPort(connectionSettings.interfaceType, connectionSettings.identifier, openTimeout, context)
        }

        try {

            val info = detectInformation(connection, timeout - stopWatch.elapsedMillis.toInt(), context)

            Logger.createEntry(this).log { "information - $info" }

            val emulatedPort = EmulationFactory.instance.create(connection, info.emulation, info.model)

            // The port is assigned before connect so the failure path can clear it.
            port = emulatedPort

            emulatedPort.connect(timeout - stopWatch.elapsedMillis.toInt())

            // Only models flagged for auto-switch have their identifier read from the printer and
            // saved for later searches.
            if (ModelRegistry.models[info.model]?.isStarPrnt == true) {

                val identifier = ConnectionIdentifierResolver.instance.readIdentifier(emulatedPort, timeout - stopWatch.elapsedMillis.toInt())

                identifier.specifiedIdentifier = connectionSettings.identifier

                ConnectionIdentifierResolver.instance.save(identifier, context)

                info.connectionIdentifier = identifier
            }

            // Information is replaced only after connect and identifier handling succeed.
            information = info

            // The control is chosen by emulation ordinal: 0 to 3 use general control, 4
            // alternative and 5 specific. Any other value throws, and the catch below undoes the
            // open.
            printControl = when (emulatedPort.emulation.ordinal) {
                0, 1, 2, 3 -> GeneralPrintControl(emulatedPort)
                4 -> AlternativePrintControl(emulatedPort)
                5 -> SpecificPrintControl(emulatedPort)
                else -> throw IllegalStateException("Undefined emulation.")
            }

            // The monitor is made here when no delegate was set before, so delegates set after open
            // are polled too; with none set it never touches the connection.
            getOrCreateDelegates()
            delegateHolder?.connection = emulatedPort
            delegateHolder?.errorListener = object : ErrorListener() {

                // Launched rather than run inline because closeAsync waits for the mutex. The
                // error report can thus return even while another operation holds the lock.
                override fun onError(e: StarIO10Exception) {

                    scope.launch {

                        try {

                            closeAsync().await()
                        } catch (ex: Exception) {
                            // failures while closing are ignored
                        }
                    }
                }
            }
            delegateHolder?.setModel(info.model)

            delegateHolder?.onStart()

            // Set last, so any failure above leaves the printer reported as not opened.
            opened = true
        } catch (e: Exception) {

            connection.reset()

            PortManager.opener.releasePort(connection)

            port = null

            throw e
        }
    }

    /**
     * Closes the port.
     */
    fun closeAsync(): Deferred<Unit> {

        Logger.createEntry(this).log { Logger.formatParameters() }

        return scope.async {

            getOrCreateMutex().withLock {

                if (opened) {

                    internalClose()
                }
            }
        }
    }

    /**
     * Gets a status of the printer.
     */
    fun getStatusAsync(): Deferred<StarPrinterStatus> {

        Logger.createEntry(this).log { Logger.formatParameters() }

        return scope.async {

            getOrCreateMutex().withLock {

                if (opened == false) {

                    val exception = StarIO10InvalidOperationException("Not opened.")

                    Logger.createEntry(this).log { Logger.formatError(exception) }

                    throw exception
                }

                return@withLock internalGetStatusAsync(getGetStatusTimeout()).await()
            }
        }
    }

    /**
     * Opens the port for the printer.
     *
     * Use StarConnectionSettings to set the interface type, identifier, etc.
     */
    fun openAsync(): Deferred<Unit> {

        Logger.createEntry(this).log { Logger.formatParameters(connectionSettings) }

        return scope.async {

            getOrCreateMutex().withLock {

                if (opened) {

                    val exception = StarIO10InvalidOperationException("Already Opened.")

                    Logger.createEntry(this).log { Logger.formatError(exception) }

                    throw exception
                }

                openInternal(getOpenTimeout())
            }
        }
    }

    /**
     * Parses the StarXpand command and sends the print data to the printer.
     */
    fun printAsync(command: String): Deferred<Unit> {

        Logger.createEntry(this).log { Logger.formatParameters(command) }

        return scope.async {

            getOrCreateMutex().withLock {

                if (opened == false) {

                    val exception = StarIO10InvalidOperationException("Not opened.")

                    Logger.createEntry(this).log { Logger.formatError(exception) }

                    throw exception
                }

                val emulation = information?.emulation ?: StarPrinterEmulation.Unknown
                val model = information?.model ?: StarPrinterModel.Unknown

                val parser = StarXpandCommandParser(emulation, model)

                val data = parser.parse(command)

                internalPrintAsync(data.toList(), getPrintTimeout()).await()
            }
        }
    }

    /**
     * Sends raw print data to the printer.
     */
    fun printRawDataAsync(data: List<Byte>): Deferred<Unit> {

        Logger.createEntry(this).log { Logger.formatParameters(data) }

        return scope.async {

            getOrCreateMutex().withLock {

                if (opened == false) {

                    val exception = StarIO10InvalidOperationException("Not opened.")

                    Logger.createEntry(this).log { Logger.formatError(exception) }

                    throw exception
                }

                internalPrintAsync(data, getPrintTimeout()).await()
            }
        }
    }


    /**
     * Reads data from the printer.
     */
    fun readAsync(timeout: Int): Deferred<List<Byte>> {

        Logger.createEntry(this).log { Logger.formatParameters(timeout) }

        return scope.async {

            getOrCreateMutex().withLock {

                if (opened == false) {

                    val exception = StarIO10InvalidOperationException("Not opened.")

                    Logger.createEntry(this).log { Logger.formatError(exception) }

                    throw exception
                }

                internalReadOnceAsync(timeout).await()
            }
        }
    }

    /**
     * Called with the mutex held. The monitor is stopped before the port is reset so it does not
     * poll a port being torn down.
     */
    private fun internalClose() {

        delegateHolder?.onStop()

        port?.reset()

        port?.let {
            // The underlying connection is returned to PortManager so a later open can acquire it
            // again.
            PortManager.opener.releasePort(it.getConnection())
        }

        opened = false
    }

    private fun internalGetStatusAsync(timeout: Int): Deferred<StarPrinterStatus> {

        val localPort = port ?: throw IllegalStateException()

        return localPort.queryStatus(timeout)
    }

    /**
     * The write runs as a child of the scope but is awaited by the caller under the lock. Writes
     * therefore never overlap.
     */
    private fun internalPrintAsync(value: List<Byte>, timeout: Int): Deferred<Unit> {

        return scope.async {

            PrintCoroutine(this@StarPrinter, timeout, value).run(this)
        }
    }

    private fun internalReadOnceAsync(timeout: Int): Deferred<List<Byte>> {

        val localPort = port ?: throw IllegalStateException()

        return scope.async {
            val stopwatch = Stopwatch()
            stopwatch.start()

            var data = localPort.readResponse(1024).await()

            while (data.isEmpty() && stopwatch.elapsedMillis < timeout) {
                delay(10)

                data = localPort.readResponse(1024).await()
            }

            data
        }
    }

    /**
     * The string is built by reflection over all member properties of this class.
     */
    override fun toString(): String {
        return ValueFormatter.format(this, StarPrinter::class.memberProperties)
    }
}
