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
     * The controller's own step once a job has printed, within the timeout in milliseconds. A
     * Kotlin suspend function as seen from Java: returns the result or a suspension marker.
     */
    Object finishJob(int timeout, Continuation<? super Unit> continuation);
    /**
     * The status, each within the timeout in milliseconds; queryStatusFor is the request used while
     * printing.
     */
    Deferred<StarPrinterStatus> queryStatusFor(int timeout);
    Deferred<List<Byte>> readResponse(int maxLength);
    Deferred<StarPrinterStatus> queryStatus(int timeout);
    Deferred<List<Byte>> readBlock(int maxLength);
    Deferred<List<Byte>> readBlockAt(int length, int timeout);
    Deferred<List<Byte>> readRange(Range<Integer> range);
    Deferred<Unit> flush();
    /** Runs whatever this controller does once the port is open. */
    Deferred<Unit> connect(int timeout);
    Deferred<Unit> writeBlock(List<Byte> data, int timeout);
    void reset();
    boolean isConnected();
    StarPrinterEmulation getEmulation();
    PrinterConnection getConnection();
}
