/*
 * Drives the app's services under Robolectric for the tests. service() creates one instance per
 * class name and registers its binder so bindService calls get it. run() feeds the intents the app
 * passed to startService into those instances, and idle() drains the worker and main loopers.
 * until() repeats run() with short sleeps so work on real background threads can finish. Each Host
 * owns its service map, start counter and delivered list, so a test should use one Host
 * throughout.
 */
package com.mivorio.dev627090.app638747;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Android system's part that Robolectric leaves out: creates the services the app starts,
 * delivers their intents, hands their binders to binders, and plays the part of the media device.
 */
public final class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name because run() only has the intent's class name and must find the same
	 * instance service() made.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Incremented before each delivery, so the first onStartCommand gets startId 1.
	 */
	private int startId;
	/** Every intent delivered to a service, in order. */
	public final List<Intent> delivered = new ArrayList<>();

	public Host() {
		// Every media source reports a duration of 2000 ms and a preparation delay of 0, so
		// players can prepare and seek at once in tests.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	/** The running instance of a service, created (and made bindable) on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			// create() runs onCreate once; later calls reuse the stored controller, so onCreate
			// never runs twice for one Host.
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
			IBinder binder = controller.get().onBind(new Intent(app, type));
			if (binder != null) {
				// Without this registration Robolectric hands a bindService call no binder; a null
				// binder is simply not registered.
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
			}
		}
		return (T) controller.get();
	}

	/** Delivers every intent started so far to its service, then runs the loopers until idle. */
	@SuppressWarnings("unchecked")
	public void run() {
		Intent intent;
		// getNextStartedService removes the intent it returns, so each intent is delivered once,
		// and intents started during a delivery are picked up by this same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				// The component's class must be on the test classpath, otherwise the test fails
				// with an AssertionError.
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				delivered.add(intent);
				service(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Idling after each delivery lets the service finish one intent before the next
			// arrives, keeping start order.
			idle();
		}
		idle();
	}

	/** Runs the main looper and every worker looper until nothing is left to do. */
	public void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Only worker loopers whose thread is still alive are idled.
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		// The main looper goes last so results that workers posted back are handled in this same
		// call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers intents and runs the loopers until the condition holds, for at most ten seconds. */
	public void until(BooleanSupplier condition) {
		// The deadline is wall-clock time because background threads run on real time, not on the
		// paused looper clock.
		long end = System.currentTimeMillis() + 10000;
		run();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				// The 20 ms sleep gives real threads time to post their results before the next
				// run().
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			run();
		}
	}
}
