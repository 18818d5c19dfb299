/*
 * Keeps one live instance of each of the app's services in a static map keyed by class name, and
 * delivers start intents to it, so repeated starts reach the same object. settle repeatedly idles
 * the main looper, drains the intents Robolectric recorded as started services, and idles each
 * IntentService's worker looper. It stops once twenty quiet rounds of about 50 ms pass in a row,
 * or once the deadline is reached. settle calls start, start calls service, and backgroundBusy
 * lets a thread still running app code keep a round from counting as quiet. copy mirrors a folder
 * tree for the data kept between runs.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

/**
 * Robolectric host, not part of the app: does what Android does for the app's services. Robolectric only records
 * startService calls; here each recorded start is delivered to the service, created once and kept, as on a device.
 */
public class Host {
	/**
	 * Keyed by the service's class name; entries can outlive one application, so service() checks
	 * the owner before reusing one.
	 */
	private static final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * Shared counter, so each onStartCommand gets a fresh increasing startId: 1 for the first
	 * start, then 2, and so on.
	 */
	private static int startId = 0;

	/** The running instance of the service the intent names, created on first use. */
	public static Service service(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service s = services.get(name);
		// A cached service that belongs to an earlier application object is replaced rather than
		// reused.
		if (s == null || s.getApplication() != RuntimeEnvironment.getApplication()) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(name);
				// create() runs onCreate once, here only; later starts of the same class only
				// reach onStartCommand.
				s = Robolectric.buildService(c, intent).create().get();
			} catch (ClassNotFoundException e) {
				// A component naming no loadable class fails with the class name as the message.
				throw new IllegalArgumentException(name, e);
			}
			services.put(name, s);
		}
		return s;
	}

	/** Starts the service as startService would. */
	public static void start(Intent intent) {
		service(intent).onStartCommand(intent, 0, ++startId);
	}

	/**
	 * Runs the main looper, the services the app started and their IntentService workers until nothing has
	 * happened for a second (background work such as AsyncTasks gets that second), or until the time is up.
	 */
	public static void settle(long millis) {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + millis;
		// Counts consecutive rounds with nothing to do; twenty rounds with a 50 ms sleep each make
		// the second of quiet.
		int quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 20) {
			// Busy is sampled before idling, so work found pending this round keeps quiet at zero
			// even if idleFor then finishes it.
			boolean busy = !Shadows.shadowOf(Looper.getMainLooper()).isIdle() || backgroundBusy();
			// Advances the main looper's clock by 50 ms, running what was posted and what comes
			// due in that time.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent started;
			// Drains every recorded start; intents for other packages, or with no component, are
			// consumed but not delivered.
			while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
					start(started);
				}
			}
			for (Service s : services.values()) {
				if (s instanceof IntentService) {
					Looper worker = ReflectionHelpers.getField(s, "mServiceLooper");
					if (worker != null && !Shadows.shadowOf(worker).isIdle()) {
						busy = true;
						Shadows.shadowOf(worker).idle();
						// The main looper still gets its second for what the work posted (broadcasts, loaders).
						end = Math.max(end, System.currentTimeMillis() + 1000);
					}
				}
			}
			// Any activity resets the count; quiet runs 0, 1, … 19 over idle rounds, and the loop
			// ends when it reaches 20.
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends settling at once.
				return;
			}
		}
	}

	/** Whether another thread is running the app's code now (an AsyncTask or RoboAsyncTask at work). */
	private static boolean backgroundBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// Only runnable threads other than this one count; a thread that is waiting or
			// sleeping, even inside app code, does not keep settle busy.
			if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
				for (StackTraceElement frame : thread.getValue()) {
					// Any frame in the app's package tree counts, however deep in the stack it is.
					if (frame.getClassName().startsWith("com.garnolio.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Copies a folder's files into another, keeping what is there. */
	static void copy(File from, File to) {
		File[] files = from.listFiles();
		// listFiles gives null when from is missing or is not a folder, so a first run with no
		// saved state copies nothing.
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (File f : files) {
			File target = new File(to, f.getName());
			if (f.isDirectory()) {
				// Folders recurse; files replace same-named ones, and files found only in the
				// target stay.
				copy(f, target);
			} else {
				try {
					Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
}
