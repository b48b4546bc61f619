/*
 * Checks PrimumNativeActivity's bridges to the platform, each against a Robolectric shadow:
 * storage and device facts, clipboard, notifications, package installs, opening files and links,
 * running tasks, the barcode scanner, camera capture, boot start and orientation. Every test
 * begins from a freshly launched activity with the camera feature on. Intents the activity starts
 * are pulled back from the shadow activity so they can be checked. An intent resolves only after
 * handle registers a matching activity, which is how a test switches between having no app for an
 * action and having one.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.fenmera.fenmera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PrimumNativeActivityTest {
	private PrimumNativeActivity activity;
	private ShadowActivity shadow;
	private ShadowPackageManager packages;

	@Before
	public void launch() {
		activity = LaunchTest.launch();
		shadow = shadowOf(activity);
		packages = shadowOf(activity.getPackageManager());
		packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	private void handle(String action, String scheme, String type) throws Exception {
		// The component's package comes from the action's hash, so each action gets its own fake
		// app, and a repeat call for the same action reuses it.
		ComponentName handler = new ComponentName("org.example." + action.hashCode(), "Handler");
		packages.addActivityIfNotPresent(handler);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) filter.addDataScheme(scheme);
		if (type != null) filter.addDataType(type);
		packages.addIntentFilterForActivity(handler, filter);
	}

	@Test
	public void deviceAndStorageFactsComeFromAndroid() {
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), activity.getExternalFilesDir());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.getEnvironmentDirectory(1));
		// Codes 1 and 3 to 5 map to storage folders, while 2 and any other code give null.
		assertNull(activity.getEnvironmentDirectory(2));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), activity.getEnvironmentDirectory(3));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), activity.getEnvironmentDirectory(4));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), activity.getEnvironmentDirectory(5));
		assertNull(activity.getEnvironmentDirectory(9));

		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Sofia"));
		assertEquals("Europe/Sofia", activity.getTimezone());
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "PRM-0042");
		assertEquals("PRM-0042", activity.getSerialNumber());

		// The result is empty while net.dns2 is unset, and once that property is overridden its
		// value is returned.
		assertEquals("", activity.getDNS());
		ShadowSystemProperties.override("net.dns2", "127.0.0.53");
		assertEquals("127.0.0.53", activity.getDNS());
	}

	@Test
	public void clipboardReadsBackWhatWasSet() {
		// An empty clipboard reads as an empty string, not null.
		assertEquals("", activity.getClipboardText());
		activity.setClipboardText("ticket 42");
		assertEquals("ticket 42", activity.getClipboardText());
	}

	@Test
	public void installApkHandsAnExistingFileToTheInstaller() throws Exception {
		File apk = new File(activity.getExternalFilesDir(), "updates/primum.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		// The folder and name are resolved inside the external files directory and handed over as
		// a file URI with the package-archive type.
		activity.installAPK("updates", "primum.apk");
		Intent install = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// A name with no file behind it starts nothing.
		activity.installAPK("updates", "missing.apk");
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void showMessagePostsAnErrorNotification() {
		activity.showMessage("Printer offline");
		// The notification is posted under id 1.
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("Error", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Printer offline", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, notification.icon);
	}

	@Test
	public void systemOpenStartsOnlyWhatSomethingHandles() throws Exception {
		File pdf = new File(activity.getExternalFilesDir(), "receipt.pdf");
		pdf.createNewFile();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// The file exists and its type is known, but with no viewer installed nothing is started.
		activity.systemOpen("receipt.pdf");
		assertNull(shadow.getNextStartedActivity());

		handle(Intent.ACTION_VIEW, "file", "application/pdf");
		activity.systemOpen("receipt.pdf");
		Intent open = shadow.getNextStartedActivity();
		assertEquals(Uri.fromFile(pdf), open.getData());
		assertEquals("application/pdf", open.getType());

		handle(Intent.ACTION_VIEW, "https", null);
		// A link is passed on as parsed, not resolved as a file.
		activity.systemOpen("https://example.org/help");
		assertEquals(Uri.parse("https://example.org/help"), shadow.getNextStartedActivity().getData());
	}

	@Test
	public void isAppRunningLooksForThisPackagesTopActivity() {
		ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
		own.topActivity = activity.getComponentName();
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("org.example.other", CameraPreview.class.getName());
		// The other task's top activity has the right class name but a different package, so only
		// the full component counts.
		shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(other, own));

		assertTrue(activity.isAppRunning(PrimumNativeActivity.class.getName()));
		assertFalse(activity.isAppRunning(CameraPreview.class.getName()));
	}

	@Test
	public void barcodeScanStartsZxingAndTakesItsResult() throws Exception {
		// Mode 3 reports success even with no scanner installed. Mode 4 needs the zxing scan
		// action to resolve, and even then it starts nothing.
		assertTrue(activity.barcodeScanner(3));
		assertFalse(activity.barcodeScanner(4));
		handle("com.google.zxing.client.android.SCAN", null, null);
		assertTrue(activity.barcodeScanner(4));
		assertNull(shadow.getNextStartedActivity());

		assertTrue(activity.barcodeScanner(2));
		Intent scan = shadow.getNextStartedActivity();
		assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
		// null means no scan result has arrived yet, and a later cancel turns the result into an
		// empty string.
		assertNull(activity.getBarcodeScanResult());
		shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		assertEquals("4006381333931", activity.getBarcodeScanResult());

		assertTrue(activity.barcodeScanner(1));
		scan = shadow.getNextStartedActivity();
		assertFalse(scan.hasExtra("SCAN_MODE"));
		shadow.receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals("", activity.getBarcodeScanResult());

		// Mode 5 sends the user to a store search for zxing.
		activity.barcodeScanner(5);
		assertEquals(Uri.parse("http://play.google.com/store/search?q=zxing&c=apps"), shadow.getNextStartedActivity().getData());

		packages.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		// Without the camera feature every mode fails.
		assertFalse(activity.barcodeScanner(1));
	}

	@Test
	public void systemCameraCaptureIsDeletedOnCancel() throws Exception {
		handle(MediaStore.ACTION_IMAGE_CAPTURE, null, null);
		assertTrue(activity.systemCamera("photo.jpg"));
		File photo = new File(activity.getExternalFilesDir(), "photo.jpg");
		Intent capture = shadow.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
		// The output file is created before the camera app runs, and a second call for the same
		// name returns false.
		assertTrue(photo.exists());
		assertFalse(activity.systemCamera("photo.jpg"));

		shadow.receiveResult(capture, Activity.RESULT_CANCELED, null);
		// A cancel deletes the file the capture created.
		assertFalse(photo.exists());
	}

	@Test
	public void bootStartsTheActivityOnlyWhenAutoStartIsOn() {
		assertFalse(activity.getAutoStart());
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot receiver starts the activity from the application, so its intent shows up on
		// the application's shadow, not the activity's.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		activity.setAutoStart(true);
		assertTrue(activity.getAutoStart());
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PrimumNativeActivity.class.getName(), started.getComponent().getClassName());
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void setOrientationRequestsOnlyChanges() {
		assertTrue(activity.setOrientation(1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
		// Requesting the orientation already set returns false, and code 7, being neither 1 nor 2,
		// maps to the user's choice.
		assertFalse(activity.setOrientation(1));
		assertTrue(activity.setOrientation(2));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(activity.setOrientation(7));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
	}
}
