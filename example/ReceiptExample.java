/*
 * Prints a sample receipt through a JavaPOS POSPrinter, then opens a cash drawer and logs each
 * step to standard output. Both devices go through the same order: open by logical name, claim,
 * enable, then use. The finally block undoes whichever of these steps actually happened.
 */
import jpos.CashDrawer;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

/**
 * A JavaPOS application's part: prints a receipt on FP510PRT (or the logical name given as the
 * first argument) and opens drawer 1 (FP510DR1, or the second argument). Run it from the folder
 * that holds jpos.xml.
 */
public class ReceiptExample {
    /**
     * Prefix of every JavaPOS print escape sequence; the two-letter codes after it in main select
     * centering, double width, bold and underline for the text that follows.
     */
    private static final String ESC = "\u001b|";

    public static void main(String[] args) {
        String printerName = args.length > 0 ? args[0] : "FP510PRT";
        String drawerName = args.length > 1 ? args[1] : "FP510DR1";
        POSPrinter printer = new POSPrinter();
        CashDrawer drawer = new CashDrawer();
        try {
            step("open " + printerName);
            printer.open(printerName);
            // Waits up to 1000 ms for exclusive access; if another control holds the claim, the
            // call throws and the rest of main is skipped.
            printer.claim(1000);
            printer.setDeviceEnabled(true);
            step("print receipt");
            int rec = POSPrinterConst.PTR_S_RECEIPT;
            printer.printNormal(rec, ESC + "cA" + ESC + "2C" + "SAMPLE STORE\n");
            printer.printNormal(rec, ESC + "cA" + "1-2-3 Example Street\n\n");
            printer.printNormal(rec, "Coffee                    3.50\n");
            printer.printNormal(rec, "Sandwich                  5.20\n");
            printer.printNormal(rec, ESC + "bC" + "TOTAL                     8.70\n");
            printer.printNormal(rec, ESC + "uC" + "Thank you!\n");
            step("print barcode");
            printer.printBarCode(rec, "4901234567894", POSPrinterConst.PTR_BCS_EAN13, 80, 300,
                    POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
            step("print QR code");
            printer.printBarCode(rec, "https://example.com/receipt/0001", POSPrinterConst.PTR_BCS_QRCODE, 4, 200,
                    POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE);
            step("cut");
            // A cut of 100 percent is a full cut; a smaller value such as 50 gives a partial cut.
            printer.cutPaper(100);

            step("open " + drawerName);
            drawer.open(drawerName);
            drawer.claim(1000);
            drawer.setDeviceEnabled(true);
            drawer.openDrawer();
            step("drawer opened: " + drawer.getDrawerOpened());
        } catch (JposException e) {
            step("JposException " + e.getErrorCode() + " (" + e.getErrorCodeExtended() + "): " + e.getMessage());
        } finally {
            close(drawer);
            close(printer);
        }
        step("done");
    }

    /**
     * Closes a control whatever state it reached: a never-opened control reports JPOS_S_CLOSED and
     * is skipped, and a claimed one is disabled and released before close. Exceptions are logged,
     * not thrown, so main still closes the printer if closing the drawer fails.
     */
    private static void close(jpos.BaseJposControl control) {
        try {
            if (control.getState() != jpos.JposConst.JPOS_S_CLOSED) {
                step("close " + control.getClass().getSimpleName());
                if (control.getClaimed()) {
                    control.setDeviceEnabled(false);
                    control.release();
                }
                control.close();
            }
        } catch (JposException e) {
            step("JposException " + e.getErrorCode() + ": " + e.getMessage());
        }
    }

    private static void step(String text) {
        System.out.println("[example] " + text);
    }
}
