package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import stubserver.StandInServer;

/**
 * The start command's Robolectric host, not part of the app: starts the stand-in web server, lets the real app come
 * up, starts one entry point as Android would, runs the loopers, then prints the texts on the screen and writes a
 * PNG of the window under target/. Run through surefire:
 *
 * <pre>
 * mvn -B -q test -Dtest=Launch [-Dstart=MainDrawer] [-Ddata=URI] [-Dextras=key=value;key:long=1] [-Dtap=Label;...]
 * </pre>
 *
 * start is an activity (a class below com.garnolio.pndplus3, e.g. padex.PetsViewer), {@code service:CLASS} (with
 * -Daction=ACTION) or {@code broadcast:ACTION}. tap names, in turn, a view to click by its text, id name or tag,
 * or {@code js:NAME.method} for a page's call into a WebView's script interface. The app's data is kept in
 * target/app-state between runs (delete it for a first run again).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	private static final String PKG = "com.garnolio.pndplus3";

	private final File target = new File(System.getProperty("host.target", "target"));
	private final File state = new File(System.getProperty("host.state", "target/app-state"));
	private ActivityController<? extends Activity> controller;
	/** The activity that started the current one, and the intent it used, so a result can go back to it. */
	private ActivityController<? extends Activity> caller;
	private Intent callerIntent;

	@Test
	public void launch() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Host.copy(new File(state, "external"), Environment.getExternalStorageDirectory());
		String start = System.getProperty("start", "MainDrawer");
		Intent intent = new Intent();
		String data = System.getProperty("data");
		if (data != null) {
			intent.setData(Uri.parse(data));
		}
		putExtras(intent, System.getProperty("extras", ""));
		if (start.startsWith("service:")) {
			intent.setClassName(PKG, PKG + "." + start.substring(8)).setAction(System.getProperty("action"));
			Host.start(intent);
		} else if (start.startsWith("broadcast:")) {
			intent.setAction(start.substring(10));
			app.sendBroadcast(intent);
		} else {
			intent.setClassName(PKG, PKG + "." + start);
			if (start.equals("MainDrawer") && data == null) {
				intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			controller = Robolectric.buildActivity(c, intent).setup();
		}
		settle();
		for (String tap : System.getProperty("tap", "").split(";")) {
			if (tap.length() > 0) {
				System.out.println("> tap " + tap + (tap(tap) ? "" : "  (not found)"));
				settle();
				returnResult();
			}
		}
		show(app);
		Host.copy(new File(app.getApplicationInfo().dataDir), new File(state, "data"));
		Host.copy(Environment.getExternalStorageDirectory(), new File(state, "external"));
	}

	private void settle() {
		Host.settle(Long.getLong("settle", 5000));
		ActivityController<? extends Activity> next = null;
		Intent started;
		while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("- the app starts an activity: " + started);
			ShadowActivity.IntentForResult forResult = controller == null ? null : Shadows.shadowOf(controller.get()).getNextStartedActivityForResult();
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(PKG)) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
					caller = forResult != null && forResult.requestCode >= 0 ? controller : null;
					callerIntent = started;
					next = Robolectric.buildActivity(c, started).setup();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		}
		if (controller != null && controller.get().isFinishing()) {
			System.out.println("- " + controller.get().getClass().getSimpleName() + " finished");
		}
		if (next != null) {
			controller = next;
			Host.settle(Long.getLong("settle", 5000));
		}
	}

	/** As Android does, hands a finished activity's result to the activity that started it for one, which shows again. */
	private void returnResult() {
		if (caller == null || controller == null || !controller.get().isFinishing()) {
			return;
		}
		Shadows.shadowOf(caller.get()).receiveResult(callerIntent, Shadows.shadowOf(controller.get()).getResultCode(),
				Shadows.shadowOf(controller.get()).getResultIntent());
		System.out.println("- " + controller.get().getClass().getSimpleName() + " returns its result to " + caller.get().getClass().getSimpleName());
		controller = caller;
		caller = null;
		settle();
	}

	private static void putExtras(Intent intent, String extras) {
		for (String pair : extras.split(";")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = pair.substring(0, eq), value = pair.substring(eq + 1), type = "string";
			if (key.contains(":")) {
				type = key.substring(key.indexOf(':') + 1);
				key = key.substring(0, key.indexOf(':'));
			}
			if (type.equals("long")) {
				intent.putExtra(key, Long.parseLong(value));
			} else if (type.equals("int")) {
				intent.putExtra(key, Integer.parseInt(value));
			} else if (type.equals("boolean")) {
				intent.putExtra(key, Boolean.parseBoolean(value));
			} else {
				intent.putExtra(key, value);
			}
		}
	}

	/** The windows on screen, the top one last: the activity's, then a showing dialog's. */
	private List<View> windows() {
		List<View> windows = new ArrayList<View>();
		Activity activity = controller != null ? controller.get() : null;
		if (activity != null && !activity.isFinishing()) {
			windows.add(activity.getWindow().getDecorView());
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && (activity == null || activityOf(d.getContext()) == null || activityOf(d.getContext()) == activity)) {
				windows.add(d.getWindow().getDecorView());
			}
		}
		return windows;
	}

	private static Activity activityOf(Context context) {
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	private boolean tap(String name) throws Exception {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			if (name.startsWith("js:")) {
				WebView web = find(windows.get(i), WebView.class, null);
				if (web != null) {
					String[] call = name.substring(3).split("\\.");
					Object api = Shadows.shadowOf(web).getJavascriptInterface(call[0]);
					if (api != null) {
						Method m = api.getClass().getMethod(call[1]);
						m.setAccessible(true);
						m.invoke(api);
						return true;
					}
				}
			} else {
				View v = find(windows.get(i), View.class, name);
				if (v != null) {
					if (v.getParent() instanceof AdapterView) {
						AdapterView<?> list = (AdapterView<?>) v.getParent();
						int pos = list.getPositionForView(v);
						list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
						return true;
					}
					while (!v.isClickable() && v.getParent() instanceof View) {
						v = (View) v.getParent();
					}
					v.performClick();
					return true;
				}
			}
		}
		return false;
	}

	/** The first shown view of the class matching the name (its text, id name or tag), or any one if name is null. */
	private static <T extends View> T find(View v, Class<T> c, String name) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (c.isInstance(v) && (name == null || name.equals(idName(v)) || name.equals(String.valueOf(v.getTag()))
				|| (v instanceof TextView && name.equals(((TextView) v).getText().toString())))) {
			return c.cast(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = find(g.getChildAt(i), c, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String idName(View v) {
		try {
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void show(Application app) throws IOException {
		List<View> windows = windows();
		Activity activity = controller != null ? controller.get() : null;
		if (activity != null) {
			System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
					+ ": " + activity.getTitle());
		}
		int n = 0;
		for (View w : windows) {
			System.out.println("== window " + n);
			print(w, "  ");
			File png = new File(target, n == 0 ? "screen.png" : "screen-" + n + ".png");
			draw(w, png);
			System.out.println("   (picture: " + png.getPath() + ")");
			n++;
		}
		for (android.widget.Toast t : Shadows.shadowOf(app).getShownToasts()) {
			System.out.println("== toast: " + Shadows.shadowOf(t).getTextOfLatestToast());
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : Shadows.shadowOf(nm).getAllNotifications()) {
			System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ (notification.contentView != null ? " (custom view)" : ""));
		}
		if (ShadowToast.getLatestToast() == null && windows.isEmpty()) {
			System.out.println("== nothing on screen");
		}
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(v);
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text.length() > 0) {
				System.out.println(indent + text.toString().replace("\n", " / ") + (id != null ? "  [" + id + "]" : ""));
			}
		} else if (v instanceof WebView) {
			System.out.println(indent + "(web page " + Shadows.shadowOf((WebView) v).getLastLoadedUrl() + ")");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent);
			}
		}
	}

	private static void draw(View w, File png) throws IOException {
		if (w.getWidth() <= 0 || w.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
		w.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
