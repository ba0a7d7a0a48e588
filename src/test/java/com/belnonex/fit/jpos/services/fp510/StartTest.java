/*
 * Starts the FP510PRT POSPrinter through JavaPOS against a PrinterStandIn and checks the open,
 * claim and enable sequence. Two receipt lines must appear in the transcript in order, and a
 * second control cannot claim the device while the first holds it. Enabling must fail with an
 * error when the written jpos.xml does not lead to a reachable device. UsbJobsTest reuses the
 * static helpers.
 */
package com.belnonex.fit.jpos.services.fp510;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

import org.junit.Test;

public class StartTest {

	/**
	 * Runs the open, claim, enable order that JavaPOS requires before printing. The claim waits up
	 * to 1000 ms, and the same control is returned so calls can be chained.
	 */
	static POSPrinter enabledPrinter(POSPrinter printer, String name) throws JposException {
		printer.open(name);
		printer.claim(1000);
		printer.setDeviceEnabled(true);
		return printer;
	}

	/**
	 * Closes each control in turn and swallows the JposException from one already closed, so the
	 * remaining controls are still closed.
	 */
	static void closeAll(jpos.BaseJposControl... controls) {
		for (jpos.BaseJposControl control : controls) {
			try {
				control.close();
			} catch (JposException e) {
				// already closed
			}
		}
	}

	@Test
	public void printsTwoLinesAndKeepsTheClaimExclusive() throws Exception {
		try (PrinterStandIn sim = PrinterStandIn.serial(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL)) {
			POSPrinter printer = enabledPrinter(new POSPrinter(), "FP510PRT");
			POSPrinter second = new POSPrinter();
			try {
				printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "FIRST LINE\n");
				printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "SECOND LINE\n");

				second.open("FP510PRT");
				// The first control still holds the claim, so the second must fail with
				// JPOS_E_TIMEOUT after its 100 ms wait.
				PrinterJobsTest.assertError(JposConst.JPOS_E_TIMEOUT, () -> second.claim(100));
				printer.setDeviceEnabled(false);
				printer.release();
				printer.close();
			} finally {
				closeAll(second, printer);
			}
			// Each waitFor result feeds the next search, so the reset marker, then FIRST LINE,
			// then SECOND LINE must appear in that order.
			sim.waitFor("SECOND LINE", sim.waitFor("FIRST LINE", sim.waitFor("== reset")));
		}
	}

	@Test
	public void theParallelKindIsNoHardwareOffWindows() throws Exception {
		PrinterStandIn.writeJposXml("/tmp/fp510", PrinterStandIn.SERIAL,
				"name=\"Device\" value=\"1\" type=\"Integer\"/>\n        <prop name=\"ID\" value=\"1\"",
				"name=\"Device\" value=\"2\" type=\"Integer\"/>\n        <prop name=\"ID\" value=\"9\"");
		POSPrinter printer = new POSPrinter();
		try {
			printer.open("FP510PRT");
			printer.claim(1000);
			// Open and claim succeed here; only enabling is expected to report JPOS_E_NOHARDWARE
			// for this configuration.
			PrinterJobsTest.assertError(JposConst.JPOS_E_NOHARDWARE, () -> printer.setDeviceEnabled(true));
		} finally {
			closeAll(printer);
		}
	}

	@Test
	public void enablingWithoutTheStandInFails() throws Exception {
		PrinterStandIn.writeJposXml("/nonexistent/fp510", PrinterStandIn.SERIAL);
		POSPrinter printer = new POSPrinter();
		try {
			printer.open("FP510PRT");
			printer.claim(1000);
			long start = System.currentTimeMillis();
			try {
				printer.setDeviceEnabled(true);
				fail("enabled without a printer");
			} catch (JposException e) {
				// The failure must arrive within 15 seconds rather than hang.
				assertTrue(System.currentTimeMillis() - start < 15000);
			}
		} finally {
			closeAll(printer);
		}
	}
}
