/*
 * Runs IdleClock in a child JVM and checks its console and report files. Each run gets a temporary
 * working directory and home directory. Each test calls start first, which writes the optional
 * properties file, stops any earlier child and launches a new one with its console sent to a fresh
 * file. The test then calls await to poll that file or the report file until the expected text
 * appears. Robot supplies pointer and key input, and endChild kills the last child after every
 * test.
 */
package industries.doublehelix.idleclock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts IdleClock.main in a child JVM from the compiled classes, as a user starts it from the
 * project root, and gives input with java.awt.Robot on the same X display.
 */
class IdleClockTest {
	
	/**
	 * JUnit creates a new directory for each test; it is the child's working directory, so the
	 * relative resources/IdleClock.properties path resolves inside it.
	 */
	@TempDir
	Path dir;
	/**
	 * Console capture for the current child, replaced on every start.
	 */
	private Path output;
	/**
	 * Null until start runs; endChild and start read it to stop a running child.
	 */
	private Process child;
	
	@AfterEach
	void endChild() {
		// The child keeps watching input until killed, so without this it would outlive the test.
		if(child != null)
			child.destroyForcibly();
	}
	
	private void start(String settings) throws IOException {
		// Null writes no properties file, which lets missingSettingsExit reach the
		// missing-settings path.
		if(settings != null) {
			Files.createDirectories(dir.resolve("resources"));
			Files.writeString(dir.resolve("resources/IdleClock.properties"), settings);
		}
		// A second start in the same test stops the first child so only one process writes files.
		if(child != null)
			child.destroyForcibly();
		// A new file per run keeps await from matching the previous run's "Report to file" line.
		output = Files.createTempFile(dir, "console", ".txt");
		// The child uses the test's own java binary and classpath, and user.home points at
		// dir/home, which the fallback report path dir/home/idleClock.txt relies on.
		child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), new StringBuilder().append("-Duser.home=").append(Files.createDirectories(dir.resolve("home"))).toString(), "-cp", System.getProperty("java.class.path"), IdleClock.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
	}
	
	/**
	 * Polls the file until its text passes the check, and fails after a generous deadline.
	 */
	private static String await(Path file, Predicate<String> check) throws Exception {
		// Thirty seconds at 100 ms per poll gives about 300 reads.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		String text = "";
		while(System.nanoTime() < deadline) {
			// A file that does not exist yet reads as empty, so polling can begin before the child
			// creates the report.
			text = Files.exists(file) ? Files.readString(file) : "";
			if(check.test(text))
				return text;
			Thread.sleep(100);
		}
		fail(new StringBuilder().append(file.getFileName()).append(" never matched, it holds:\n").append(text).toString());
		// fail throws, so this line only satisfies the compiler.
		return null;
	}
	
	@Test
	void settingsAreReadOrDefaulted() throws Exception {
		Path report = dir.resolve("report.txt");
		// The padded " active " is expected back as ACTIVE.
		start(new StringBuilder().append("idleTime=7\nreportType= active \nlines=3\nreportFile=").append(report).toString());
		String console = await(output, text -> text.contains("Report to file"));
		assertTrue(console.contains("Idling time: 7 seconds\nReporting type: ACTIVE\nLines to keep: 3\nReport to file: " + report), console);
		
		// Each value is invalid, including the relative log.txt, so every setting falls back to
		// its default.
		start("idleTime=abc\nreportType=sometimes\nlines=x\nreportFile=log.txt\n");
		console = await(output, text -> text.contains("Report to file"));
		assertTrue(console.contains("idleTime \"abc\" is not a number, defaulting to 1200"), console);
		assertTrue(console.contains("reportType \"sometimes\" not recognized, defaulting to IDLE"), console);
		assertTrue(console.contains("lines \"x\" is not a number, defaulting to 5"), console);
		assertTrue(console.contains(new StringBuilder().append("reportFile \"log.txt\" is not a valid file, defaulting to ").append(dir.resolve("home/idleClock.txt")).toString()), console);
		assertTrue(console.contains("Idling time: 1200 seconds\nReporting type: IDLE\nLines to keep: 5\nReport to file: " + dir.resolve("home/idleClock.txt")), console);
		
		// The parser ignores case and surrounding whitespace and returns null for unknown text.
		assertEquals(ReportType.IDLE, ReportType.getReportTypeFromString("idle"));
		assertEquals(ReportType.ACTIVE, ReportType.getReportTypeFromString(" Active\t"));
		assertNull(ReportType.getReportTypeFromString("sometimes"));
	}
	
	@Test
	void missingSettingsExit() throws Exception {
		start(null);
		// waitFor returns false on timeout, so a child that hangs fails here instead of blocking
		// the test.
		assertTrue(child.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, child.exitValue());
		assertTrue(Files.readString(output).contains("Couldn't find IdleClock.properties"));
	}
	
	@Test
	void idleReportClosesOnPointerMove() throws Exception {
		Path report = dir.resolve("report.txt");
		start(new StringBuilder().append("idleTime=2\nreportType=IDLE\nreportFile=").append(report).toString());
		// With idleTime=2, an idling line opens after two quiet seconds; trim drops its newline.
		String idling = await(report, text -> text.startsWith("Idling started: ")).trim();
		
		Point p = MouseInfo.getPointerInfo().getLocation();
		// Moving 50 px left when x > 100, and right otherwise, keeps the pointer on screen.
		new Robot().mouseMove(p.x > 100 ? p.x - 50 : p.x + 50, p.y);
		String closed = await(report, text -> text.startsWith(idling + "\tStopped: ")).lines().findFirst().get();
		String console = Files.readString(output);
		assertTrue(console.contains(idling + "\n"), console);
		// The text after idling plus its tab ("Stopped: ...") must also appear as its own console
		// line.
		assertTrue(console.contains(closed.substring(idling.length() + 1) + "\n"), console);
	}
	
	@Test
	void activeReportKeepsNewestLinesAndClosesAfterKeyPress() throws Exception {
		Path report = dir.resolve("report.txt");
		// With lines=2 and one new line added, only "three" and the new line remain.
		Files.write(report, List.of("one", "two", "three"));
		start(new StringBuilder().append("idleTime=2\nreportType=ACTIVE\nlines=2\nreportFile=").append(report).toString());
		List<String> lines = await(report, text -> text.contains("Stopped")).lines().toList();
		assertEquals(2, lines.size());
		assertEquals("three", lines.get(0));
		assertTrue(lines.get(1).matches("Activity started: Unknown\tStopped: .+"), lines.get(1));
		
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_SHIFT);
		robot.keyRelease(KeyEvent.VK_SHIFT);
		// the single key press opens an activity line, which closes once idling starts again
		Pattern closed = Pattern.compile("^Activity started: ([^U\t][^\t]*)\tStopped: \\1$", Pattern.MULTILINE);
		// The backreference requires the Stopped text to repeat the started text, and [^U\t] skips
		// the "Unknown" line from startup.
		Matcher m = closed.matcher(await(report, text -> closed.matcher(text).find()));
		// A new matcher must find the match again before group(1) can be read.
		assertTrue(m.find());
		assertTrue(Files.readString(output).contains("Activity started: " + m.group(1) + "\n"));
	}
}
