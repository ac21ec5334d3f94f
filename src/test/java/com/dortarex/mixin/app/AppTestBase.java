package com.dortarex.mixin.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.user.Register_;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import org.junit.After;
import org.androidannotations.api.BackgroundExecutor;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Callable;

import stub.backend.StubHosts;
import stub.backend.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in: one server for the whole run
 * (each test uses accounts of its own), the app pointed at it through its own settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;
	protected AppContext ac;

	@Before
	public void pointAppAtServer() throws Exception {
		synchronized (AppTestBase.class) {
			if (server == null) {
				server = new StubServer().start();
			}
		}
		ac = (AppContext) RuntimeEnvironment.getApplication();
		StubHosts.point(ac, server);
		installHomeScreen();
		restoreSettings();
	}

	/** The app's singletons that keep the Application or its data; a phone makes them anew each process. */
	private static final String[] SINGLETONS = { "app.AppManager", "app.db.DBHelper",
			"app.service.BusinessService", "app.service.MessageService", "app.service.PersonalService",
			"app.service.SafeService", "app.net.BusinessClient", "app.net.MessageClient",
			"app.net.PersonClient", "app.util.DecryptManager", "app.util.FileDecryptManager",
			"app.util.SendMessageManager", "app.util.SendGroupMessageManager", "app.util.UpdateManager",
			"friend.utils.DownLoadFileManager", "friend.utils.FriendGroupUtils",
			"friend.utils.CleanFriendCircleChat", "friend.utils.SafeForwardManager",
			"friend.utils.SafeForwardGroupManager", "clound.db.CloudToSafe", "clound.Util.ToastShow",
			"app.util.FacesDataPageUtil" };

	/**
	 * Robolectric gives each test a new Application in the same class loader, so singletons made
	 * in a test would still hold its Application and user in the next: they are dropped after each
	 * test, and the next one starts as a new process of the app does, without them.
	 */
	@After
	public void endTheProcess() throws Exception {
		settle();
		dropSingletons();
		restoreSettings();
	}

	/**
	 * Waits, up to a while, until the app's background pools (ThreadPoolManager's and
	 * AndroidAnnotations' @Background executor) have nothing running and the main looper is idle,
	 * so what a step started has come back before the test goes on or ends.
	 */
	protected static void settle() throws Exception {
		List<ThreadPoolExecutor> pools = new ArrayList<ThreadPoolExecutor>();
		for (Field field : ThreadPoolManager.class.getDeclaredFields()) {
			field.setAccessible(true);
			if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof ThreadPoolExecutor) {
				pools.add((ThreadPoolExecutor) field.get(null));
			}
		}
		pools.add((ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR);
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 2 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			for (ThreadPoolExecutor pool : pools) {
				busy |= pool.getActiveCount() > 0;
			}
			for (Future<?> task : new ArrayList<Future<?>>(ThreadPoolManager.threadPoolQueue.values())) {
				busy |= !task.isDone();
			}
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(20);
		}
	}

	/** Classes whose static settings a test may change: a new process starts from their first values. */
	private static final Class<?>[] SETTINGS = { UIConfig.class, UIHelper.class };
	private static Map<Field, Object> firstSettings;

	private static void restoreSettings() throws Exception {
		if (firstSettings == null) {
			firstSettings = new HashMap<Field, Object>();
			for (Class<?> type : SETTINGS) {
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);
						firstSettings.put(field, field.get(null));
					}
				}
			}
		}
		for (Map.Entry<Field, Object> setting : firstSettings.entrySet()) {
			setting.getKey().set(null, setting.getValue());
		}
	}

	private static void dropSingletons() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> type = Class.forName("com.dortarex.mixin." + name);
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
						&& (field.getType() == type || field.getType() == AppContext.class)) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/** A phone has its storage mounted, with room on it (the host has none unless told). */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}

	/** The screen the user looks at, as the phone's task list tells it (the host lists no task). */
	protected void onTop(Class<?> screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(ac, screen);
		shadowOf((ActivityManager) ac.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** A phone has a home screen (UIHelper.setHomePackage looks it up); the host here has none. */
	static void installHomeScreen() {
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName launcher = new ComponentName("com.example.home", "com.example.home.Home");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(launcher);
		pm.addIntentFilterForActivity(launcher, home);
	}

	/** Runs the main looper for the given time of the app's clock. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, letting background work finish. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
			idle(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Creates, starts and resumes the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(100);
		return activity;
	}

	protected static <T extends Activity> T open(Class<T> type) throws ClassNotFoundException {
		return open(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Opens the next screen that the activity started, which must be of the given class. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		if (!expected.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
		}
		return open(intent);
	}

	/**
	 * Registers an account through the Register screen, as a user would; the app is then logged in
	 * with it and has started the main screen, which is returned.
	 */
	protected MainFragment_ signUp(String account, String password) throws Exception {
		final Register_ register = open(Register_.class);
		type(register, R.id.et_register_account, account);
		type(register, R.id.et_register_password, password);
		type(register, R.id.et_register_password_again, password);
		tap(register, R.id.bt_register_confirm);
		waitFor("the main screen after registering", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(register).peekNextStartedActivity() != null;
			}
		});
		return next(register, MainFragment_.class);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view to tap", view);
		view.performClick();
		idle(100);
	}
}
