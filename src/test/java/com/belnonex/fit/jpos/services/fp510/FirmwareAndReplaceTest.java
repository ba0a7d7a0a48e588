/*
 * Covers firmware comparison and update, and the handling of a printer whose serial number differs
 * from the serialNumber property in jpos.xml. Each test starts the simulator with a chosen serial
 * number and drives the POSPrinter. It then checks the transcript, the status events, and the
 * jpos.xml that the service rewrites in the working directory.
 */
package com.belnonex.fit.jpos.services.fp510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

import org.junit.After;
import org.junit.Test;

public class FirmwareAndReplaceTest {
	private PrinterStandIn sim;
	private final POSPrinter printer = new POSPrinter();

	@After
	public void stop() {
		StartTest.closeAll(printer);
		if (sim != null) {
			sim.close();
		}
	}

	/** A stand-in firmware image whose header carries version. */
	private static File image(Path dir, String name, String version) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] body = new byte[700];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) ('a' + i % 26);
		}
		out.write(("FWIMAGE " + version + " " + body.length + "\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	@Test
	public void compareAndUpdateFirmware() throws Exception {
		sim = PrinterStandIn.serial(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		StartTest.enabledPrinter(printer, "FP510PRT");
		Path dir = Files.createTempDirectory("fw123456789");
		int[] result = new int[1];
		// None of these files exist; the result follows the number in the file name: 100049 is
		// older, 100050 the same, 100051 newer. The digits in the directory prefix do not change
		// it.
		printer.compareFirmwareVersion(dir.resolve("fp_100049.hx5").toString(), result);
		assertEquals(JposConst.JPOS_CFV_FIRMWARE_OLDER, result[0]);
		printer.compareFirmwareVersion(dir.resolve("fp_100050.hx5").toString(), result);
		assertEquals(JposConst.JPOS_CFV_FIRMWARE_SAME, result[0]);
		printer.compareFirmwareVersion(dir.resolve("fp_100051.hx5").toString(), result);
		assertEquals(JposConst.JPOS_CFV_FIRMWARE_NEWER, result[0]);

		List<Integer> events = new CopyOnWriteArrayList<>();
		printer.addStatusUpdateListener(e -> events.add(e.getStatus()));
		printer.updateFirmware(image(dir, "fp_100051.hx5", "100051").getPath());
		// The wait ends on either COMPLETE or FAILED_DEV_OK; the asserts below then require
		// progress events before it and COMPLETE as the last event.
		PrinterStandIn.await("update done", () -> events.contains(JposConst.JPOS_SUE_UF_COMPLETE)
				|| events.contains(JposConst.JPOS_SUE_UF_FAILED_DEV_OK));
		assertTrue(events.stream().anyMatch(s -> s >= JposConst.JPOS_SUE_UF_PROGRESS && s < JposConst.JPOS_SUE_UF_COMPLETE));
		assertEquals(JposConst.JPOS_SUE_UF_COMPLETE, (int) events.get(events.size() - 1));
		// The service resets the printer once it sees the line back after the restart.
		sim.waitFor("== reset", sim.waitFor("RESET", sim.waitFor("== firmware 100051")));
		// Polled until the printer reports its version as the same as the 100051 file.
		PrinterStandIn.await("new version", () -> {
			try {
				printer.compareFirmwareVersion(dir.resolve("fp_100051.hx5").toString(), result);
				return result[0] == JposConst.JPOS_CFV_FIRMWARE_SAME;
			} catch (jpos.JposException e) {
				return false;
			}
		});

		events.clear();
		// The file name says 100052 but the header carries 100053; this update ends with
		// JPOS_SUE_UF_FAILED_DEV_OK.
		printer.updateFirmware(image(dir, "fp_100052.hx5", "100053").getPath());
		PrinterStandIn.await("update failed", () -> events.contains(JposConst.JPOS_SUE_UF_FAILED_DEV_OK));
		// A missing file is rejected in the call itself, with JPOS_E_NOEXIST, rather than through
		// an event.
		PrinterJobsTest.assertError(JposConst.JPOS_E_NOEXIST,
				() -> printer.updateFirmware(dir.resolve("fp_100054.hx5").toString()));
	}

	/**
	 * Finds the entry by logicalName, then the first serialNumber property after it. 27 is the
	 * length of name="serialNumber" value=", so at points to the first character of the value.
	 */
	private static String serialOf(String xml, String logicalName) {
		int entry = xml.indexOf("logicalName=\"" + logicalName + "\"");
		int at = xml.indexOf("name=\"serialNumber\" value=\"", entry) + 27;
		return xml.substring(at, xml.indexOf('"', at));
	}

	private void replacedPrinterGetsTheSettings(String name, boolean usb) throws Exception {
		// The simulator reports 654321 while jpos.xml keeps SERIAL, so the service treats the
		// printer as replaced. On the serial line the FP510PRT entry is first renamed to name.
		sim = usb ? PrinterStandIn.usb("654321", PrinterStandIn.SERIAL)
				: PrinterStandIn.serial("654321", PrinterStandIn.SERIAL, "\"FP510PRT\"", "\"" + name + "\"");
		StartTest.enabledPrinter(printer, name);
		// The serial line asks the printer's status first; USB resets it with RESET3.
		sim.waitFor("== settings", sim.waitFor(usb ? "== reset3" : "<10><04><01>"));
		// By now the service has rewritten ./jpos.xml with the printer's serial number.
		String xml = new String(Files.readAllBytes(Paths.get("jpos.xml")), StandardCharsets.UTF_8);
		assertEquals("654321", serialOf(xml, name));
		if (usb) {
			// Over USB, the USBDR1 and USBDR2 entries get the same serial number as the printer.
			assertEquals("654321", serialOf(xml, "USBDR1"));
			assertEquals("654321", serialOf(xml, "USBDR2"));
		}
		printer.setDeviceEnabled(false);
		int mark = sim.transcript().length();
		printer.setDeviceEnabled(true);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "SAME PRINTER\n");
		sim.waitFor("SAME PRINTER", mark);
		// With the numbers now matching, re-enabling prints without a second settings step.
		assertEquals(-1, sim.transcript().indexOf("== settings", mark));
	}

	@Test
	public void replacedPrinterOnTheSerialLine() throws Exception {
		// A logical name in any case gets its serialNumber rewritten.
		replacedPrinterGetsTheSettings("Fp510Prt", false);
	}

	@Test
	public void replacedPrinterOverUsb() throws Exception {
		replacedPrinterGetsTheSettings("USBPRT", true);
	}

	@Test
	public void replacedUsbPrinterWithoutAPairedEntryFails() throws Exception {
		sim = PrinterStandIn.usb("654321", PrinterStandIn.SERIAL);
		// Renames the USB2PRT entry to SPAREPRT before opening USBPRT; enabling against the
		// differing serial number then fails with JPOS_E_FAILURE.
		PrinterStandIn.writeJposXml("/tmp/fp510", PrinterStandIn.SERIAL, "\"USB2PRT\"", "\"SPAREPRT\"");
		printer.open("USBPRT");
		printer.claim(1000);
		PrinterJobsTest.assertError(JposConst.JPOS_E_FAILURE, () -> printer.setDeviceEnabled(true));
	}

	@Test
	public void setupApplicationSkipsTheReplacement() throws Exception {
		sim = PrinterStandIn.serial("654321", PrinterStandIn.SERIAL);
		printer.open("FP510PRT");
		printer.claim(1000);
		// Called by reflection because a default-package class cannot be imported here; the call
		// stack then holds a Setup frame during setDeviceEnabled.
		Class.forName("Setup").getMethod("enable", POSPrinter.class).invoke(null, printer);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "NOT REPLACED\n");
		sim.waitFor("NOT REPLACED");
		// No READVARI was sent and jpos.xml still carries SERIAL, although the simulator reports
		// 654321.
		assertEquals(-1, sim.transcript().indexOf("READVARI"));
		String xml = new String(Files.readAllBytes(Paths.get("jpos.xml")), StandardCharsets.UTF_8);
		assertEquals(PrinterStandIn.SERIAL, serialOf(xml, "FP510PRT"));
	}
}
