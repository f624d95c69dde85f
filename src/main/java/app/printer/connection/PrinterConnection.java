package app.printer.connection;

import android.util.Range;

import com.starmicronics.stario10.InterfaceType;

import java.util.List;

import kotlin.Unit;

import kotlinx.coroutines.Deferred;

/** Interface for calling StarPrinter connection functions. */
public interface PrinterConnection {
    InterfaceType getInterfaceType();
    /**
     * True when this port is the one for the interface type and (normalised) identifier; opens
     * nothing.
     */
    boolean matches(InterfaceType type, String identifier);
    boolean isOpen();
    Deferred<Unit> openAsync(int timeout);
    /**
     * Reads arrive as boxed byte lists wrapped in Deferred, so callers await them.
     */
    Deferred<List<Byte>> readResponse(int maxLength);
    Deferred<List<Byte>> readBlock(int maxLength);
    Deferred<List<Byte>> readBlockAt(int length, int timeout);
    Deferred<List<Byte>> readRange(Range<Integer> range);
    Deferred<Unit> writeBlock(List<Byte> data, int timeout);
    Deferred<Unit> flush();
    void reset();
}
