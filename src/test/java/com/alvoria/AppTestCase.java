package com.alvoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoria.activity.LoginActivity;
import com.alvoria.activity.MainActivity;
import com.alvoria.activity.R;
import com.alvoria.activity.StartActivity;
import com.alvoria.stub.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: starts the stand-in server (stubs/) with fresh state, forgets the app's
 * singletons, runs AsyncTasks on a pool that settle() waits for, and drives the app from its start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h752dp-land-mdpi")
public abstract class AppTestCase {
	public static final String ZHANG = "zhangwei@alvoria.test";
	public static final String LI = "lina@alvoria.test";
	public static final String PASSWORD = "123456";

	protected StubServer server;
	protected Application app;
	private static final ThreadPoolExecutor tasks = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);

	@Before
	public void startApp() throws Exception {
		server = StubServer.start();
		server.reset();
		app = RuntimeEnvironment.getApplication();
		forgetSingletons();
		allowActivityGroups();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Robolectric's Android 15 can't start an ActivityGroup's child unless this host flag is off. */
	public static void allowActivityGroups() {
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl();
		flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Sets every static field of an app class that holds an instance of that class back to null,
	 * as a new process of the app would find them. */
	protected void forgetSingletons() throws Exception {
		List<File> files = new ArrayList<File>();
		collect(new File("target/classes/com/alvoria"), files);
		for (File f : files) {
			String name = f.getPath().substring("target/classes/".length()).replace('/', '.').replace(".class", "");
			Class<?> c = Class.forName(name, false, getClass().getClassLoader());
			for (Field field : c.getDeclaredFields()) {
				int m = field.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && field.getType() == c) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	private static void collect(File dir, List<File> into) {
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isDirectory()) {
					collect(f, into);
				} else if (f.getName().endsWith(".class")) {
					into.add(f);
				}
			}
		}
	}

	/** Runs the main looper and the background tasks until neither has work left. */
	protected void settle() {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
						&& shadowOf(Looper.getMainLooper()).isIdle()) {
					return;
				}
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("the app did not settle in 30 s");
	}

	/** The next activity that the app started, which must be of class cls, created and resumed. */
	protected <T extends Activity> T follow(Class<T> cls) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity was started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, next).setup().get();
		settle();
		return activity;
	}

	/** Starts the app as the launcher does. */
	protected StartActivity launch() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		settle();
		return start;
	}

	/** Launches the app, logs in on the login screen and answers the main screen. */
	protected MainActivity loginAs(String email) {
		launch();
		LoginActivity login = follow(LoginActivity.class);
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		settle();
		return follow(MainActivity.class);
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Every text shown under a view, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collectTexts(v, sb);
		return sb.toString();
	}

	private static void collectTexts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), sb);
			}
		}
	}

	/** Clicks the desktop's row of that command (KaixinDesktop's *_CMD_ID) and settles. */
	protected void clickDesktopRow(MainActivity main, int commandId) {
		android.widget.ListView rows = (android.widget.ListView) main.getLocalActivityManager()
				.getActivity("KaixinDesktop").findViewById(R.id.kaixin_desktop_list_view);
		for (int i = 0; i < rows.getCount(); i++) {
			if (Integer.valueOf(commandId).equals(((java.util.Map<?, ?>) rows.getItemAtPosition(i)).get("CommandId"))) {
				rows.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no desktop row " + commandId);
	}
}
