package app.emulation;

import android.util.Range;

import app.printer.connection.PrinterConnection;

import com.starmicronics.stario10.StarPrinterEmulation;
import com.starmicronics.stario10.StarPrinterStatus;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.Deferred;

/** Interface for calling StarPrinter functions over a {@link PrinterConnection}. */
public interface PrinterController {
    /**
     * Kotlin suspend function as seen from Java: returns the result or a suspension marker.
     */
    Object delay(int millis, Continuation<? super Unit> continuation);
    /**
     * Status can be queried over a span of milliseconds or over a count of loops.
     */
    Deferred<StarPrinterStatus> queryStatusFor(int millis);
    Deferred<List<Byte>> readResponse(int loops);
    Deferred<StarPrinterStatus> queryStatus(int loops);
    Deferred<List<Byte>> readBlock(int loops);
    Deferred<List<Byte>> readBlockAt(int address, int length);
    Deferred<List<Byte>> readRange(Range<Integer> range);
    Deferred<Unit> flush();
    /** Runs whatever this controller does once the port is open. */
    Deferred<Unit> connect(int timeout);
    Deferred<Unit> writeBlock(List<Byte> data, int delayMillis);
    void reset();
    boolean isConnected();
    StarPrinterEmulation getEmulation();
    PrinterConnection getConnection();
}
