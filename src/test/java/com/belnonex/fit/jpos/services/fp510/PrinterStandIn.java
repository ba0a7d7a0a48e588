package com.belnonex.fit.jpos.services.fp510;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import jpos.loader.JposServiceLoader;

/**
 * Runs stubs/build/fp510sim for one test: writes ./jpos.xml (the shipped one, with the serial
 * entries' portName pointing at this stand-in), reloads the registry, and reads the transcript.
 */
public class PrinterStandIn implements AutoCloseable {
	public static final String SERIAL = "123456";
	/**
	 * The basedir system property, else the working folder.
	 */
	private static final Path BASEDIR = Paths.get(System.getProperty("basedir", "."));

	private final Process process;
	private final OutputStream control;
	private final File transcript;
	public final String path;

	/** Serial stand-in in a temporary folder; jpos.xml gets jposSerial as its serialNumber. */
	public static PrinterStandIn serial(String simSerial, String jposSerial, String... replacements) throws IOException {
		Path dir = Files.createTempDirectory("fp510");
		String port = dir.resolve("fp510").toString();
		writeJposXml(port, jposSerial, replacements);
		return new PrinterStandIn(port, simSerial);
	}

	/** USB stand-in at IOFITP2_USB. */
	public static PrinterStandIn usb(String simSerial, String jposSerial) throws IOException {
		writeJposXml("/tmp/fp510", jposSerial);
		return new PrinterStandIn(System.getenv("IOFITP2_USB"), simSerial);
	}

	/** Writes ./jpos.xml from the shipped one; replacements are pairs of text and its replacement. */
	public static void writeJposXml(String port, String jposSerial, String... replacements) throws IOException {
		String xml = new String(Files.readAllBytes(BASEDIR.resolve("jpos.xml")), StandardCharsets.UTF_8);
		// The shipped file uses /tmp/fp510 as port and SERIAL as serialNumber; only those values
		// are rewritten.
		xml = xml.replace("value=\"/tmp/fp510\"", "value=\"" + port + "\"")
				.replace("name=\"serialNumber\" value=\"" + SERIAL + "\"", "name=\"serialNumber\" value=\"" + jposSerial + "\"");
		// Pairs are applied in order after the two rewrites above; an odd count throws.
		for (int i = 0; i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(Paths.get("jpos.xml"), xml.getBytes(StandardCharsets.UTF_8));
		// Reloads the registry so the next open reads the new file.
		JposServiceLoader.getManager().getEntryRegistry().load();
	}

	private PrinterStandIn(String path, String serial) throws IOException {
		this.path = path;
		transcript = File.createTempFile("fp510sim", ".txt");
		transcript.deleteOnExit();
		process = new ProcessBuilder(BASEDIR.resolve("stubs/build/fp510sim").toString(), path, serial)
				.redirectOutput(transcript).redirectErrorStream(true).start();
		control = process.getOutputStream();
		waitFor("== ready");
	}

	public String transcript() throws IOException {
		// ISO-8859-1 maps each byte to one char, so positions are byte offsets.
		return new String(Files.readAllBytes(transcript.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Waits up to 10 s for text in the transcript after position from; returns where it ends. */
	public int waitFor(String text, int from) throws IOException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			int at = transcript().indexOf(text, from);
			if (at >= 0) {
				// Returns the end of the match so calls can chain.
				return at + text.length();
			}
			sleep(20);
		}
		fail("stand-in transcript lacks " + text + " after " + from + ":\n" + transcript());
		return -1;
	}

	public int waitFor(String text) throws IOException {
		return waitFor(text, 0);
	}

	/** Sends a control line (cover open, power off ...). */
	public void send(String line) throws IOException {
		control.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
		control.flush();
	}

	/** Waits up to 15 s for a condition. */
	public static void await(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		// Checked once more before failing, so a condition met at the deadline still passes.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** How many files this process holds open on the stand-in's line (Linux /proc). */
	public long openHandles() throws IOException {
		// Resolves links so file descriptors compare with the real path.
		Path line = Paths.get(path).toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(line);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	/** Ends the stand-in at once, leaving its line file as it was (a line gone dead). */
	public void kill() throws InterruptedException {
		// Waits until the process is gone.
		process.destroyForcibly().waitFor();
	}

	@Override
	public void close() {
		process.destroy();
	}
}
