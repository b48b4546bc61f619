package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cysavio.primum.PrimumNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the device's launcher, run by the README's start command: it resolves the launcher
 * activity from the manifest, creates and resumes it, calls init with the external files dir as
 * the native half does first, and prints the activity, that dir and the files init left there.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcherClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// A device launcher asks the system to start the activity; here Robolectric builds the
		// resolved class, and setup runs create through resume synchronously on this thread.
		PrimumNativeActivity activity = (PrimumNativeActivity) Robolectric.buildActivity(launcherClass, launch).setup().get();
		String dataPath = activity.getExternalFilesDir();
		activity.init(dataPath);
		System.out.println("Started " + activity.getComponentName().flattenToShortString()
				+ (activity.isFinishing() ? " (finishing)" : " (resumed)"));
		System.out.println("Data path " + dataPath);
		print(new File(dataPath), "");
	}

	private static void print(File dir, String prefix) {
		String[] names = dir.list();
		Arrays.sort(names);
		for (String name : names) {
			File f = new File(dir, name);
			System.out.println("  " + prefix + name + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
			if (f.isDirectory()) {
				print(f, prefix + name + "/");
			}
		}
	}
}
