package industries.doublehelix.idleclock.listeners;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.time.Instant;

/**
 * Listener that listens to the mouse changes on screen and uses a given interval to time the checks.
 * The time when the mouse last changed and its last position can be retrieved
 * via getLastInstant() and getLastPosition().
 *
 */
public class MouseChangeListener implements Runnable
{
	private long interval = 1000L;
	private volatile Point lastPosition = null;
	private volatile Instant lastInstant = Instant.now();
	private volatile boolean stop = false;
	
	/**
	 * Creates a new mouse change listener with the given interval.
	 * @param interval The interval the listener looks for changes in milliseconds.
	 */
	public MouseChangeListener(long interval) {
		this.interval = interval;
	}
	
	public void start() {
		new Thread(this, "MouseChangeListener").start();
	}
	
	public void stop() {
		stop = true;
	}
	
	
	@Override
	public void run() {
		// Baseline is taken on the polling thread, so lastInstant reads as the start time until
		// the pointer moves.
		// getPointerInfo returns null while the pointer can't be read, e.g. on a locked screen.
		PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		lastPosition = (pointerInfo != null)?pointerInfo.getLocation():null;
		lastInstant = Instant.now();
		while(!stop) {
			
			pointerInfo = MouseInfo.getPointerInfo();
			Point currentPosition = (pointerInfo != null)?pointerInfo.getLocation():null;
			
			boolean changed = false;
			// If either position is null, a change means exactly one of them is null. Two nulls
			// count as unchanged.
			if(currentPosition != null && lastPosition != null)
				changed = !currentPosition.equals(lastPosition);
			else
				changed = (currentPosition != lastPosition);
			
			if(changed) {
				lastPosition = currentPosition;
				lastInstant = Instant.now();
			}
			
			try {
				// A pointer that returns to the same point within one interval counts as unmoved.
				Thread.sleep(interval);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
				// An interrupt ends polling, and lastInstant no longer advances.
				break;
			}
		}
	}
	
	
	public long getInterval() {
		return interval;
	}
	
	public Point getLastPosition() {
		return lastPosition;
	}
	
	public Instant getLastInstant() {
		return lastInstant;
	}
	
	
}
