package com.elvano.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tests: it delivers each intent that the app starts a service with
 * to that service's one instance, lets the IntentServices' threads and the AsyncTasks do their
 * work, and delivers the local broadcasts, until nothing is left to do. It records the local
 * broadcasts of the actions it is given.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<Class<?>, ServiceController<?>>();
	private int startId;

	Host(final String... actions) {
		// LocalBroadcastManager keeps one instance a process: drop the one of an earlier test.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The service's one instance, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> type) {
		ServiceController<?> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/** Starts the intent's service with it, then runs all that follows. */
	void start(final Intent intent) {
		deliver(intent);
		run();
	}

	/** Starts the intent's service with it; its work is left to run. */
	void deliver(final Intent intent) {
		try {
			service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
					.onStartCommand(intent, 0, ++startId);
		} catch (final ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the services' work and the broadcasts, and starts the services they start, until none is left. */
	void run() {
		boolean busy = true;
		while (busy) {
			for (final ServiceController<?> controller : new ArrayList<ServiceController<?>>(services.values())) {
				if (controller.get() instanceof IntentService) {
					final Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				deliver(next);
				busy = true;
			}
		}
	}

	/** Runs the main thread's work until the condition holds, for ten seconds at most. */
	void await(final java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The recorded broadcasts of one action. */
	List<Intent> received(final String action) {
		final List<Intent> result = new ArrayList<Intent>();
		for (final Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				result.add(intent);
			}
		}
		return result;
	}

	/** Destroys the services, as Android does when they have stopped. */
	void stop() {
		for (final ServiceController<?> controller : services.values()) {
			controller.destroy();
		}
	}
}
