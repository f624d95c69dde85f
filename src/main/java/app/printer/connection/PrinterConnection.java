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
     * Takes the interface type and address together; the boolean reports whether opening
     * succeeded.
     */
    boolean open(InterfaceType type, String address);
    boolean isOpen();
    Deferred<Unit> writeCommand(int hex);
    /**
     * Reads arrive as boxed byte lists wrapped in Deferred, so callers await them.
     */
    Deferred<List<Byte>> readResponse(int nbytes);
    Deferred<List<Byte>> readBlock(int hex);
    Deferred<List<Byte>> readBlockAt(int address, int length);
    Deferred<List<Byte>> readRange(Range<Integer> range);
    Deferred<Unit> writeBlock(List<Byte> data, int delayMillis);
    Deferred<Unit> flush();
    void reset();
}
