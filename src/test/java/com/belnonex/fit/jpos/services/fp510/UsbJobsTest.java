/*
 * Drives the USBPRT printer and the USBDR1 cash drawer through JavaPOS against a USB
 * PrinterStandIn. The tests check printing, the drawer kick, the directIO 900 serial list, power
 * handling across detach and attach, and NOHARDWARE when nothing is attached. Each test starts its
 * own sim, and stop closes the drawer, then the printer, then the sim.
 */
package com.belnonex.fit.jpos.services.fp510;

import static org.junit.Assert.assertEquals;

import jpos.CashDrawer;
import jpos.JposConst;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

import org.junit.After;
import org.junit.Test;

public class UsbJobsTest {
	private PrinterStandIn sim;
	private final POSPrinter printer = new POSPrinter();
	private final CashDrawer drawer = new CashDrawer();

	@After
	public void stop() {
		// Runs after every test, even a failed one; closeAll tolerates controls that are already
		// closed, and sim stays null in the test that only writes jpos.xml.
		StartTest.closeAll(drawer, printer);
		if (sim != null) {
			sim.close();
		}
	}

	@Test
	public void printsTwoLinesOverUsb() throws Exception {
		sim = PrinterStandIn.usb(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		StartTest.enabledPrinter(printer, "USBPRT");
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "USB ONE\n");
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "USB TWO\n");
		printer.setDeviceEnabled(false);
		printer.release();
		printer.close();
		// The chained waits require READVARI, then the reset3 marker, then both lines in order.
		sim.waitFor("USB TWO", sim.waitFor("USB ONE", sim.waitFor("== reset3", sim.waitFor("READVARI"))));
	}

	@Test
	public void drawerOpensOverUsbBesideThePrinter() throws Exception {
		sim = PrinterStandIn.usb(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		StartTest.enabledPrinter(printer, "USBPRT");
		drawer.open("USBDR1");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		// The transcript length is taken as a mark, so the drawer command is only looked for in
		// output written after this point.
		int mark = sim.transcript().length();
		drawer.openDrawer();
		// The ESC p 0 kick bytes must appear after the mark, followed by the drawer 1 open report.
		sim.waitFor("== drawer 1 open", sim.waitFor("<1B>p<00>", mark));
	}

	@Test
	public void directIO900ListsTheSerialWhileDisabled() throws Exception {
		sim = PrinterStandIn.usb("654321", PrinterStandIn.SERIAL);
		printer.open("USBPRT");
		printer.claim(1000);
		StringBuffer list = new StringBuffer();
		// Called while claimed but not enabled; the two serials given to usb come back
		// comma-joined in the StringBuffer.
		printer.directIO(900, new int[1], list);
		assertEquals("654321,654321", list.toString());
	}

	@Test
	public void detachAndAttachReportPowerAndReopenThePort() throws Exception {
		sim = PrinterStandIn.usb(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		printer.open("USBPRT");
		printer.claim(1000);
		printer.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		printer.setDeviceEnabled(true);
		// cyclePower relies on the power notification enabled above; after it, printing must still
		// reach the port.
		PrinterJobsTest.cyclePower(printer, sim);
		int mark = sim.transcript().length();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "AFTER ATTACH\n");
		sim.waitFor("AFTER ATTACH", mark);
	}

	@Test
	public void enablingWithNothingAttachedIsNoHardware() throws Exception {
		PrinterStandIn.writeJposXml("/tmp/fp510", PrinterStandIn.SERIAL);
		printer.open("USBPRT");
		printer.claim(1000);
		// No usb sim is started, so enabling must fail with JPOS_E_NOHARDWARE.
		PrinterJobsTest.assertError(JposConst.JPOS_E_NOHARDWARE, () -> printer.setDeviceEnabled(true));
	}
}
