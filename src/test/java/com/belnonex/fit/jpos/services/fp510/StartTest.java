package com.belnonex.fit.jpos.services.fp510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

import org.junit.Test;

public class StartTest {

	static POSPrinter enabledPrinter(String name) throws JposException {
		POSPrinter printer = new POSPrinter();
		printer.open(name);
		printer.claim(1000);
		printer.setDeviceEnabled(true);
		return printer;
	}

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
			POSPrinter printer = enabledPrinter("FP510PRT");
			POSPrinter second = new POSPrinter();
			try {
				printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "FIRST LINE\n");
				printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "SECOND LINE\n");

				second.open("FP510PRT");
				try {
					second.claim(100);
					fail("second claim succeeded");
				} catch (JposException e) {
					assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
				}
				printer.setDeviceEnabled(false);
				printer.release();
				printer.close();
			} finally {
				closeAll(second, printer);
			}
			sim.waitFor("SECOND LINE", sim.waitFor("FIRST LINE", sim.waitFor("== reset")));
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
				assertTrue(System.currentTimeMillis() - start < 15000);
			}
		} finally {
			closeAll(printer);
		}
	}
}
