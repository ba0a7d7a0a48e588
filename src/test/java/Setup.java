import jpos.JposException;
import jpos.POSPrinter;

/** An application class named Setup: the printer service skips the replacement step for it. */
public class Setup {
	/**
	 * Called through reflection by the test so that setDeviceEnabled comes from this class.
	 */
	public static void enable(POSPrinter printer) throws JposException {
		printer.setDeviceEnabled(true);
	}
}
