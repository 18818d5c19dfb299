/*
 * Application subclass that restores saved app data before the app's own onCreate runs, and warms
 * the native graphics cache on the main thread. It also makes bindService to the app's own
 * services return a real binder, taken from Host's shared instances. The order in onCreate
 * matters: the data is copied first, so the app opens the restored files.
 */
package host;

import java.io.File;
import java.nio.ByteBuffer;

import org.robolectric.Shadows;

import android.content.Intent;
import android.graphics.Bitmap;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garnolio.pndplus3.PuzzleAlarmDBApp;

/**
 * Robolectric host, not part of the app: the real PuzzleAlarmDBApp, with the two things a device gives it that
 * Robolectric alone does not. Binding one of the app's services creates that service and hands its binder to the
 * connection (Robolectric would hand back none), and, for the start command only, the app's data is kept between
 * runs in the folder named by the system property {@code host.state}, as a device keeps it.
 * <p>
 * Robolectric's native graphics fill their JNI class cache on first use through one shared env pointer, so a
 * first use from two threads at once (thumbnails decoded on the main thread while Volley decodes on its own)
 * aborts the JVM with "Class not found". One pixel copied here on the main thread fills it first.
 */
public class HostedApp extends PuzzleAlarmDBApp {

	@Override
	public void onCreate() {
		String state = System.getProperty("host.state");
		if (state != null) {
			// Runs before super.onCreate, so the app's databases and preferences are read from the
			// restored files; only the data folder is restored here, and only when host.state is
			// set.
			Host.copy(new File(state, "data"), new File(getApplicationInfo().dataDir));
		}
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		super.onCreate();
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		// Only intents naming a component in this package are served here; others get
		// Robolectric's default handling.
		if (service.getComponent() != null && getPackageName().equals(service.getComponent().getPackageName())) {
			IBinder binder = Host.service(service).onBind(service);
			// Registers the binder with the shadow so the following super.bindService hands it to
			// conn; the service is the same instance that Host.start delivers to.
			Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), binder);
		}
		return super.bindService(service, conn, flags);
	}
}
