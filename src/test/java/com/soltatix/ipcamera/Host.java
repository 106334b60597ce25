package com.soltatix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.soltatix.ipcamera.tab.BaseGroupActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CameraStandIn;

// The host's part: fills Robolectric's ActivityGroup gaps and starts the app as a device would.
public class Host {

	/**
	 * Call once per test, before any activity is built. The lifecycle callback registered here
	 * only sees activities created after it.
	 */
	public static void fillGaps() throws Exception {
		// Every method of the flags proxy answers false, so each sdk sandbox feature flag reads as
		// off.
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		setField(flags, null, "FEATURE_FLAGS", Proxy.newProxyInstance(featureFlags.getClassLoader(),
				new Class<?>[] { featureFlags }, (proxy, method, args) -> false));
		Application application = RuntimeEnvironment.getApplication();
		// The current ActivityThread gets the application's base context as its system context.
		setField(ActivityThread.class, ActivityThread.currentActivityThread(), "mSystemContext",
				((ContextWrapper) application).getBaseContext());
		application.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Application.class.getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
				(proxy, method, args) -> {
					// Only the pre-create call does anything. It copies the framework's mParent
					// into the shadow, so a tab's child activity reports its group from getParent.
					if (method.getName().equals("onActivityPreCreated")) {
						Field parent = Activity.class.getDeclaredField("mParent");
						parent.setAccessible(true);
						// Top-level activities have no parent and are left as they are.
						if (parent.get(args[0]) != null)
							shadowOf((Activity) args[0]).setParent((Activity) parent.get(args[0]));
					}
					// Every callback method returns void, so null is the only answer needed.
					return null;
				}));
	}

	/**
	 * Only fields declared by the target's own class are found, not inherited ones. A missing name
	 * throws NoSuchFieldException.
	 */
	public static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/**
	 * Pass a null target for a static field.
	 */
	static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static MainActivity startMain() throws Exception {
		// The gaps are filled before MainActivity is built, so the callback already sees
		// MainActivity and everything it starts.
		fillGaps();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	// Launches a tab's content as TabHost does on a device, and returns its group
	public static BaseGroupActivity tab(MainActivity main, int labelId) {
		String tag = main.getString(labelId);
		TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.tabcontent);
		// Only one tab's content is kept, as TabHost shows one at a time.
		content.removeAllViews();
		content.addView(main.getLocalActivityManager().startActivity(tag, intent).getDecorView());
		idle();
		return (BaseGroupActivity) main.getLocalActivityManager().getActivity(tag);
	}

	// A camera map as the camera lists build it, for the camera stand-in on 127.0.0.1
	public static HashMap<String, Object> cameraMap(CameraStandIn camera, String pwd) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", "1");
		map.put("name", camera.alias);
		map.put("domain", "127.0.0.1");
		map.put("port", "" + camera.port());
		map.put("user", camera.user);
		map.put("pwd", pwd);
		map.put("stream", "3");
		map.put("alarm", "1");
		return map;
	}

	// Opens the player as the camera lists do, and builds the activity the context started
	public static VideoPlayerActivity openPlayer(Map<String, Object> cameraMap) {
		VideoPlayerActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), cameraMap);
		return startedActivity(VideoPlayerActivity.class);
	}

	// Waits until the player's title says it plays the camera
	public static boolean plays(VideoPlayerActivity player, String name) throws InterruptedException {
		TextView title = (TextView) player.findViewById(R.id.ptz_info_textview);
		return waitFor(10000, () -> ("Playing: " + name).equals(title.getText().toString()));
	}

	// Closes the player as back does: finished, then destroyed
	public static void close(VideoPlayerActivity player) {
		player.finish();
		ActivityThread.currentActivityThread().getInstrumentation().callActivityOnDestroy(player);
	}

	public static <T extends Activity> T startedActivity(Class<T> type) {
		// This takes the next started intent, and so removes it. With none left, the call on
		// intent throws NullPointerException.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T current(BaseGroupActivity group) {
		return (T) group.getLocalActivityManager().getCurrentActivity();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Idles the main looper until the condition holds, for at most the given time
	public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time. Each pass idles the looper, then sleeps 20 ms so
		// background threads can progress.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		// One last check runs after the deadline, so a condition that came true during the final
		// sleep still counts. With millis 0 this is the only check.
		idle();
		return condition.getAsBoolean();
	}
}
