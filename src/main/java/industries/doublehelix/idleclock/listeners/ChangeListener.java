/*
 * Detects when the user goes idle and when they come back, and tells each registered
 * ActivityChangeReporter. Key presses come from the JNativeHook hook, and mouse movement comes
 * from a MouseChangeListener polled every second. The polling thread takes the later of the two
 * input times and compares it with lastCheckedInstant and lastReportedInstant. It reports
 * ACTIVITY_STOPPED with the last input time once no input has come for minSecondsForIdle. It
 * reports ACTIVITY_STARTED with the new input time when input follows a gap at least that long.
 * Reporters are called on the "ChangeListener" thread.
 */
package industries.doublehelix.idleclock.listeners;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;

public class ChangeListener implements Runnable, NativeKeyListener
{
	public interface ActivityChangeReporter {

		public static enum ActivityChangeType {
			ACTIVITY_STARTED,
			ACTIVITY_STOPPED,
		};
		
		public void activityChanged(Instant lastActivityChangedInstant, ActivityChangeType type);
	}
	
	private static final int MOUSE_INTERVAL = 1000;
	/**
	 * Written by the hook's event thread and read by the polling thread, hence volatile.
	 */
	private volatile Instant lastKeyChange = Instant.now();
	private Instant lastCheckedInstant = null;
	/**
	 * Holds the input time last reported as the start of idling, so each idle period is reported
	 * once.
	 */
	private Instant lastReportedInstant = null;
	private long interval = MOUSE_INTERVAL;
	private int minSecondsForIdle = 60;
	private volatile boolean stop = false;
	private ArrayList<ActivityChangeReporter> reporterList = new ArrayList<ActivityChangeReporter>();
	private MouseChangeListener mcl = null;
	
	/**
	 * The interval is given in seconds and stored in milliseconds, capped at half the idle time:
	 * (10, 1200) gives 10000 ms, and (10, 12) gives 6000 ms.
	 */
	public ChangeListener(int interval, int minSecondsForIdle) {
		this.minSecondsForIdle = minSecondsForIdle;
		if(interval > minSecondsForIdle/2)
			this.interval = (minSecondsForIdle/2)*MOUSE_INTERVAL;
		else
			this.interval = interval*MOUSE_INTERVAL;
	}
	
	public void start() {
		GlobalScreen.addNativeKeyListener(this);
		
		new Thread(this, "ChangeListener").start();
	}
	
	public void stop() {
		stop = true;
	}
	
	public void addActivityChangeReporter(ActivityChangeReporter reporter) {
		reporterList.add(reporter);
	}
	
	public void removeActivityChangeReporter(ActivityChangeReporter reporter) {
		reporterList.remove(reporter);
	}
	
	
	@Override
	public void run() {
		mcl = new MouseChangeListener(MOUSE_INTERVAL);
		lastCheckedInstant = Instant.now();
		lastReportedInstant = Instant.now();
		mcl.start();
		while(!stop) {
			try {
				Instant lastMouseInstant = mcl.getLastInstant();
				// Either source counts as input; the later of the two times is the last activity.
				Instant instantToCheck = (lastKeyChange.isAfter(lastMouseInstant))?lastKeyChange:lastMouseInstant;
				
				// Idling after this input was already reported. The continue still passes through
				// finally, so the loop sleeps.
				if(lastReportedInstant.equals(instantToCheck))
					continue;
				
				if(instantToCheck.isAfter(lastCheckedInstant)) {
					Duration d = Duration.between(lastCheckedInstant, instantToCheck);
					// A gap of at least minSecondsForIdle between inputs means input resumed after
					// idling. The idle check is skipped for this round only.
					if(d.getSeconds() >= minSecondsForIdle) {
						lastCheckedInstant = instantToCheck;
						for(ActivityChangeReporter reporter : reporterList) {
							reporter.activityChanged(instantToCheck, ActivityChangeReporter.ActivityChangeType.ACTIVITY_STARTED);
						}
						continue;
					}
					else {
						lastCheckedInstant = instantToCheck;
					}
				}
				
				Instant current = Instant.now();
				Duration d = Duration.between(lastCheckedInstant,current);
				// Example: with 1200 seconds and last input at 10:00, the check at about 10:20
				// reports ACTIVITY_STOPPED with 10:00. Later rounds then skip at the equality test
				// above until new input arrives.
				if(d.getSeconds() >= minSecondsForIdle) {
					lastReportedInstant = lastCheckedInstant;
					for(ActivityChangeReporter reporter : reporterList) {
						reporter.activityChanged(lastReportedInstant, ActivityChangeReporter.ActivityChangeType.ACTIVITY_STOPPED);
					}
				}
			}
			finally {
				try {
					Thread.sleep(interval);
				}
				catch(InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the polling loop and so stops all reporting; the mouse
					// thread keeps running.
					break;
				}
			}
		}
	}

	@Override
	public void nativeKeyPressed(NativeKeyEvent event) {
		lastKeyChange = Instant.now();
	}

	@Override
	public void nativeKeyReleased(NativeKeyEvent event) {
		// don't care
	}

	@Override
	public void nativeKeyTyped(NativeKeyEvent event) {
		// don't care
	}
}
