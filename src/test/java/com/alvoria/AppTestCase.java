package com.alvoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.activity.InputActivity;
import com.alvoria.activity.LoginActivity;
import com.alvoria.activity.MainActivity;
import com.alvoria.activity.R;
import com.alvoria.activity.StartActivity;
import com.alvoria.item.RecordInfo;
import com.alvoria.service.RefreshNewMessageService;
import com.alvoria.stub.State;
import com.alvoria.stub.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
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
	private static final ExecutorService pool = Executors.newFixedThreadPool(4);
	/** Tasks handed to the pool and not yet run to their end (a pool's own counts miss a task that
	 * a worker has taken from the queue but not yet begun). */
	private static final AtomicInteger pending = new AtomicInteger();
	private static final Executor tasks = task -> {
		pending.incrementAndGet();
		pool.execute(() -> {
			try {
				task.run();
			} finally {
				pending.decrementAndGet();
			}
		});
	};

	@Before
	public void startApp() throws Exception {
		server = StubServer.start();
		server.reset();
		app = RuntimeEnvironment.getApplication();
		forgetSingletons();
		allowActivityGroups();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Lets the test's background work end within the test, so that none of it runs into the next. */
	@After
	public void finishTasks() {
		settle();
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
			if (pending.get() == 0) {
				shadowOf(Looper.getMainLooper()).idle();
				if (pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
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
		logIn(follow(LoginActivity.class), email, PASSWORD);
		return follow(MainActivity.class);
	}

	/** Types an email and a password into the login screen and taps its button. */
	protected void logIn(LoginActivity login, String email, String password) {
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_button).performClick();
		settle();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The text of a screen's TextView. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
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

	/** Waits until a list's filter has run on its worker thread for what was typed, then settles. */
	protected void settleFilter(Filter filter) throws InterruptedException {
		Handler worker = ReflectionHelpers.getField(filter, "mThreadHandler");
		CountDownLatch done = new CountDownLatch(1);
		if (worker != null && worker.post(done::countDown)) {
			done.await(10, TimeUnit.SECONDS);
		}
		settle();
	}

	/** Hands what a finished screen answered to the screen that started it for a result, as the framework does. */
	protected void returnResult(Activity caller, Activity finished) {
		assertTrue("the screen did not finish", finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		settle();
	}

	/** Row n of a list, counted after its headers, as its adapter makes it. */
	protected static View row(ListView list, int n) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + n, null, list);
	}

	/** Every text of a list's rows after its headers, one per line. */
	protected static String rowTexts(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount(); i++) {
			sb.append(texts(row(list, i)));
		}
		return sb.toString();
	}

	/** The first row of a list (counted after its headers) that shows text. */
	protected static int rowShowing(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount(); i++) {
			if (texts(row(list, i)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps row n of a list (counted after its headers) and settles. */
	protected void clickRow(ListView list, int n) {
		int position = list.getHeaderViewsCount() + n;
		list.performItemClick(row(list, n), position, list.getItemIdAtPosition(position));
		settle();
	}

	/** Long-presses row n of a list (counted after its headers) and picks the item of the menu that it shows. */
	protected void longPressRow(ListView list, int n, String item) {
		ShadowAlertDialog.reset();
		int position = list.getHeaderViewsCount() + n;
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, n), position, list.getItemIdAtPosition(position));
		settle();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (item.equals(menu.getItemAtPosition(i))) {
				chooseItem(i);
				return;
			}
		}
		throw new AssertionError("the menu has no " + item);
	}

	/** The main screen's child under tag. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T child(MainActivity main, String tag) {
		return (T) main.getLocalActivityManager().getActivity(tag);
	}

	/** The news feed's list. */
	protected static ListView feed(MainActivity main) {
		return (ListView) child(main, "NewsActivity").findViewById(R.id.news_lvhome);
	}

	/** Taps row position of the desktop's menu (0 news, 1 my home, 2 friends, ... 6 write a record)
	 * and answers the main screen's child tag that it shows. */
	protected <T extends Activity> T openDesktopRow(MainActivity main, int position, String tag) {
		clickRow((ListView) child(main, "KaixinDesktop").findViewById(R.id.kaixin_desktop_list_view), position);
		return child(main, tag);
	}

	/** Taps the news feed's first row that shows text and answers the main screen's child tag that it opens. */
	protected <T extends Activity> T openFeedRow(MainActivity main, String text, String tag) {
		clickRow(feed(main), rowShowing(feed(main), text));
		return child(main, tag);
	}

	/** The rids of the records that a records list shows; "" is its "more" row. */
	protected static List<String> rids(ListView list) {
		List<String> rids = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rids.add(((RecordInfo) list.getItemAtPosition(i)).getRecordFeedRid());
		}
		return rids;
	}

	/** Follows to the input screen that the app started, types text into it and taps its publish button. */
	protected InputActivity publishInInputScreen(String text) {
		InputActivity input = follow(InputActivity.class);
		type(input, R.id.input_activity_etcontent, text);
		input.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		settle();
		return input;
	}

	/** Creates and starts the notice service that the main screen started, as the system would. */
	protected RefreshNewMessageService runNoticeService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(RefreshNewMessageService.class.getName(), intent.getComponent().getClassName());
		RefreshNewMessageService service = Robolectric.buildService(RefreshNewMessageService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		settle();
		return service;
	}

	/** The oldest item by uid whose title starts with title, on the server. */
	protected State.Item item(String uid, String title) {
		for (State.Item it : server.state.items) {
			if (it.uid.equals(uid) && it.title.startsWith(title)) {
				return it;
			}
		}
		throw new AssertionError("no item " + title);
	}

	/** Posts n items of a kind by uid on the server, title1 (the oldest) to titlen, each with its title as its text. */
	protected List<State.Item> addItems(String type, String uid, int n, String title) {
		List<State.Item> items = new ArrayList<State.Item>();
		for (int i = 1; i <= n; i++) {
			items.add(server.state.addItem(type, uid, title + i, title + i));
		}
		return items;
	}

	/** Adds a comment, or a reply, of uid to a list of the server's, now. */
	protected State.Comment comment(List<State.Comment> into, String uid, String text) {
		State.Comment c = new State.Comment();
		c.cid = server.state.newId();
		c.uid = uid;
		c.content = text;
		c.ctime = server.state.now();
		into.add(c);
		return c;
	}

	/** Posts, by 李娜, a repost of a record with no picture and no count, then a repost of 张伟's first record
	 * (which has a picture) with a comment: a records list shows them as rows 1 and 0. */
	protected void addRepostsWithoutAndWithPicture() {
		State.Item plain = server.state.addItem("1018", "10004", "没有图的记录", "没有图的记录");
		server.state.addItem("1018", "10002", "转发没有图的", "转发没有图的").extra.put("source", plain.id);
		State.Item withPicture = server.state.addItem("1018", "10002", "转发有图的", "转发有图的");
		withPicture.extra.put("source", item("10001", "张伟的第一条记录").id);
		comment(withPicture.comments, "10003", "好看");
	}

	/** Row 1 of a records list, which shows no picture and no count, used again for row 0 shows both. */
	protected static void assertRowUsedAgainShowsPictureAndCounts(ListView list) {
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.picture1_layout).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.record_CommentLayOut).getVisibility());
		row = list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.picture1_layout).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.record_CommentLayOut).getVisibility());
	}

	/** Adds a message from one user to another to the server's, now. */
	protected State.Message message(String from, String to, String content) {
		State.Message m = new State.Message();
		m.mid = server.state.newId();
		m.from = from;
		m.to = to;
		m.content = content;
		m.ctime = server.state.now();
		server.state.messages.add(m);
		return m;
	}

	/** Picks item which of the list that the latest dialog shows, and settles. */
	protected void chooseItem(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		settle();
	}

	/** The message that the latest dialog shows. */
	protected static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps tab index of a screen's tab bar and settles. */
	protected void clickTab(Activity screen, int tabsId, int index) {
		((ViewGroup) screen.findViewById(tabsId)).getChildAt(index).performClick();
		settle();
	}
}
