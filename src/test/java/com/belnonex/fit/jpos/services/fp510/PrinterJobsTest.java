/*
 * Checks the printer service's output against the simulator transcript: escapes, cuts, bar codes,
 * bitmaps, transactions, rotation, asynchronous output, status and power events, health checks,
 * directIO and validateData. start launches the simulator with matching serial numbers, enables
 * FP510PRT and sets mark to the transcript length, so startup output is ignored. expect then
 * advances mark past each match, which makes every list of parts an ordered check. assertError,
 * awaitFlag and cyclePower are static so that other test classes can reuse them.
 */
package com.belnonex.fit.jpos.services.fp510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.belnonex.fit.jpos.util.fp510.BitmapReaderTest;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PrinterJobsTest {
	private static final String ESC = "\u001b|";
	private static final int REC = POSPrinterConst.PTR_S_RECEIPT;

	private PrinterStandIn sim;
	private POSPrinter printer;
	/**
	 * Index just past the last transcript match; only start and expect change it.
	 */
	private int mark;

	@Before
	public void start() throws Exception {
		sim = PrinterStandIn.serial(PrinterStandIn.SERIAL, PrinterStandIn.SERIAL);
		printer = StartTest.enabledPrinter(new POSPrinter(), "FP510PRT");
		mark = sim.transcript().length();
	}

	@After
	public void stop() {
		StartTest.closeAll(printer);
		sim.close();
	}

	/** Waits for each part in turn after the last one found. */
	private void expect(String... parts) throws Exception {
		for (String part : parts) {
			mark = sim.waitFor(part, mark);
		}
	}

	/**
	 * Passes only when call throws a JposException carrying exactly code. A normal return reaches
	 * fail, whose AssertionError is not caught here. A wrong code reports the exception's message.
	 */
	static void assertError(int code, JposCall call) {
		try {
			call.run();
			fail("no JposException");
		} catch (JposException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}

	/**
	 * A functional interface so that lambdas may throw the checked JposException, which Runnable
	 * does not allow.
	 */
	interface JposCall {
		void run() throws JposException;
	}

	@Test
	public void printNormalSendsEscapeSequencesAroundTheText() throws Exception {
		printer.printNormal(REC, ESC + "cA" + ESC + "bC" + "BOLD" + ESC + "N" + ESC + "uC" + "UNDER"
				+ ESC + "N" + ESC + "2C" + "WIDE\n");
		// Each escape's command appears before the text it affects; the bytes sent for ESC|N are
		// not asserted.
		expect("<1B>a<01>", "<1B>E<01>", "BOLD", "<1B>-<01>", "UNDER", "<1D>!<10>", "WIDE");
		printer.printImmediate(REC, "NOW\n");
		expect("NOW");
		// A cancel form holds for its own sequence only.
		printer.printNormal(REC, ESC + "!bC" + "PLAIN" + ESC + "bC" + "BOLD AGAIN\n");
		expect("<1B>E<00>", "PLAIN", "<1B>E<01>", "BOLD AGAIN");
		// Kanji text that ends in ESC and one byte keeps both.
		printer.setCharacterSet(932);
		printer.printNormal(REC, "TAIL\u001b$");
		printer.printNormal(REC, "\n");
		expect("TAIL<1B>$");
		// A print request for the slip station is refused with JPOS_E_ILLEGAL.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.printNormal(POSPrinterConst.PTR_S_SLIP, "X\n"));
	}

	@Test(timeout = 30000)
	public void printOnADeadLineTimesOut() throws Exception {
		// The simulator ends abruptly while its line file stays, so the print times out; the 30 s
		// test limit bounds any hang.
		sim.kill();
		assertError(JposConst.JPOS_E_TIMEOUT, () -> printer.printNormal(REC, "LOST\n"));
	}

	@Test
	public void cutPaperFullAndPartial() throws Exception {
		// Cuts of 100 and 50 percent produce different commands in the transcript.
		printer.cutPaper(100);
		expect("<1B>i");
		printer.cutPaper(50);
		expect("<1B>m");
	}

	@Test
	public void printBarCodeSendsOneAndTwoDimensionalCodes() throws Exception {
		printer.printBarCode(REC, "{BABC123", POSPrinterConst.PTR_BCS_Code128, 60, 400,
				POSPrinterConst.PTR_BC_LEFT, POSPrinterConst.PTR_BC_TEXT_NONE);
		expect("<1D>k", "ABC123");
		printer.printBarCode(REC, "4901234567894", POSPrinterConst.PTR_BCS_EAN13, 60, 400,
				POSPrinterConst.PTR_BC_LEFT, POSPrinterConst.PTR_BC_TEXT_BELOW);
		// Only the first twelve of the thirteen digits are expected here.
		expect("<1D>kC<0C>490123456789");
		// The same Code128 call with 400 as the alignment is refused.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.printBarCode(REC, "{BABC123", POSPrinterConst.PTR_BCS_Code128,
				60, 400, 400, POSPrinterConst.PTR_BC_TEXT_NONE));
		printer.printBarCode(REC, "QR DATA 1234", POSPrinterConst.PTR_BCS_QRCODE, 5, 300,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE);
		// The three parts must appear in this order, with the data between the two other commands.
		expect("<1D>(k<03><00>1C<05>", "1P0QR DATA 1234", "<1D>(k<03><00>1Q0");
		StringBuilder big = new StringBuilder();
		// 600 repetitions of "QR" make 1200 characters, which the service refuses with
		// JPOS_E_ILLEGAL when the height argument is 8.
		for (int i = 0; i < 600; i++) {
			big.append("QR");
		}
		assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.printBarCode(REC, big.toString(),
				POSPrinterConst.PTR_BCS_QRCODE, 8, 300, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE));
	}

	@Test
	public void bitmapsPrintFromFileMemoryStoreAndLogo() throws Exception {
		boolean[][] image = new boolean[8][16];
		for (int y = 0; y < 8; y++) {
			// Two diagonals: row y sets columns y and 15 - y, so row 0 sets columns 0 and 15, and
			// row 7 sets columns 7 and 8.
			image[y][y] = image[y][15 - y] = true;
		}
		File bmp = File.createTempFile("image", ".bmp");
		bmp.deleteOnExit();
		Files.write(bmp.toPath(), BitmapReaderTest.bmp(image, 1));
		// The expected output for this image, shared by the file print and the memory print below.
		String raster = "<1D>v0<00><02><00><08><00><80><01>@<02> <04>";
		printer.printBitmap(REC, bmp.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		expect(raster);
		printer.printMemoryBitmap(REC, BitmapReaderTest.bmp(image, 1), POSPrinterConst.PTR_BMT_BMP,
				POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		expect(raster);
		// Stores the image as bitmap 1 in the printer; ESC|1B below then prints it by that number.
		printer.setBitmap(1, REC, bmp.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		expect("<1D>8L", "<80><01>@<02> <04>", "== nv graphics stored");
		printer.printNormal(REC, ESC + "1B");
		expect("<1D>(L<06><00>0E !<01><01>");
		printer.setLogo(POSPrinterConst.PTR_L_TOP, "LOGO TEXT\n");
		// ESC|tL prints the top logo set above, so its text arrives before BODY.
		printer.printNormal(REC, ESC + "tL" + "BODY\n");
		expect("LOGO TEXT", "BODY");
		File notBmp = File.createTempFile("image", ".bmp");
		notBmp.deleteOnExit();
		Files.write(notBmp.toPath(), "not a bitmap file, only some words of text".getBytes());
		// A .bmp file holding plain text is refused with JPOS_E_EXTENDED.
		assertError(JposConst.JPOS_E_EXTENDED, () -> printer.printBitmap(REC, notBmp.getPath(),
				POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT));
	}

	@Test
	public void transactionHoldsDataUntilEndAndRotateTurnsText() throws Exception {
		boolean[][] image = new boolean[8][8];
		image[0][0] = true;
		printer.transactionPrint(REC, POSPrinterConst.PTR_TP_TRANSACTION);
		printer.printNormal(REC, "TX ONE\n");
		printer.printMemoryBitmap(REC, BitmapReaderTest.bmp(image, 1), POSPrinterConst.PTR_BMT_BMP,
				POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		printer.printNormal(REC, "TX TWO\n");
		PrinterStandIn.sleep(300);
		// While a transaction is open, neither the text nor the raster reaches the simulator;
		// PTR_TP_NORMAL then sends all three in call order.
		assertEquals(-1, sim.transcript().indexOf("TX ONE", mark));
		assertEquals(-1, sim.transcript().indexOf("<1D>v0", mark));
		printer.transactionPrint(REC, POSPrinterConst.PTR_TP_NORMAL);
		expect("TX ONE", "<1D>v0", "TX TWO");
		printer.rotatePrint(REC, POSPrinterConst.PTR_RP_RIGHT90);
		printer.printNormal(REC, "TURNED\n");
		printer.rotatePrint(REC, POSPrinterConst.PTR_RP_NORMAL);
		// Rotated output is framed by commands before and after the text; double-high text
		// (ESC|hC) is framed the same way.
		expect("<1B>L", "<1B>T<03>", "TURNED", "<0C>");
		printer.rotatePrint(REC, POSPrinterConst.PTR_RP_RIGHT90);
		printer.printNormal(REC, ESC + "hC" + "WIDE TURNED\n");
		printer.rotatePrint(REC, POSPrinterConst.PTR_RP_NORMAL);
		expect("<1B>L", "<1B>T<03>", "WIDE TURNED", "<0C>");
	}

	@Test
	public void asyncPrintCompletesWithItsOutputIdOrTimesOut() throws Exception {
		List<JposEvent> events = new CopyOnWriteArrayList<>();
		// Both kinds of event go into one list, so index 0 holds the OutputCompleteEvent and index
		// 1 the later ErrorEvent.
		printer.addOutputCompleteListener(events::add);
		printer.addErrorListener(e -> {
			events.add(e);
			// Answering JPOS_ER_CLEAR lets the state return to JPOS_S_IDLE, which is checked at
			// the end.
			e.setErrorResponse(JposConst.JPOS_ER_CLEAR);
		});
		printer.setAsyncMode(true);
		printer.printNormal(REC, "ASYNC\n");
		int id = printer.getOutputID();
		PrinterStandIn.await("OutputCompleteEvent", () -> !events.isEmpty());
		assertEquals(id, ((OutputCompleteEvent) events.get(0)).getOutputID());

		printer.transactionPrint(REC, POSPrinterConst.PTR_TP_TRANSACTION);
		printer.printNormal(REC, "DROPPED\n");
		// Discards the buffered transaction, so DROPPED never reaches the transcript, as checked
		// below.
		printer.clearOutput();
		printer.transactionPrint(REC, POSPrinterConst.PTR_TP_NORMAL);

		// After this control line the simulator still records MUTED, but the service raises an
		// ErrorEvent with JPOS_E_TIMEOUT.
		sim.send("mute");
		printer.printNormal(REC, "MUTED\n");
		expect("MUTED");
		PrinterStandIn.await("ErrorEvent", () -> events.size() > 1);
		assertEquals(JposConst.JPOS_E_TIMEOUT, ((ErrorEvent) events.get(1)).getErrorCode());
		assertEquals(-1, sim.transcript().indexOf("DROPPED"));
		PrinterStandIn.await("JPOS_S_IDLE after JPOS_ER_CLEAR", () -> printer.getState() == JposConst.JPOS_S_IDLE);
	}

	@Test
	public void statusChangesRaiseEventsAndRecoveryReset() throws Exception {
		List<Integer> events = new CopyOnWriteArrayList<>();
		printer.addStatusUpdateListener(e -> events.add(e.getStatus()));
		// Enabling yields an initial PTR_SUE_REC_PAPEROK; clearing the list after it leaves only
		// the events raised by the control lines below.
		PrinterStandIn.await("initial status", () -> events.contains(POSPrinterConst.PTR_SUE_REC_PAPEROK));
		events.clear();
		sim.send("cover open");
		PrinterStandIn.await("cover open", () -> events.contains(POSPrinterConst.PTR_SUE_COVER_OPEN));
		awaitFlag("getCoverOpen", printer::getCoverOpen, true);
		sim.send("cover close");
		PrinterStandIn.await("cover closed", () -> events.contains(POSPrinterConst.PTR_SUE_COVER_OK));
		// Closing the cover makes the service send RESET, which the simulator reports as "==
		// reset".
		expect("RESET", "== reset");
		awaitFlag("getCoverOpen", printer::getCoverOpen, false);
		sim.send("paper near");
		PrinterStandIn.await("near end", () -> events.contains(POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
		awaitFlag("getRecNearEnd", printer::getRecNearEnd, true);
		sim.send("paper end");
		PrinterStandIn.await("empty", () -> events.contains(POSPrinterConst.PTR_SUE_REC_EMPTY));
		awaitFlag("getRecEmpty", printer::getRecEmpty, true);
		sim.send("paper ok");
		PrinterStandIn.await("paper ok", () -> events.contains(POSPrinterConst.PTR_SUE_REC_PAPEROK));
		awaitFlag("getRecEmpty", printer::getRecEmpty, false);
		awaitFlag("getRecNearEnd", printer::getRecNearEnd, false);
	}

	interface JposFlag {
		boolean get() throws JposException;
	}

	/** The properties follow the status events once any recovery reset is done. */
	static void awaitFlag(String what, JposFlag flag, boolean expected) {
		// A JposException becomes an AssertionError, so a failing getter ends the wait at once
		// instead of being polled again.
		PrinterStandIn.await(what + " " + expected, () -> {
			try {
				return flag.get() == expected;
			} catch (JposException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** With PowerNotify on, the stand-in told power off then on gives OFF_OFFLINE then ONLINE. */
	static void cyclePower(POSPrinter printer, PrinterStandIn sim) throws Exception {
		List<Integer> events = new CopyOnWriteArrayList<>();
		printer.addStatusUpdateListener(e -> events.add(e.getStatus()));
		// Waits for the first JPOS_SUE_POWER_ONLINE, then clears the list, so only the off and on
		// events raised by the control lines are checked.
		PrinterStandIn.await("online", () -> events.contains(JposConst.JPOS_SUE_POWER_ONLINE));
		events.clear();
		sim.send("power off");
		PrinterStandIn.await("power off", () -> events.contains(JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
		assertEquals(JposConst.JPOS_PS_OFF_OFFLINE, printer.getPowerState());
		sim.send("power on");
		PrinterStandIn.await("power on", () -> events.contains(JposConst.JPOS_SUE_POWER_ONLINE));
		assertEquals(JposConst.JPOS_PS_ONLINE, printer.getPowerState());
	}

	@Test
	public void powerNotifyReportsOffAndOn() throws Exception {
		// PowerNotify can be changed only while the device is disabled, hence the disable and
		// enable around it.
		printer.setDeviceEnabled(false);
		printer.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		printer.setDeviceEnabled(true);
		cyclePower(printer, sim);
		// After power comes back, the service sends RESET.
		expect("== power on", "RESET");
	}

	@Test
	public void checkHealthInternalOnlyAndOffWhilePoweredOff() throws Exception {
		printer.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal HCheck:Successful", printer.getCheckHealthText());
		// An external check is refused on the printer, while the drawer accepts it.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.checkHealth(JposConst.JPOS_CH_EXTERNAL));
		sim.send("power off");
		sim.waitFor("== power off");
		// Gives the service time to see the power-off status; the internal check then reports
		// OFF/OFFLINE instead of throwing.
		PrinterStandIn.sleep(300);
		printer.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal HCheck:OFF/OFFLINE", printer.getCheckHealthText());
	}

	@Test
	public void directIOSendsBytesAndSetsTheQrErrorLevel() throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		raw.write(new byte[] {0x1b, 'J', 0x20, 'R', 'A', 'W'});
		// Command 0 sends the stream's bytes unchanged. Command 20 sets the QR error level from
		// data[0], and command 21 reads it back into data[0]. A level of 2 is accepted, while 4 is
		// refused.
		printer.directIO(0, new int[1], raw);
		expect("<1B>J RAW");
		printer.directIO(20, new int[] {2}, null);
		int[] level = new int[1];
		printer.directIO(21, level, null);
		assertEquals(2, level[0]);
		assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.directIO(20, new int[] {4}, null));
	}

	@Test
	public void validateDataAcceptsSupportedEscapesOnly() throws Exception {
		printer.validateData(REC, ESC + "bC");
		// ESC|150P asks for a 150 percent cut and is refused with JPOS_E_ILLEGAL.
		assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.validateData(REC, ESC + "150P"));
	}
}
