/*
 * Exercises the cash drawer services against the simulator process that PrinterStandIn starts;
 * PrinterStandIn also writes jpos.xml and logs every byte the simulator receives to a transcript.
 * Each test opens its controls through the helpers, which record them in controls so that stop can
 * close them before the simulator ends. Assertions read either the controls' properties or the
 * transcript after a mark taken before the call under test.
 */
package com.belnonex.fit.jpos.services.fp510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

import org.junit.After;
import org.junit.Test;

public class DrawerJobsTest {
	private PrinterStandIn sim;
	/**
	 * Drawers are inserted at the front and the printer is appended, so the array handed to
	 * closeAll lists the drawers before the printer.
	 */
	private final List<jpos.BaseJposControl> controls = new CopyOnWriteArrayList<>();

	@After
	public void stop() {
		StartTest.closeAll(controls.toArray(new jpos.BaseJposControl[0]));
		if (sim != null) {
			sim.close();
		}
	}

	private CashDrawer drawer(String name, boolean enable) throws JposException {
		CashDrawer drawer = new CashDrawer();
		controls.add(0, drawer);
		drawer.open(name);
		drawer.claim(1000);
		drawer.setDeviceEnabled(enable);
		return drawer;
	}

	private POSPrinter printer() throws JposException {
		POSPrinter printer = StartTest.enabledPrinter(new POSPrinter(), "FP510PRT");
		controls.add(printer);
		return printer;
	}

	@Test
	public void drawersShareThePortWithThePrinterAndClaimSeparately() throws Exception {
		sim = PrinterStandIn.serial(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		POSPrinter printer = printer();
		CashDrawer drawer1 = drawer("FP510DR1", true);
		CashDrawer other = new CashDrawer();
		controls.add(0, other);
		other.open("FP510DR1");
		// drawer1 holds the FP510DR1 claim, so a second control on that name times out after 100
		// ms. FP510DR2 below claims at once because drawer claims are kept per drawer.
		PrinterJobsTest.assertError(JposConst.JPOS_E_TIMEOUT, () -> other.claim(100));
		CashDrawer drawer2 = drawer("FP510DR2", true);
		drawer1.setDeviceEnabled(false);
		drawer1.release();
		drawer1.close();
		drawer2.setDeviceEnabled(false);
		drawer2.release();
		drawer2.close();
		// The printer still prints after both drawers sharing its serial line have been closed.
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "STILL PRINTS\n");
		sim.waitFor("STILL PRINTS");
	}

	@Test
	public void closeDisablesADrawerEnabledWithoutAClaim() throws Exception {
		sim = PrinterStandIn.serial(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		CashDrawer drawer = new CashDrawer();
		controls.add(drawer);
		drawer.open("FP510DR1");
		// Enabled without a claim; close alone must then release the line, which openHandles
		// counts from /proc/self/fd.
		drawer.setDeviceEnabled(true);
		assertTrue(sim.openHandles() > 0);
		drawer.close();
		assertEquals(0, sim.openHandles());
	}

	@Test
	public void openDrawerWaitsForTheOpenStatusBesideTheEnabledPrinter() throws Exception {
		sim = PrinterStandIn.serial(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		printer();
		CashDrawer drawer = drawer("FP510DR1", true);
		// The transcript length before the call, so later searches ignore output from opening and
		// enabling.
		int mark = sim.transcript().length();
		drawer.openDrawer();
		assertTrue(drawer.getDrawerOpened());
		// With the printer enabled beside it, the drawer command goes out without a RESET first.
		assertEquals(-1, sim.transcript().indexOf("RESET", mark));
		sim.waitFor("<1B>p<00>", mark);
	}

	@Test
	public void openDrawerWithoutThePrinterResetsFirst() throws Exception {
		sim = PrinterStandIn.serial(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		CashDrawer drawer = drawer("FP510DR1", true);
		int mark = sim.transcript().length();
		drawer.openDrawer();
		// The inner waitFor returns where "== reset" ends and the outer search starts there, so
		// the drawer command must follow the reset.
		sim.waitFor("<1B>p<00>", sim.waitFor("== reset", mark));
	}

	private void drawerStatusFollowsTheStandIn(boolean inverted) throws Exception {
		sim = PrinterStandIn.serial(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL,
				"name=\"InvertDrawerStatus\" value=\"0\"", "name=\"InvertDrawerStatus\" value=\"" + (inverted ? 1 : 0) + "\"");
		printer();
		CashDrawer drawer = drawer("FP510DR1", true);
		List<Integer> events = new CopyOnWriteArrayList<>();
		drawer.addStatusUpdateListener(e -> events.add(e.getStatus()));
		PrinterStandIn.sleep(300);
		// Before openDrawer the reading is false, and true when inverted.
		assertEquals(inverted, drawer.getDrawerOpened());
		// Drops events raised by the initial status, so only the open and close below are counted.
		events.clear();
		drawer.openDrawer();
		PrinterJobsTest.awaitFlag("getDrawerOpened", drawer::getDrawerOpened, !inverted);
		sim.send("drawer close");
		PrinterJobsTest.awaitFlag("getDrawerOpened", drawer::getDrawerOpened, inverted);
		PrinterStandIn.await("two status events", () -> events.size() == 2);
		int open = CashDrawerConst.CASH_SUE_DRAWEROPEN;
		int closed = CashDrawerConst.CASH_SUE_DRAWERCLOSED;
		// Inversion swaps the event codes as well: when inverted, opening the drawer reports
		// CASH_SUE_DRAWERCLOSED first.
		assertEquals(inverted ? List.of(closed, open) : List.of(open, closed), events);
	}

	@Test
	public void drawerStatusEvents() throws Exception {
		drawerStatusFollowsTheStandIn(false);
	}

	@Test
	public void drawerStatusInverted() throws Exception {
		drawerStatusFollowsTheStandIn(true);
	}

	@Test
	public void checkHealthInternalLeavesTheDrawerExternalOpensIt() throws Exception {
		sim = PrinterStandIn.serial(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		printer();
		CashDrawer drawer = drawer("FP510DR2", true);
		int mark = sim.transcript().length();
		drawer.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal HCheck:Successful", drawer.getCheckHealthText());
		PrinterStandIn.sleep(300);
		// An internal check sends no drawer command; the external check below does, and it is
		// addressed to drawer 2.
		assertEquals(-1, sim.transcript().indexOf("<1B>p", mark));
		drawer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		assertEquals("External HCheck:Successful", drawer.getCheckHealthText());
		sim.waitFor("<1B>p<01>", mark);
	}
}
