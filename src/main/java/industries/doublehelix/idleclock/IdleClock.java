/*
 * Reads settings from a properties file, falls back to a built-in default for each value that is
 * missing or invalid, and prints the result. It then registers the JNativeHook global hook and
 * starts a ChangeListener. The listener's reporter callback turns each idle or activity change
 * into a text line, prints it and keeps a rolling report file. The file is read whole, its last
 * line is either completed with a tab and the new entry or a new line is added, and only the
 * newest lines are kept before it is written back.
 */
package industries.doublehelix.idleclock;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;

import industries.doublehelix.idleclock.listeners.ChangeListener;
import industries.doublehelix.idleclock.listeners.ChangeListener.ActivityChangeReporter;
import industries.doublehelix.idleclock.listeners.ChangeListener.ActivityChangeReporter.ActivityChangeType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class IdleClock {
	
	/**
	 * The zone is needed because an Instant has no fields to print until it is given a zone; LONG
	 * style prints the date and time in German wording.
	 */
	static DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG).withLocale(Locale.GERMANY).withZone(ZoneId.systemDefault());
	
	public static void main(String[] args) {
		Properties prop = getProperties();
		
		// setup defaults
		// idle time: 20 min
		int idleTime = (int)TimeUnit.MINUTES.toSeconds(20);
		// default report type: idle
		ReportType reportType = ReportType.IDLE;
		// default lines: 5
		int linesToKeep = 5;
		// default report file: user.home/idleClock.txt
		Path reportFilePath = Paths.get(System.getProperty("user.home"), "idleClock.txt");
		
		
		
		// check config
		String propIdleTime = prop.getProperty("idleTime", Integer.toString(idleTime));
		
		// A non-numeric value such as "20m" keeps the 1200 default.
		try {
			idleTime = Integer.parseInt(propIdleTime);
		}
		catch(NumberFormatException nfe) {
			System.err.println(new StringBuilder().append("idleTime \"").append(propIdleTime).append("\" is not a number, defaulting to ").append(idleTime).toString());
		}
		
		// check report type
		ReportType propReportType = ReportType.getReportTypeFromString(prop.getProperty("reportType", reportType.name()));
		// getReportTypeFromString returns null for unknown text; the message shows the raw
		// property value, not its trimmed and upper-cased form.
		if(propReportType == null) {
			System.err.println(new StringBuilder().append("reportType \"").append(prop.getProperty("reportType")).append("\" not recognized, defaulting to ").append(reportType.name()).toString());
		}
		else {
			reportType = propReportType;
		}
		
		// check lines to keep
		String propLinesToKeep = prop.getProperty("lines", Integer.toString(linesToKeep));
		
		try {
			linesToKeep = Integer.parseInt(propLinesToKeep);
		}
		catch(NumberFormatException nfe) {
			System.err.println(new StringBuilder().append("lines \"").append(propLinesToKeep).append("\" is not a number, defaulting to ").append(linesToKeep).toString());
		}
		
		// check report file
		Path propReportFilePath = Paths.get(prop.getProperty("reportFile", reportFilePath.toString()));
		// A bare file name such as "report.txt" has no parent and is rejected, as is any path
		// whose parent folder does not exist yet.
		if(Files.isDirectory(propReportFilePath) || propReportFilePath.getParent() == null || !Files.isDirectory(propReportFilePath.getParent())) {
			System.err.println(new StringBuilder().append("reportFile \"").append(propReportFilePath.toString()).append("\" is not a valid file, defaulting to ").append(reportFilePath.toString()).toString());
		}
		else {
			reportFilePath = propReportFilePath;
		}
		
		// summary
		System.out.println("===CONFIGURATION LOADED===");
		System.out.println(new StringBuilder().append("Idling time: ").append(idleTime).append(" seconds").toString());
		System.out.println(new StringBuilder().append("Reporting type: ").append(reportType.name()).toString());
		System.out.println(new StringBuilder().append("Lines to keep: ").append(linesToKeep).toString());
		System.out.println(new StringBuilder().append("Report to file: ").append(reportFilePath.toString()).toString());
		
		
		// disable logging for JNativeHook globals
		LogManager.getLogManager().reset();
		// The reset removes the handlers from every logger; the JNativeHook package logger is then
		// limited to SEVERE.
		Logger logger = Logger.getLogger(GlobalScreen.class.getPackage().getName());
		logger.setLevel(Level.SEVERE);
		
		// initialize native hook
		try {
			// Failing to register the hook ends the program with status 1, before any listener is
			// started.
			GlobalScreen.registerNativeHook();
		}
		catch (NativeHookException ex) {
			System.err.println("There was a problem registering the native hook.");
			System.err.println(ex.getMessage());

			System.exit(1);
		}
		
		
		// import values into final variables for the anonymous callback
		final Path reportingFile = reportFilePath;
		final ReportType reportTypeFin = reportType;
		final int linesToKeepFin = linesToKeep;
		
		// start listener
		ChangeListener cl = new ChangeListener(10,idleTime);
		cl.addActivityChangeReporter(new ActivityChangeReporter() {
			
			@Override
			public void activityChanged(Instant lastActivityChangedInstant, ActivityChangeType type) {
				String idlingIdentifier = "Idling";
				String activityIdentifier = "Activity";
				String dateStr = IdleClock.formatter.format(lastActivityChangedInstant);
				
				String reportStr = "";
				
				// In ACTIVE mode a start gives "Activity started: " and a stop gives "Stopped: ".
				// In IDLE mode it is reversed: a stop opens "Idling started: " and a start closes
				// it with "Stopped: ".
				if(reportTypeFin == ReportType.ACTIVE) {
					reportStr = new StringBuilder().append(reportStr).append((type == ActivityChangeType.ACTIVITY_STARTED)?new StringBuilder().append(activityIdentifier).append(" started: ").toString():"Stopped: ").toString();
				}
				else {
					reportStr = new StringBuilder().append(reportStr).append((type == ActivityChangeType.ACTIVITY_STARTED)?"Stopped: ":new StringBuilder().append(idlingIdentifier).append(" started: ").toString()).toString();
				}
				reportStr = new StringBuilder().append(reportStr).append(dateStr).toString();
				
				System.out.println(reportStr);
				// write to report file
				List<String> fileContents;
				// This also chooses the open option for the write below: TRUNCATE_EXISTING for an
				// existing file, CREATE for a new one.
				boolean fileExists = Files.exists(reportingFile);
				if(fileExists) {
					try {
						fileContents = Files.readAllLines(reportingFile, StandardCharsets.UTF_8);
					}
					catch (IOException e) {
						// An unreadable file is left as it is, so its history isn't overwritten.
						// This event is only printed above.
						e.printStackTrace();
						return;
					}
					
					String lastLine = null;
					// An empty file gives -1, so lastLine stays null and the entry becomes a new
					// line.
					int lastLineIdx = fileContents.size()-1;
					if(lastLineIdx >= 0)
						lastLine = fileContents.get(lastLineIdx);
					
					// A line that already holds "Stopped" is a finished pair, so the next entry
					// must start a new line.
					if(lastLine != null && lastLine.contains("Stopped")) {
						lastLine = null;
					}
					
					if(lastLine != null) {
						// The open line is closed only by the matching event. For example, in IDLE
						// mode "Idling started: X" plus a start event becomes "Idling started:
						// X<tab>Stopped: Y".
						if(lastLine.startsWith(idlingIdentifier) && reportTypeFin == ReportType.IDLE && type == ActivityChangeType.ACTIVITY_STARTED) {
							lastLine = new StringBuilder().append(lastLine).append("\t").append(reportStr).toString();
						}
						else if(lastLine.startsWith(activityIdentifier) && reportTypeFin == ReportType.ACTIVE && type == ActivityChangeType.ACTIVITY_STOPPED) {
							lastLine = new StringBuilder().append(lastLine).append("\t").append(reportStr).toString();
						}
						else {
							lastLine = null;
						}
					}
					
					if(lastLine != null) {
						fileContents.set(lastLineIdx, lastLine);
					}
					else {
						// If a closing entry has no open line to join, it is written with
						// "Unknown" as the start so that every line keeps the same two-column
						// form.
						if(type == ActivityChangeType.ACTIVITY_STOPPED && reportTypeFin == ReportType.ACTIVE) {
							fileContents.add(new StringBuilder().append(activityIdentifier).append(" started: Unknown\t").append(reportStr).toString());
						}
						else if(type == ActivityChangeType.ACTIVITY_STARTED && reportTypeFin == ReportType.IDLE){
							fileContents.add(new StringBuilder().append(idlingIdentifier).append(" started: Unknown\t").append(reportStr).toString());
						}
						else {							
							fileContents.add(reportStr);
						}
					}
					
					// With 5 lines kept and 6 present, subList(1, 6) drops the oldest line.
					if(fileContents.size() > linesToKeepFin) {
						fileContents = fileContents.subList(fileContents.size()-linesToKeepFin, fileContents.size());
					}
					
				}
				else {
					fileContents = new ArrayList<String>();
					fileContents.add(reportStr);
				}
				try {
					Files.write(reportingFile, fileContents, StandardCharsets.UTF_8, (fileExists)?StandardOpenOption.TRUNCATE_EXISTING:StandardOpenOption.CREATE);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				
				
			}
		});
		cl.start();
		
		
	}
	
	
	/**
	 * Looks for IdleClock.properties in the IDE's resources folder when the class is not loaded
	 * from a jar. Otherwise it looks next to the jar, and falls back to the user home folder. It
	 * exits with status 1 if no file exists there or loading fails.
	 */
	public static Properties getProperties() {
		Path propertiesFile = null;
		
		// try: IdleClock.jar/../IdleClock.properties
		String resourcePath = IdleClock.class.getResource("IdleClock.class").toString();
		
		// Class resources loaded from a jar have URLs beginning with "jar:" or "rsrc:"; any other
		// scheme is treated as a run from the working directory.
		if(!resourcePath.startsWith("jar:") && !resourcePath.startsWith("rsrc:")) {
			//inside ide
			propertiesFile = Paths.get(System.getProperty("user.dir"), "resources/IdleClock.properties");
			System.out.println(new StringBuilder().append("Evaluated properties path inside IDE: ").append(propertiesFile.toString()).toString());
		}
		else {
			try {
				// A URI error leaves propertiesFile null, which sends the search on to the user
				// home folder.
				propertiesFile = Paths.get(IdleClock.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			
				// The code source is the jar file itself when running from a jar, so its folder is
				// used instead.
				if(Files.isRegularFile(propertiesFile))
					propertiesFile = propertiesFile.getParent();

				propertiesFile = propertiesFile.resolve("IdleClock.properties");
				System.out.println(new StringBuilder().append("Evaluated properties path (next to jar): ").append(propertiesFile.toString()).toString());
			}
			catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
		// try user.home/IdleClock.properties
		if(propertiesFile == null || !Files.exists(propertiesFile)) {
			propertiesFile = Paths.get(System.getProperty("user.home"), "IdleClock.properties");
			System.out.println(new StringBuilder().append("Evaluated properties path inside user.home: ").append(propertiesFile.toString()).toString());
			if(!Files.exists(propertiesFile)) {
				System.err.println("Couldn't find IdleClock.properties, neither in jar dir nor user home, aborting");
				System.exit(1);
			}
		}
		
		Properties prop = new Properties();
		try(InputStream input = Files.newInputStream(propertiesFile)) {
			prop.load(input);
		}
		catch(Exception e) {
			e.printStackTrace();
			System.err.println("Could not load properties file, exiting");
			System.exit(1);
		}
		return prop;
	}
}
