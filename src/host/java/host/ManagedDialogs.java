/*
 * Robolectric shadow for Activity whose overrides forward managed-dialog and focus calls to the
 * framework's own Activity code through a reflector. Each call runs the real method body on
 * realActivity, so Android's own dialog bookkeeping decides what is created, shown, dismissed or
 * removed.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Robolectric host, not part of the app: Robolectric's own Activity shadow builds a managed dialog with
 * onCreateDialog(int) only, so an activity that overrides onCreateDialog(int, Bundle) shows nothing. This lets
 * Android's own showDialog, dismissDialog and removeDialog run instead. Likewise getCurrentFocus, which Robolectric's
 * shadow answers with null, asks the window as Android does.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);

		@Direct
		View getCurrentFocus();
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		// The real showDialog(int) shows the dialog with no arguments, so onCreateDialog(int,
		// Bundle) is the one that gets to build it.
		reflector(ActivityDialogs.class, realActivity).showDialog(id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).removeDialog(id);
	}

	@Implementation
	@Override
	protected View getCurrentFocus() {
		// Asks the activity's window for its focused view, so the answer can still be null when
		// nothing has focus.
		return reflector(ActivityDialogs.class, realActivity).getCurrentFocus();
	}
}
