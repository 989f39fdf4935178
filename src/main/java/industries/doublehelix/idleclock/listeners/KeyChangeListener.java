/*
 * Records the time of the latest key press from the JNativeHook global hook. The time is kept in a
 * volatile field, so another thread can read it through getLastInstant.
 */
package industries.doublehelix.idleclock.listeners;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;

import java.time.Instant;

public class KeyChangeListener implements NativeKeyListener {

	private volatile Instant lastInstant = Instant.now();
	
	public KeyChangeListener() {
		
	}
	
	public void start() {
		// Resetting to now makes the idle time count from when listening began, not from
		// construction.
		lastInstant = Instant.now();
		GlobalScreen.addNativeKeyListener(this);
	}
	
	@Override
	public void nativeKeyPressed(NativeKeyEvent event) {
		lastInstant = Instant.now();
	}

	@Override
	public void nativeKeyReleased(NativeKeyEvent event) {
		// don't care
	}

	@Override
	public void nativeKeyTyped(NativeKeyEvent event) {
		// don't care
	}
	
	public Instant getLastInstant() {
		return lastInstant;
	}
}
