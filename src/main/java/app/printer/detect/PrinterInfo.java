package app.printer.detect;

import com.starmicronics.stario10.StarPrinterEmulation;
import com.starmicronics.stario10.StarPrinterModel;

/** Identifies a printer by its model and emulation. */
public interface PrinterInfo {
    StarPrinterModel getModel();
    /**
     * Same emulation type that PrinterController.getEmulation returns.
     */
    StarPrinterEmulation getEmulation();
}
