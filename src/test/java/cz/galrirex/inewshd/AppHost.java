/*
 * Prepares the test JVM and each Robolectric application so MainActivity runs as it would on a
 * device: a local content server, the start-up work that library providers do, and an activity
 * launch that blocks until data has arrived. serve and stopServing share the static server field
 * and a JVM-wide system property, and only the property is seen across sandboxes. launchMain calls
 * serve, then startLibraries, then builds the activity. waitFor pumps the main looper so that
 * results posted there by background work get delivered.
 */
package cz.galrirex.inewshd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.FirebaseApp;

import de.zalrevex.inews.util.LogUtils;

import java.lang.reflect.Field;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The host's part in tests: the content stand-in on this machine, the library start-ups a merged
 * manifest's providers would run, and MainActivity launched as Android would.
 */
public final class AppHost {

	/**
	 * JVM-wide system property key; if it is present, some sandbox's server is already running.
	 */
	private static final String SERVING = "standin.serving";
	/**
	 * Set only in the sandbox that started the server, so other sandboxes see null here even while
	 * the property is set.
	 */
	private static StandInServer server;

	private AppHost() {
	}

	/**
	 * Starts the content and purchase stand-in on 127.0.0.1:8765 once for the test JVM. Each
	 * Robolectric sandbox (e.g. one with native graphics) loads its own AppHost, so a JVM-wide
	 * property tells whether another sandbox's stand-in already serves.
	 */
	public static synchronized void serve() {
		// Both checks are needed: the field covers repeat calls in this sandbox, and the property
		// covers sandboxes that load their own copy of this class.
		if (server == null && System.getProperty(SERVING) == null) {
			server = StandInServer.start(StandInServer.DEFAULT_PORT);
			System.setProperty(SERVING, "yes");
		}
	}

	/** Stops the stand-in if this sandbox started it, so the next sandbox can start its own. */
	public static synchronized void stopServing() {
		if (server != null) {
			server.stop();
			server = null;
			// Clearing the property lets a later serve in any sandbox start a fresh server.
			System.clearProperty(SERVING);
		}
	}

	/** Runs what the providers of the libraries' manifests run when Android starts the app. */
	public static void startLibraries() {
		// Android names the app's process after its package, as its ApplicationInfo says (WorkManager runs work only there).
		RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
		// Creating this provider runs the initializers androidx.startup discovers, as Android
		// would at process start.
		Robolectric.buildContentProvider(InitializationProvider.class).create("de.bravodex.newsplus.androidx-startup");
		// androidx.startup keeps the first test's WorkManager for the whole JVM: each test's application gets its own.
		if (WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getApplicationContext() != RuntimeEnvironment.getApplication()) {
			// The delegate replaces the singleton, so getInstance returns a WorkManager bound to
			// this test's application with a default configuration.
			Configuration c = new Configuration.Builder().build();
			WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), c, new WorkManagerTaskExecutor(c.getTaskExecutor())));
		}
		// initializeApp fails if a default app already exists in this JVM, hence the emptiness
		// check.
		if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
			FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
		// A new process has no log file and no FileProvider roots yet: both keep an earlier test's files folder otherwise.
		try {
			// Both are private static fields reached by reflection; sCache holds FileProvider's
			// path strategies keyed by authority.
			Field handler = LogUtils.class.getDeclaredField("fileHandler"), roots = FileProvider.class.getDeclaredField("sCache");
			handler.setAccessible(true);
			roots.setAccessible(true);
			// The previous test's handler is closed, releasing its log file, before the field is
			// nulled.
			if (handler.get(null) != null)
				((Handler) handler.get(null)).close();
			handler.set(null, null);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test at once instead of leaving stale state
			// behind.
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until the condition holds or 30 s have passed. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 30000 ms from now, and the condition is tested first, so a condition
		// that already holds skips the loop.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Idling delivers messages that background work posted to the main looper; the 50 ms
			// sleep gives that work time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A final idle and a fresh check, so work posted just before the deadline still counts;
		// false means the 30 s ran out.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** Launches MainActivity against the stand-in and waits until its data set-up has built the bottom bar. */
	public static ActivityController<MainActivity> launchMain() throws InterruptedException {
		serve();
		startLibraries();
		// setup drives the activity from create through resume and makes it visible; its data
		// loads afterwards.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		LinearLayout bar = controller.get().findViewById(R.id.main_bottombar);
		// The bottom bar gains children only when the data set-up has finished, so it serves as
		// the readiness signal.
		if (!waitFor(() -> bar.getChildCount() > 0))
			throw new AssertionError("MainActivity's data set-up did not finish");
		return controller;
	}
}
