package com.dorbevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the device's Android system around the app, on Robolectric (the host here): it starts
 * the LAUNCHER activity, answers permission requests as the user would, starts the activities and
 * services the app asks for (Robolectric creates no service on bindService by itself; start ids rise
 * per service, and a service that stops itself is destroyed), runs the main looper and the clock,
 * and shows the screen as text and as a PNG.
 */
public class DeviceHost {

	private static final long TICK_MS = 47;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	private final Map<String, Service> services = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> serviceControllers = new HashMap<>();
	/** Per service: the last start id it was given; whether a client has bound it. */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	private final Set<String> boundServices = ConcurrentHashMap.newKeySet();
	private static final int NO_ID = Integer.MIN_VALUE;
	private final List<Intent> otherApps = new ArrayList<>();
	private final List<ServiceBinder> binders = new ArrayList<>();
	/** The stand-ins of other apps on the device, by package: they take the intents sent to them. */
	private final Map<String, Consumer<Intent>> installedApps = new HashMap<>();
	private final boolean allowPermissions;
	/** The phone paired with the car: its contacts and calls. */
	public final Phone phone;
	private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
	private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	/** allowPermissions: whether the user taps Allow (true) or Deny (false) on each permission request. */
	public DeviceHost(boolean allowPermissions) {
		this.allowPermissions = allowPermissions;
		this.phone = new Phone(app);
		// The device's shared storage is mounted, with the free space of the folder that holds it here.
		File storage = Environment.getExternalStorageDirectory();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(storage, (int) Math.min(Integer.MAX_VALUE, storage.getTotalSpace() / 4096),
				(int) Math.min(Integer.MAX_VALUE, storage.getFreeSpace() / 4096), (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / 4096));
		// the device's own id, as every device has one
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1f04c7e9b3d2865");
		// The device's shared storage, which the app names by its path (/sdcard/...).
		new File("/sdcard").mkdirs();
		// Installing a downloaded update is the system's part: the host prints the request.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("host: system asked to install the downloaded update (" + intent.getAction() + ")");
			}
		}, new IntentFilter("android.dorbevan.upgrade.mvsystemapp"), Context.RECEIVER_EXPORTED);
		// A spinner or gallery reports its selection in layout, with the selected view, as Android does.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// An explicit unbind does not call onServiceDisconnected on Android; only a service's death does (killService).
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		MediaStoreProvider.install();
		PackageManager pm = app.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
			for (ServiceInfo si : info.services) {
				ComponentName name = new ComponentName(si.packageName, si.name);
				// Per intent: setComponentNameAndServiceForBindService sets the one binder every bind gets.
				ServiceBinder binder = new ServiceBinder(name);
				binders.add(binder);
				shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
				for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(name)) {
					for (int i = 0; i < filter.countActions(); i++) {
						Intent bind = new Intent(filter.getAction(i)).setComponent(name);
						shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Before the launch: the device's debug option track_call_back is on and the recorded GPS track
	 * resource (e.g. track/changan-east.txt of stubs/resources) lies in carrobot/track/ of its storage.
	 */
	public void track(String resource) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "carrobot/track");
		dir.mkdirs();
		try (InputStream in = DeviceHost.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new FileNotFoundException(resource);
			}
			Files.copy(in, new File(dir, new File(resource).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("track_call_back", true).commit();
		System.out.println("track " + resource + " on the device's storage, track_call_back on");
	}

	/**
	 * Before anything of the app runs: its private storage (all of its data folder: preferences,
	 * databases, files, cache) is as an earlier start left it in dir (saveStorage), as a device keeps
	 * it when the app's process ends and starts again.
	 */
	public static void restoreStorage(File dir) throws IOException {
		copyStorage(dir, RuntimeEnvironment.getApplication().getDataDir());
	}

	/** The app's private storage, with the preferences it still writes in the background, replaces what dir held. */
	public static void saveStorage(File dir) throws IOException {
		android.app.QueuedWork.waitToFinish();
		if (dir.isDirectory()) {
			try (java.util.stream.Stream<java.nio.file.Path> old = Files.walk(dir.toPath())) {
				old.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		copyStorage(RuntimeEnvironment.getApplication().getDataDir(), dir);
	}

	private static void copyStorage(File from, File to) throws IOException {
		if (!from.isDirectory()) {
			return;
		}
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(from.toPath())) {
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
				java.nio.file.Path target = to.toPath().resolve(from.toPath().relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(target);
				} else {
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** The home key: the system's home screen comes to the front, the app's activity pauses and stops. */
	public void home() {
		activities.peek().pause().stop();
		settle();
	}

	/** The user returns to the app (its task from recents): the activity in front restarts and resumes. */
	public void returnToApp() {
		activities.peek().restart().resume();
		settle();
	}

	/** The battery's state changes: level in percent, charging or not (the system's sticky broadcast). */
	public void battery(int level, boolean charging) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
						: BatteryManager.BATTERY_STATUS_DISCHARGING));
		waitFor(500);
	}

	/** The services that run in the foreground now (their notification shown). */
	public List<String> foregroundServices() {
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, Service> e : services.entrySet()) {
			if (shadowOf(e.getValue()).getLastForegroundNotification() != null && !shadowOf(e.getValue()).isForegroundStopped()) {
				out.add(e.getKey());
			}
		}
		return out;
	}

	/** Starts the activity of the app's MAIN/LAUNCHER intent and runs until the screen settles. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent);
		settle();
		return foreground();
	}

	public Activity foreground() {
		return activities.isEmpty() ? null : activities.peek().get();
	}

	/**
	 * Lets the clock run for ms at real pace (the recorder and the engine's threads run in real time),
	 * doing the system's part at each step. The clock moves in 47 ms ticks and the due messages run
	 * at the end of each: a timer's message runs a little after its due time, as on a device.
	 */
	public void waitFor(long ms) {
		long end = SystemClock.uptimeMillis() + ms;
		while (SystemClock.uptimeMillis() < end) {
			long now = SystemClock.uptimeMillis();
			long step = (now / TICK_MS + 1) * TICK_MS - now;
			pause(step);
			ShadowSystemClock.advanceBy(Duration.ofMillis(step));
			settle();
			drawFrame();
		}
	}

	/** Draws what changed, as the device's display does each frame (a pager's scroll moves as it is drawn). */
	private void drawFrame() {
		for (View root : roots()) {
			if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
				if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
					frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				}
				root.draw(new Canvas(frame));
			}
		}
	}

	private Bitmap frame;

	/** Runs what is due on the main looper, then answers requests until nothing more happens. */
	public void settle() {
		for (int round = 0; round < 50; round++) {
			pause(5);
			shadowOf(Looper.getMainLooper()).idle();
			if (!answerPermissions() && !startActivities() && !stopServices() && !startServices() && !finishActivities() && !phone.takeKeys()) {
				return;
			}
		}
	}

	/**
	 * Clicks the view whose id name is given ("close" or "android:button1"), in a dialog or the activity;
	 * else the shown text that reads so (a list row is clicked as its list's item).
	 */
	public boolean tap(String idName) {
		String pkg = idName.startsWith("android:") ? "android" : app.getPackageName();
		int id = idName.matches("[\\w:]+") ? app.getResources().getIdentifier(idName.substring(idName.indexOf(':') + 1), "id", pkg) : 0;
		for (View root : roots()) {
			View v = id == 0 ? null : onScreen(root, id);
			if (v != null) {
				boolean clicked = v.performClick();
				settle();
				return clicked;
			}
		}
		for (View root : roots()) {
			View v = withText(root, idName);
			for (View c = v; c != null && c.getParent() instanceof View; c = (View) c.getParent()) {
				boolean clicked = false;
				if (c.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) c.getParent();
					int position = list.getPositionForView(c);
					clicked = list.performItemClick(c, position, list.getItemIdAtPosition(position));
				} else if (c.isClickable()) {
					clicked = c.performClick();
				}
				if (clicked || c.isClickable()) {
					settle();
					return clicked;
				}
			}
		}
		return false;
	}

	private static View withText(View v, String text) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = withText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Starts a declared activity of the app by its class name, as a launcher shortcut or a developer would. */
	public Activity open(String className) {
		start(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, className))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		settle();
		return foreground();
	}

	/** Types text into the field with that id name, as the user typing on the keyboard (the field's text is replaced). */
	public boolean type(String idName, String text) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		for (View root : roots()) {
			View v = id == 0 ? null : onScreen(root, id);
			if (v instanceof TextView) {
				v.requestFocus();
				((TextView) v).setText(text);
				settle();
				return true;
			}
		}
		return false;
	}

	/** The back key: closes the top dialog, else goes to the foreground activity. */
	public void back() {
		Dialog dialog = topDialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else if (foreground() != null) {
			Activity a = foreground();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/** The texts a user sees: every shown TextView's text and web view's URL and title, activity first, then dialogs, then floating windows. */
	public List<String> visibleTexts() {
		List<String> texts = new ArrayList<>();
		for (View root : roots()) {
			collectTexts(root, texts);
		}
		return texts;
	}

	/** Draws the foreground activity and its open dialogs into a PNG file. */
	public void screenshot(String file) throws IOException {
		List<View> roots = roots();
		if (roots.isEmpty()) {
			return;
		}
		View base = roots.get(0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : roots) {
			int save = canvas.save();
			canvas.translate((base.getWidth() - root.getWidth()) / 2f * (root == base ? 0 : 1),
					(base.getHeight() - root.getHeight()) / 2f * (root == base ? 0 : 1));
			root.draw(canvas);
			canvas.restoreToCount(save);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Closes the activities, top first, and the services, as when the app's task is removed. */
	public void close() {
		while (!activities.isEmpty()) {
			ActivityController<? extends Activity> activity = activities.pop();
			whileClosing(activity::pause);
			whileClosing(activity::stop);
			whileClosing(activity::destroy);
		}
		// MainActivity's onDestroy posts the kill that ends the process (System.exit, which would end
		// this JVM too): what is still queued on the main thread is dropped, so neither it nor what
		// was posted before it runs, whatever the clock does while the services close.
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		for (ServiceController<? extends Service> service : serviceControllers.values()) {
			whileClosing(service::destroy);
		}
		services.clear();
		serviceControllers.clear();
		boundServices.clear();
		lastStartIds.clear();
		// A client that binds again gets a new service, as on Android, not the destroyed one's binder.
		for (ServiceBinder binder : binders) {
			binder.forget();
		}
		// The app's process ends here as on the device (MainActivity's kill after onDestroy): what its
		// threads still posted to the main thread does not run.
		while (shadowApp.getNextStartedService() != null || shadowApp.getNextStartedActivity() != null) {
			// What the app asked for while closing is not started any more.
		}
	}

	/** The intents the app sent to other apps (settings pages and the like), oldest first. */
	public List<Intent> otherApps() {
		return otherApps;
	}

	/**
	 * A service that hands its own process a local Binder, which the caller casts to its class
	 * (as BluetoothLeService's LocalBinder), is created now and its own binder given to each bind.
	 */
	public void bindLocally(Class<? extends Service> cls) {
		ComponentName name = new ComponentName(app, cls);
		Intent intent = new Intent().setComponent(name);
		IBinder binder = service(cls.getName()).onBind(intent);
		boundServices.add(cls.getName());
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
	}

	/** The user switches the device's location (GPS) off or on in the system settings. */
	public void setLocationOn(boolean on) {
		shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
		settle();
	}

	/** The device is now at "latitude,longitude" (GCJ-02): the position the location and navigation stand-ins report. */
	public void setPosition(String latLon) {
		System.setProperty(com.amap.standin.Position.PROPERTY, latLon);
		settle();
	}

	/** The user installs another app (a package of that name) on the device; the intents for it are printed as before. */
	public void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** The screen goes off (the device locks), or on and the user unlocks it. */
	public void setScreenOn(boolean on) {
		if (on) {
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		} else {
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		}
		settle();
	}

	/** Another app on the device (a stand-in): the intents for its package go to it. */
	public void installApp(String packageName, Consumer<Intent> app) {
		installedApps.put(packageName, app);
	}

	/** A service the system binds itself (an accessibility service the user enabled): created on first use. */
	public Service systemService(String className) {
		Service s = service(className);
		boundServices.add(className);
		return s;
	}

	/**
	 * The service's process ends, as when the device kills it (name: its class or the class's simple
	 * name): the service is gone without onDestroy, the next bind creates it again, and each
	 * connection bound to it gets onServiceDisconnected. False when no such service runs.
	 */
	public boolean killService(String name) {
		String cls = null;
		for (String c : services.keySet()) {
			if (c.equals(name) || c.endsWith("." + name)) {
				cls = c;
			}
		}
		if (cls == null) {
			return false;
		}
		services.remove(cls);
		serviceControllers.remove(cls);
		boundServices.remove(cls);
		lastStartIds.remove(cls);
		for (ServiceBinder binder : binders) {
			if (binder.name.getClassName().equals(cls)) {
				binder.forget();
			}
		}
		// Robolectric keeps the component each connection was bound to, not in its public API.
		Map<ServiceConnection, Object> bound = ReflectionHelpers.getField(
				Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
		for (ServiceConnection connection : new ArrayList<>(shadowApp.getBoundServiceConnections())) {
			ComponentName component = bound.containsKey(connection) ? ReflectionHelpers.getField(bound.get(connection), "componentNameForBindService") : null;
			if (component != null && component.getClassName().equals(cls)) {
				connection.onServiceDisconnected(component);
			}
		}
		settle();
		return true;
	}

	/** The services the host has created so far, by class name. */
	public Map<String, Service> services() {
		return services;
	}

	/**
	 * The network goes (off) or comes back (on): the mobile connection's state, the backend's
	 * server (no request reaches it while off) and the connectivity broadcast the app listens to.
	 */
	public void network(boolean on) throws IOException {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// no active network clears Robolectric's table of networks: it is set first
		shadowOf(cm).setActiveNetworkInfo(on ? mobile : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		if (on) {
			Backend.start();
		} else {
			Backend.stop();
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	/** Wi-Fi connects and becomes the active network (the mobile connection stays up behind it). */
	public void wifi() throws IOException {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		Backend.start();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		if (foreground() != null) {
			roots.add(foreground().getWindow().getDecorView());
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				roots.add(d.getWindow().getDecorView());
			}
		}
		// the app's floating windows (overlays over the screen), in the order added
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v.getLayoutParams() instanceof WindowManager.LayoutParams
					&& ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
				roots.add(v);
			}
		}
		return roots;
	}

	private Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The first view with the id that is shown within the screen (a pager's side pages are not). */
	private static View onScreen(View v, int id) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = onScreen(g.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collectTexts(View v, List<String> texts) {
		// Robolectric's WebView measures nothing: a shown one counts as on screen.
		if (!v.isShown() || !(v instanceof WebView) && !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (v instanceof WebView && ((WebView) v).getUrl() != null) {
			texts.add(((WebView) v).getUrl());
			if (((WebView) v).getTitle() != null) {
				texts.add(((WebView) v).getTitle());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), texts);
			}
		}
	}

	private void start(Intent intent) {
		if (bringSingleTaskToFront(intent)) {
			return;
		}
		ActivityController<? extends Activity> controller;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!activities.isEmpty()) {
				activities.peek().pause().stop();
			}
			controller = Robolectric.buildActivity(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		activities.push(controller);
		controller.setup();
	}

	/** A singleTask activity that runs already comes to the front with the intent, above it closed. */
	private boolean bringSingleTaskToFront(Intent intent) {
		try {
			ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				while (activities.peek() != c) {
					activities.pop().pause().stop().destroy();
				}
				c.newIntent(intent);
				c.restart().resume();
				return true;
			}
		}
		return false;
	}

	private boolean startActivities() {
		Intent next = shadowApp.getNextStartedActivity();
		if (next == null) {
			return false;
		}
		if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
			start(next);
		} else if (Intent.ACTION_CALL.equals(next.getAction())) {
			phone.dial(next.getData().getSchemeSpecificPart());
		} else if (next.getComponent() != null && installedApps.containsKey(next.getComponent().getPackageName())) {
			installedApps.get(next.getComponent().getPackageName()).accept(next);
		} else {
			otherApps.add(next);
			System.out.println("host: intent for another app: " + next);
		}
		return true;
	}

	private boolean finishActivities() {
		boolean changed = false;
		while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
			activities.pop().pause().stop().destroy();
			if (!activities.isEmpty()) {
				activities.peek().restart().resume();
			}
			changed = true;
		}
		return changed;
	}

	private boolean startServices() {
		Intent next = shadowApp.getNextStartedService();
		if (next == null) {
			return false;
		}
		ComponentName name = next.getComponent();
		if (name == null) {
			ServiceInfo si = app.getPackageManager().resolveService(next, 0) == null ? null
					: app.getPackageManager().resolveService(next, 0).serviceInfo;
			name = si == null ? null : new ComponentName(si.packageName, si.name);
		}
		if (name != null) {
			String className = name.getClassName();
			stopServices();
			Service service = service(className);
			int startId = lastStartIds.merge(className, 1, Integer::sum);
			service.onStartCommand(next, 0, startId);
		}
		return true;
	}

	/**
	 * As Android does: a service that stopped itself (stopSelf(), or stopSelf(id)/stopSelfResult(id)
	 * with the last start id it was given) is destroyed unless a client has bound it; the next start
	 * creates it again, its start ids from 1. Robolectric's ShadowService records the calls; it sets
	 * its flag before the id, so a flag without an id is read again a moment later.
	 */
	private synchronized boolean stopServices() {
		boolean stopped = false;
		for (String className : new ArrayList<>(services.keySet())) {
			Object shadow = shadowOf(services.get(className));
			if (!ReflectionHelpers.<Boolean>getField(shadow, "selfStopped")) {
				continue;
			}
			pause(2);
			int id = ReflectionHelpers.<Integer>getField(shadow, "stopSelfId");
			int resultId = ReflectionHelpers.<Integer>getField(shadow, "stopSelfResultId");
			clearStopSelf(shadow);
			int last = lastStartIds.getOrDefault(className, 0);
			if ((id == NO_ID && resultId == NO_ID) || id == last || resultId == last || id == -1 || resultId == -1) {
				if (!boundServices.contains(className)) {
					destroy(className);
					stopped = true;
				}
			}
		}
		return stopped;
	}

	private static void clearStopSelf(Object shadow) {
		ReflectionHelpers.setField(shadow, "selfStopped", false);
		ReflectionHelpers.setField(shadow, "stopSelfId", NO_ID);
		ReflectionHelpers.setField(shadow, "stopSelfResultId", NO_ID);
	}

	private synchronized void destroy(String className) {
		services.remove(className);
		lastStartIds.remove(className);
		serviceControllers.remove(className).destroy();
		System.out.println("host: destroyed service " + className + " (stopped itself)");
	}

	/** The system's permission screen: the user taps Allow (or Deny) for the whole request. */
	private boolean answerPermissions() {
		Intent request = shadowApp.peekNextStartedActivity();
		Activity a = foreground();
		if (a == null || request == null || !REQUEST_PERMISSIONS.equals(request.getAction())) {
			return false;
		}
		shadowApp.getNextStartedActivity();
		String[] names = request.getStringArrayExtra(EXTRA_NAMES);
		int[] results = new int[names.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (allowPermissions) {
			shadowApp.grantPermissions(names);
		}
		Intent answer = new Intent().putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results);
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, answer);
		return true;
	}

	private synchronized Service service(String className) {
		Service s = services.get(className);
		if (s == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
				ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
				serviceControllers.put(className, controller);
				s = controller.get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			clearStopSelf(shadowOf(s));
			services.put(className, s);
			System.out.println("host: created service " + className);
		}
		return s;
	}

	/**
	 * One step of closing the app. A post to a handler whose thread has died only fails on Android
	 * (the message is dropped with a warning); Robolectric throws instead, so that is reported and
	 * closing goes on.
	 */
	private static void whileClosing(Runnable step) {
		try {
			step.run();
		} catch (IllegalStateException e) {
			if (e.getMessage() == null || !e.getMessage().startsWith("Looper thread has died")) throw e;
			StackTraceElement poster = null;
			for (StackTraceElement frame : e.getStackTrace()) {
				if (poster == null && !frame.getClassName().startsWith("android.") && !frame.getClassName().startsWith("org.robolectric.")) {
					poster = frame;
				}
			}
			System.out.println("host: while closing, the app posted to a dead thread (dropped, as on Android): " + poster);
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The binder a bindService hands out: the service is created, and bound, on first use. */
	private class ServiceBinder extends Binder {
		private final ComponentName name;
		private IBinder real;

		ServiceBinder(ComponentName name) {
			this.name = name;
		}

		private synchronized IBinder real() {
			if (real == null) {
				real = service(name.getClassName()).onBind(new Intent().setComponent(name));
				boundServices.add(name.getClassName());
			}
			return real;
		}

		synchronized void forget() {
			real = null;
		}

		@Override
		public IInterface queryLocalInterface(String descriptor) {
			return real() == null ? null : real().queryLocalInterface(descriptor);
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return real() != null && real().transact(code, data, reply, flags);
		}
	}
}
