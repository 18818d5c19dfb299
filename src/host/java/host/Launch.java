/*
 * Drives one run. launch() prepares the application and builds the entry point from system
 * properties, then alternates each tap with settle(), and finally show() prints and draws what
 * remains before the state is saved. controller tracks the activity in front; settle() swaps in an
 * activity the app started, and caller and callerIntent remember the activity that returnResult()
 * hands a result back to. tap() resolves a name against windows() from the top window down, then
 * falls back to the action bar's drop-down, a selection mode's menu and the options menu. find,
 * onScreen and print walk the view tree depth first, and idName turns resource ids into entry
 * names.
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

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
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import stubserver.StandInServer;

/**
 * The start command's Robolectric host, not part of the app: starts the stand-in web server, lets the real app come
 * up, starts one entry point as Android would, runs the loopers, then prints the texts on the screen and writes a
 * PNG of the window under target/. Run through surefire:
 *
 * <pre>
 * mvn -B -q test -Dtest=Launch [-Dstart=MainDrawer] [-Ddata=URI] [-Dextras=key=value;key:long=1] [-Dtap=Label;...]
 *     [-Dqualifiers=+h1600dp]
 * </pre>
 *
 * start is an activity (a class below com.garnolio.pndplus3, e.g. padex.PetsViewer), {@code service:CLASS} (with
 * -Daction=ACTION) or {@code broadcast:ACTION}. tap names, in turn, a view to click by its text, id name or tag,
 * an item of the action bar's drop-down or of a selection mode's menu by its title, an options menu item by its
 * title or id name ({@code menu} lists them, {@code menu:TITLE} picks one), {@code long:NAME} long-presses a view,
 * {@code type:NAME=TEXT} sets a text field's text ({@code type:=TEXT} the top window's first), {@code pull:NAME}
 * drags the named list down (pull to refresh), {@code js:NAME.method} or {@code js:NAME.method(1,text)} for a
 * page's call into a WebView's script interface, or {@code back}. Web pages report their load as finished, as on a
 * device. The app's data is kept in target/app-state between runs (delete it for a first run again).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	private static final String PKG = "com.garnolio.pndplus3";

	/**
	 * Folder for the screen PNGs; the host.target property overrides it.
	 */
	private final File target = new File(System.getProperty("host.target", "target"));
	/**
	 * Saved-state folder holding data (the app's data folder) and external (external storage);
	 * HostedApp restores data from it only when host.state is set.
	 */
	private final File state = new File(System.getProperty("host.state", "target/app-state"));
	/**
	 * The activity in front, or null when the start was a service or a broadcast.
	 */
	private ActivityController<? extends Activity> controller;
	/** The activity that started the current one, and the intent it used, so a result can go back to it. */
	private ActivityController<? extends Activity> caller;
	private Intent callerIntent;

	@Test
	public void launch() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Registered before any activity is built, so the first activity's WebViews also report
		// their loads.
		app.registerActivityLifecycleCallbacks(new PageLoads());
		if (System.getProperty("qualifiers") != null) {
			// Set before the activity is built, so its resources and layout use these qualifiers.
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		}
		// External storage is restored here; the app's data folder was already restored in
		// HostedApp.onCreate.
		Host.copy(new File(state, "external"), Environment.getExternalStorageDirectory());
		String start = System.getProperty("start", "MainDrawer");
		Intent intent = new Intent();
		String data = System.getProperty("data");
		if (data != null) {
			intent.setData(Uri.parse(data));
		}
		// For example, "id:long=5;name=x" puts a long 5 under id and the string "x" under name.
		putExtras(intent, System.getProperty("extras", ""));
		if (start.startsWith("service:")) {
			// "service:Sync" gives the class PKG + ".Sync", since substring(8) drops the prefix;
			// the action stays null when -Daction is not given.
			intent.setClassName(PKG, PKG + "." + start.substring(8)).setAction(System.getProperty("action"));
			Host.start(intent);
		} else if (start.startsWith("broadcast:")) {
			intent.setAction(start.substring(10));
			app.sendBroadcast(intent);
		} else {
			intent.setClassName(PKG, PKG + "." + start);
			// Only a plain start of MainDrawer looks like a launcher start; with data it stays an
			// explicit intent with no action.
			if (start.equals("MainDrawer") && data == null) {
				intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through creation to resumed and visible before the first
			// settle.
			controller = Robolectric.buildActivity(c, intent).setup();
		}
		settle();
		// Each non-empty part is tapped in order, then settled, and any finished activity's result
		// is returned before the next part; "a;;b" taps a, then b.
		for (String tap : System.getProperty("tap", "").split(";")) {
			if (tap.length() > 0) {
				System.out.println("> tap " + tap + (tap(tap) ? "" : "  (not found)"));
				settle();
				returnResult();
			}
		}
		show(app);
		// Saved after show, so the next run starts from where this one ended.
		Host.copy(new File(app.getApplicationInfo().dataDir), new File(state, "data"));
		Host.copy(Environment.getExternalStorageDirectory(), new File(state, "external"));
	}

	private void settle() {
		// Robolectric draws no frames; drawing some lets what animates in computeScroll (the drawer) reach its end.
		for (int frame = 0; frame < 2; frame++) {
			Host.settle(Long.getLong("settle", 5000));
			for (View w : windows()) {
				frame(w);
			}
		}
		Host.settle(Long.getLong("settle", 5000));
		// Every activity of the app that was started is set up, but only the last one becomes the
		// controller.
		ActivityController<? extends Activity> next = null;
		Intent started;
		while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("- the app starts an activity: " + started);
			// Takes one for-result record from the activity in front for each started intent; a
			// request code of 0 or more marks a start that expects a result.
			ShadowActivity.IntentForResult forResult = controller == null ? null : Shadows.shadowOf(controller.get()).getNextStartedActivityForResult();
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(PKG)) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
					caller = forResult != null && forResult.requestCode >= 0 ? controller : null;
					// Kept even when there is no caller; returnResult checks caller before using
					// it.
					callerIntent = started;
					next = Robolectric.buildActivity(c, started).setup();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// A finishing activity is taken down even if nothing replaces it; controller then stays on
		// it, and windows() leaves it out.
		if (controller != null && controller.get().isFinishing()) {
			System.out.println("- " + controller.get().getClass().getSimpleName() + " finished");
			if (!controller.get().isDestroyed()) {
				// As on a device, a finishing activity is paused, stopped and destroyed.
				controller.pause().stop().destroy();
				Host.settle(Long.getLong("settle", 5000));
			}
		}
		if (next != null) {
			controller = next;
			Host.settle(Long.getLong("settle", 5000));
		}
	}

	/** Makes the WebViews of each created activity report their page loads (start, title, finish) as a device does. */
	private static class PageLoads implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityPostCreated(Activity activity, Bundle state) {
			// Runs after onCreate has returned, so views set up in onCreate exist; a WebView added
			// later gets no callbacks from here.
			List<WebView> webs = new ArrayList<WebView>();
			collect(activity.getWindow().getDecorView(), webs);
			for (WebView web : webs) {
				// Runs the client callbacks for a successful load: page started, title received
				// and page finished.
				Shadows.shadowOf(web).performSuccessfulPageLoadClientCallbacks();
			}
		}

		private static void collect(View v, List<WebView> webs) {
			if (v instanceof WebView) {
				webs.add((WebView) v);
			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					collect(((ViewGroup) v).getChildAt(i), webs);
				}
			}
		}

		@Override public void onActivityCreated(Activity activity, Bundle state) { }
		@Override public void onActivityStarted(Activity activity) { }
		@Override public void onActivityResumed(Activity activity) { }
		@Override public void onActivityPaused(Activity activity) { }
		@Override public void onActivityStopped(Activity activity) { }
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
		@Override public void onActivityDestroyed(Activity activity) { }
	}

	/** As Android does, hands a finished activity's result to the activity that started it for one, which shows again. */
	private void returnResult() {
		// Nothing to do unless a result was asked for and the activity in front, which is the
		// finished one, is finishing.
		if (caller == null || controller == null || !controller.get().isFinishing()) {
			return;
		}
		// callerIntent is the intent the result was requested with, so the shadow can match the
		// request and deliver the result to onActivityResult.
		Shadows.shadowOf(caller.get()).receiveResult(callerIntent, Shadows.shadowOf(controller.get()).getResultCode(),
				Shadows.shadowOf(controller.get()).getResultIntent());
		System.out.println("- " + controller.get().getClass().getSimpleName() + " returns its result to " + caller.get().getClass().getSimpleName());
		controller = caller;
		caller = null;
		// Settles again, so the work the caller does with the result runs and may start further
		// activities.
		settle();
	}

	/**
	 * Parses "key[:type]=value" pairs separated by ";". A part without '=' is skipped, and an
	 * unknown or missing type gives a string. For example, "n:int=3;ok:boolean=yes" gives the int
	 * 3 and the boolean false, because parseBoolean is true only for "true" in any case.
	 */
	private static void putExtras(Intent intent, String extras) {
		for (String pair : extras.split(";")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = pair.substring(0, eq), value = pair.substring(eq + 1), type = "string";
			if (key.contains(":")) {
				// The type is everything after the first colon and the key is everything before
				// it: "a:b:c=1" gives key "a" and type "b:c", which is stored as a string.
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
		// The order matters: tap and type search from the end, so a dialog or popup is searched
		// before the activity under it.
		List<View> windows = new ArrayList<View>();
		Activity activity = controller != null ? controller.get() : null;
		if (activity != null && !activity.isFinishing()) {
			windows.add(activity.getWindow().getDecorView());
		}
		// A dialog is left out when its context unwraps to an activity other than the one in
		// front; a dialog whose context is no activity is kept.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Robolectric lists a dialog once for each show(); a device shows a dialog that is showing once.
			if (d.isShowing() && !windows.contains(d.getWindow().getDecorView())
					&& (activity == null || activityOf(d.getContext()) == null || activityOf(d.getContext()) == activity)) {
				windows.add(d.getWindow().getDecorView());
			}
		}
		// Then popups and overlay windows (PopupWindow, TYPE_SYSTEM_ALERT) added through the WindowManager.
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadows.shadowOf(wm)).getViews()) {
			Activity owner = activityOf(v.getContext());
			// Only window types from FIRST_SUB_WINDOW up count (popups, panels, system windows),
			// so application-level windows are not listed twice. The owner must be no activity at
			// all, or the activity in front while it is still running.
			if (v.getLayoutParams() instanceof WindowManager.LayoutParams
					&& ((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
					&& (owner == null || owner == activity && !owner.isFinishing())) {
				windows.add(v);
			}
		}
		return windows;
	}

	private static Activity activityOf(Context context) {
		// Unwraps context wrappers until an activity, or a context that wraps nothing, is reached;
		// a theme wrapper around the activity yields the activity.
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	private boolean tap(String name) throws Exception {
		if (name.equals("back") && controller != null) {
			// Calls onBackPressed directly; the following settle notices if the activity finished.
			controller.get().onBackPressed();
			return true;
		}
		if (name.equals("menu") && controller != null) {
			Menu menu = optionsMenu(controller.get());
			// Lists only the visible top-level titles, not submenu items.
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					System.out.println("  menu: " + menu.getItem(i).getTitle());
				}
			}
			return true;
		}
		if (name.startsWith("menu:") && controller != null) {
			return pickMenuItem(controller.get(), name.substring(5));
		}
		if (name.startsWith("type:")) {
			// "type:query=abc" types abc into the field named query; "type:=abc" gives an empty
			// name, and so the top window's first EditText.
			return type(name.substring(5, name.indexOf('=')), name.substring(name.indexOf('=') + 1));
		}
		List<View> windows = windows();
		// Top window first, so a dialog's button wins over a view with the same name under it.
		for (int i = windows.size() - 1; i >= 0; i--) {
			if (name.startsWith("js:")) {
				WebView web = find(windows.get(i), WebView.class, null);
				if (web != null) {
					// The split is on '.' or '(' into at most three parts. "api.run(1,x)" gives
					// api, run and "1,x)", whose trailing ")" is dropped, so the arguments are "1"
					// and "x". "api.f()" gives one empty argument, and "api.f" gives none.
					String[] call = name.substring(3).split("[.(]", 3);
					String[] args = call.length > 2 ? call[2].replaceAll("\\)$", "").split(",", -1) : new String[0];
					Object api = Shadows.shadowOf(web).getJavascriptInterface(call[0]);
					if (api != null) {
						for (Method m : api.getClass().getMethods()) {
							// The first public method with that name and argument count wins;
							// overloads with the same count are not told apart.
							if (m.getName().equals(call[1]) && m.getParameterTypes().length == args.length) {
								Object[] values = new Object[args.length];
								for (int a = 0; a < args.length; a++) {
									Class<?> t = m.getParameterTypes()[a];
									// int and boolean parameters are parsed from the text, and
									// every other parameter gets the raw string.
									values[a] = t == int.class ? Integer.valueOf(args[a]) : t == boolean.class ? Boolean.valueOf(args[a]) : args[a];
								}
								m.setAccessible(true);
								System.out.println("  = " + m.invoke(api, values));
								return true;
							}
						}
					}
				}
			} else {
				// pull looks for a view on screen by id name or tag only; the other taps use find,
				// which also matches a view's text.
				View v = name.startsWith("pull:") ? onScreen(windows.get(i), name.substring(5))
						: find(windows.get(i), View.class, name.startsWith("long:") ? name.substring(5) : name);
				if (v != null && name.startsWith("pull:")) {
					pull(v);
					return true;
				} else if (v != null && name.startsWith("long:")) {
					longPress(v);
					return true;
				} else if (v != null) {
					// Climbs from a label to its clickable container, stopping below an
					// AdapterView so that the list handles the click.
					while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
						v = (View) v.getParent();
					}
					// A list row is clicked through its list, so the item-click listener gets the
					// row's position and id.
					if (v.getParent() instanceof AdapterView) {
						AdapterView<?> list = (AdapterView<?>) v.getParent();
						int pos = list.getPositionForView(v);
						list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
						return true;
					}
					v.performClick();
					return true;
				}
			}
		}
		Activity activity = controller != null ? controller.get() : null;
		// Only when the activity's own window is the only one is the drop-down opened. The retry
		// then sees the drop-down's popup as a second window, so it cannot open it again.
		if (activity != null && windows.size() == 1 && openNavigation(activity, name)) {
			return tap(name);
		}
		Menu mode = actionModeMenu(activity);
		// With no activity, actionModeMenu gives null and this step is skipped.
		MenuItem item = mode == null ? null : menuItem(activity, mode, name);
		if (item != null) {
			mode.performIdentifierAction(item.getItemId(), 0);
			return true;
		}
		// The options menu comes last, and only when nothing covers the activity.
		return activity != null && windows.size() == 1 && pickMenuItem(activity, name);
	}

	/** The menu of the contextual action mode on the action bar (a list's selection mode), or null. */
	private static Menu actionModeMenu(Activity activity) {
		// Reads the action bar's private mActionMode field; the result is null with no action bar
		// or no running mode.
		ActionMode mode = activity == null || activity.getActionBar() == null ? null
				: ReflectionHelpers.<ActionMode>getField(activity.getActionBar(), "mActionMode");
		return mode == null ? null : mode.getMenu();
	}

	/** Types the text into the shown text field with the id name, text or tag (if none is named, the top window's first). */
	private boolean type(String name, String text) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			EditText field = find(windows.get(i), EditText.class, name.isEmpty() ? null : name);
			if (field != null) {
				field.requestFocus();
				field.setText(text);
				return true;
			}
		}
		return false;
	}

	/** Opens the action bar's list navigation (its drop-down) if it has an item of that title, so that a tap picks it. */
	private boolean openNavigation(Activity activity, String name) {
		View bar = find(activity.getWindow().getDecorView(), View.class, "action_bar");
		Spinner navigation = bar == null ? null : find(bar, Spinner.class, null);
		// The loop condition also covers a missing bar or spinner, which ends the search with
		// false.
		for (int i = 0; navigation != null && i < navigation.getCount(); i++) {
			if (name.equals(String.valueOf(navigation.getItemAtPosition(i)))) {
				navigation.performClick();
				// Settles so that the popup is added and shows in windows() before tap retries the
				// name.
				settle();
				return true;
			}
		}
		return false;
	}

	/** The options menu as the activity builds it when its overflow opens. */
	private static Menu optionsMenu(Activity activity) {
		// The PopupMenu only supplies an empty Menu to fill; the menu is built anew on each call,
		// so its items reflect the activity's current state.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks the options menu item (or submenu item) with the title or id name, as a tap on it in the action bar would. */
	private static boolean pickMenuItem(Activity activity, String name) {
		MenuItem pick = menuItem(activity, optionsMenu(activity), name);
		// false when no item matches or when the activity does not handle the one picked.
		return pick != null && activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, pick);
	}

	/** The shown item (or submenu item) of the menu with the title or id name, or null. */
	private static MenuItem menuItem(Activity activity, Menu menu, String name) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// j = -1 stands for the item itself, and 0 to n-1 for its submenu items; a hidden item
			// also hides its submenu from the search.
			for (int j = -1; item.isVisible() && j < (item.hasSubMenu() ? item.getSubMenu().size() : 0); j++) {
				MenuItem pick = j < 0 ? item : item.getSubMenu().getItem(j);
				// Only ids above 0xffff are matched by id name, since resource ids carry a package
				// part above that; an item given a small plain id in code matches by title only.
				if (name.equals(String.valueOf(pick.getTitle())) || (pick.getItemId() > 0xffff && name.equals(idName(activity, pick.getItemId())))) {
					return pick;
				}
			}
		}
		return null;
	}

	/** The first view with the id name or tag that shows on the screen, e.g. the list of the page in view. */
	private static View onScreen(View v, String name) {
		// A hidden view, or one with no visible rectangle, ends the search of its subtree; a list
		// on a page scrolled off screen is skipped.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (name.equals(idName(v)) || name.equals(String.valueOf(v.getTag()))) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = onScreen(((ViewGroup) v).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Drags the view down from near its top, as a finger pulling a list down would. */
	private static void pull(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// Starts 10 px below the top edge, at the horizontal centre. The step is 30 dp in pixels,
		// so the eight moves drag 240 dp, which is 720 px at density 3.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + 10, step = 30 * v.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		View root = v.getRootView();
		// Dispatched from the root, so parent views such as a pull-to-refresh layout can intercept
		// the moves.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + step * 8, 0));
	}

	/** Holds a finger on the view until it counts as a long press (a list row's long press starts its selection mode). */
	private static void longPress(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = v.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the main looper's clock past the tap and long-press timeouts, so the pending
		// long-press check fires before the finger lifts.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The first shown view of the class matching the name (its text, id name or tag), or any one if name is null. */
	private static <T extends View> T find(View v, Class<T> c, String name) {
		// A hidden view hides its whole subtree from the search.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A view matches by id name, tag or, for a TextView, its text. The walk is depth first, so
		// the first match in tree order wins.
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
		// Ids of 0 or below, View.NO_ID included, have no entry name.
		return v.getId() > 0 ? idName(v.getContext(), v.getId()) : null;
	}

	private static String idName(Context context, int id) {
		try {
			// An id with no resource behind it, such as one from View.generateViewId, makes the
			// lookup throw; that gives null.
			return context.getResources().getResourceEntryName(id);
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
			// Window 0 is written as screen.png and the next ones as screen-1.png, screen-2.png
			// and so on.
			File png = new File(target, n == 0 ? "screen.png" : "screen-" + n + ".png");
			draw(w, png);
			System.out.println("   (picture: " + png.getPath() + ")");
			n++;
		}
		for (android.widget.Toast t : Shadows.shadowOf(app).getShownToasts()) {
			// Robolectric keeps each toast's text only in its shadow; its getter reads the latest toast's.
			String text = ReflectionHelpers.getField(Shadows.shadowOf(t), "text");
			System.out.println("== toast: " + (text != null ? text : "(custom view)"));
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : Shadows.shadowOf(nm).getAllNotifications()) {
			System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ (notification.contentView != null ? " (custom view)" : ""));
		}
		// "nothing on screen" is printed only with no toast and no window; notifications do not
		// count.
		if (ShadowToast.getLatestToast() == null && windows.isEmpty()) {
			System.out.println("== nothing on screen");
		}
	}

	/**
	 * Flattens the tree with one fixed indent; line breaks in a text are printed as " / ".
	 */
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

	/** The window drawn as a frame, or null while it has no size. */
	private static Bitmap frame(View w) {
		// A window not yet laid out gives null; settle then skips it, and draw writes no file for
		// it.
		if (w.getWidth() <= 0 || w.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
		w.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void draw(View w, File png) throws IOException {
		Bitmap bitmap = frame(w);
		if (bitmap == null) {
			return;
		}
		// The folder is created when the first picture is written.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
