/*
 * Extends NativeActivity with public helpers for the clipboard, storage paths, DNS lookup,
 * notifications, APK install, opening files or URIs, camera and barcode capture, timezone, an
 * auto-start preference and screen orientation. Capture helpers start another activity with a
 * request code, and onActivityResult completes them. Barcode text is stored in barcodeScanResult
 * for a later getBarcodeScanResult poll, and a failed camera capture deletes the file named in
 * tmpFilenameCamera. Result codes with upper bits set go to IntegrationController instead.
 * onNewIntent hands payment callback URIs to the static state kept by SumupEPayHelper.
 */
package com.cysavio.primum;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.cysavio.primum.integrations.IntegrationController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TimeZone;

public class PrimumNativeActivity extends NativeActivity {
  /**
   * Request codes for startActivityForResult; they fit in the low 16 bits, so onActivityResult can
   * tell them apart from integration codes.
   */
  private static final int REQUEST_TAKE_PICTURE = 1;
  private static final int REQUEST_SCAN_BARCODE = 2;
  private static final int REQUEST_SCAN_DOCUMENT = 3;

  /**
   * Modes for barcodeScanner: MODE_TEST_CAMERA only checks for a camera, MODE_TEST_APP also checks
   * that a scan activity resolves, and MODE_INSTALL opens a store search instead of scanning;
   * MODE_NORMAL has no branch of its own and scans with default settings.
   */
  private static final int MODE_NORMAL = 1;
  private static final int MODE_QRCODE = 2;
  private static final int MODE_TEST_CAMERA = 3;
  private static final int MODE_TEST_APP = 4;
  private static final int MODE_INSTALL = 5;

  /**
   * Type codes for getEnvironmentDirectory; DOCUMENTS maps to no directory and yields null.
   */
  private static final int ENVIRONMENT_DIRECTORY_TYPE_ALL_FILES = 1;
  private static final int ENVIRONMENT_DIRECTORY_TYPE_DOCUMENTS = 2;
  private static final int ENVIRONMENT_DIRECTORY_TYPE_DOWNLOAD = 3;
  private static final int ENVIRONMENT_DIRECTORY_TYPE_PICTURES = 4;
  private static final int ENVIRONMENT_DIRECTORY_TYPE_PHOTOS = 5;

  private ClipboardManager clipboard;
  /**
   * Target path of the current camera capture, or null when a document scan was given a file that
   * already existed; onActivityResult deletes it when the capture does not return RESULT_OK.
   */
  private String tmpFilenameCamera;
  /**
   * Null while a scan is pending or none was started, the scanned text after RESULT_OK, or an
   * empty string after a cancelled scan.
   */
  private String barcodeScanResult;

  private int sdk;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.sdk = Build.VERSION.SDK_INT;
    this.clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
  }

  /**
   * The SumUp app ends a payment with a VIEW primumsumup://result intent, which the manifest
   * delivers to this single instance.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only intents that carry a URI are forwarded; the payment helper keeps the query part of it.
    if (intent.getData() != null) {
      SumupEPayHelper.onSumupResponse(intent.getData());
    }
  }

  /**
   * Returns the app-specific external files directory as an absolute path, or null when the
   * platform reports none.
   */
  public String getExternalFilesDir() {
    File fDir = getExternalFilesDir(null);
    return fDir != null ? fDir.getAbsolutePath() : null;
  }

  public void init(final String pathData) {
    PrimumInit.init(this, pathData);
  }

  /**
   * Reads the hidden SystemProperties class through reflection and returns the first non-empty
   * value of net.dns1 to net.dns4; if none is set or reflection fails, the result is an empty
   * string, never null.
   */
  public String getDNS() {
    try {
      Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
      Method method = SystemProperties.getMethod("get", new Class[] { String.class });

      final String[] paramsDNS = {"net.dns1","net.dns2","net.dns3","net.dns4",};
      for (String param : paramsDNS) {
        String result = (String) method.invoke(null, param);
        if (result != null && !result.isEmpty()) {
          Log.i("primum", "Found dns: " + result);
          return result;
        }
      }
    } catch (Exception ex) {
      Log.e("primum", "Exception getting dns: " + ex.getLocalizedMessage());
    }

    return "";
  }

  public String getClipboardText() {
    try {
      // hasText guards against reading when the clipboard is empty, which also yields an empty
      // string.
      if (clipboard != null && clipboard.hasText()) {
        CharSequence clipboardText = clipboard.getText();
        if (clipboardText != null) {
          return clipboardText.toString();
        }
      }
    } catch (Exception e) {
      Log.e("primum", "getClipboardText: " + e);
    }
    return "";
  }

  public void setClipboardText(final String text) {
    try {
      if (clipboard != null) {
        clipboard.setText(text);
      }
    } catch (Exception e) {
      Log.e("primum", "setClipboardText: " + e);
    }
  }

  public String getSerialNumber() {
    return Build.SERIAL;
  }

  /**
   * Builds root + subfolder + fileapk, adding a slash after each part that lacks one: root
   * /data/x, subfolder updates and file app.apk give /data/x/updates/app.apk. A null fileapk does
   * nothing, and a missing directory or file is only logged.
   */
  public void installAPK(final String subfolderapk, final String fileapk) {
    if (fileapk != null) {
      String subfolder = (subfolderapk != null ? subfolderapk : "");
      if (!subfolder.isEmpty() && !subfolder.endsWith("/")) {
        subfolder += "/";
      }

      String root = getExternalFilesDir();
      if (root == null) {
        Log.e("primum", "Error during install: invalid external directory");
      } else {
        if (!root.endsWith("/")) {
          root += "/";
        }

        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          File file = new File(root + subfolder + fileapk);
          if (!file.exists()) {
            Log.e("primum", "Error during install: invalid file");
          } else {
            Log.i("primum", "Installing " + file.getAbsolutePath());

            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          }
        } catch (Exception e) {
          Log.e("primum", "Error during install: " + e);
        }
      }
    }
  }

  /**
   * Posts a notification titled Error with the app's launcher icon; it always uses id 1, so each
   * new message replaces the previous one. Failures are logged, not thrown.
   */
  public void showMessage(final String message) {
    try {
      PackageManager packageManager = getPackageManager();
      Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
      ResolveInfo ri = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      Notification notification = new Notification(ri.getIconResource(), message, System.currentTimeMillis());
      notification.setLatestEventInfo(this, "Error", message, PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));

      NotificationManager notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
      notificationManager.notify(1, notification);
    } catch (Exception e) {
      Log.e("primum", "showMessage: Exception: " + e);
    }
  }

  /**
   * Maps a type code to a public storage directory path; DOCUMENTS, unknown codes and exceptions
   * all give null.
   */
  public String getEnvironmentDirectory(final int type) {
    try {
      switch (type) {
        case ENVIRONMENT_DIRECTORY_TYPE_ALL_FILES:
          return Environment.getExternalStorageDirectory().getAbsolutePath();
        case ENVIRONMENT_DIRECTORY_TYPE_DOCUMENTS:
          // not supported
          break;
        case ENVIRONMENT_DIRECTORY_TYPE_DOWNLOAD:
          return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        case ENVIRONMENT_DIRECTORY_TYPE_PICTURES:
          return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        case ENVIRONMENT_DIRECTORY_TYPE_PHOTOS:
          return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
      }
    } catch (Exception e) {
      Log.e("primum", "getEnvironmentDirectory: Exception: " + e);
    }
    return null;
  }

  /**
   * Derives the MIME type from the path's extension; an unknown or absent extension gives null.
   */
  private String getMimeType(final String localPath) {
    String type = null;
    String extension = MimeTypeMap.getFileExtensionFromUrl(localPath);
    if (extension != null) {
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      type = mime.getMimeTypeFromExtension(extension);
    }
    return type;
  }

  /**
   * Paths ending in .pdf are taken as relative to the external files directory and opened with
   * their MIME type; anything else is parsed as a URI. The intent starts only when some activity
   * resolves it, so an unhandled path does nothing.
   */
  public void systemOpen(final String path) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      if (path.endsWith(".pdf")) {
        File file = new File(getExternalFilesDir() + "/" + path);
        if (file.exists()) {
          intent.setDataAndType(Uri.fromFile(file), getMimeType(path));
        }
      } else {
        intent.setData(Uri.parse(path));
      }

      if (intent.resolveActivity(getPackageManager()) != null) {
        startActivity(intent);
      }
    } catch (Exception e) {
      Log.e("primum", "systemOpen: Exception: " + e);
    }
  }

  public void installBarcodeScanner() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=zxing&c=apps"));
    startActivity(intent);
  }

  /**
   * Compares the top activity of up to ten running tasks against this package and the given fully
   * qualified class name.
   */
  public boolean isAppRunning(final String appName) {
    // Get activity manager
    ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

    // Get the list of running tasks
    List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(10);

    String packageName = getPackageName();

    boolean isRunning = false;
    for (ActivityManager.RunningTaskInfo ti : task) {
      // Get ComponentName of this task
      ComponentName cn = ti.topActivity;

      // Check package name
      if (cn.getPackageName().equals(packageName) && appName.equals(cn.getClassName())) {
        isRunning = true;
        break;
      }
    }
    return isRunning;
  }

  /**
   * Clears barcodeScanResult first, so a caller polling getBarcodeScanResult sees null until
   * onActivityResult stores the outcome. Returns false when there is no camera, no scanner
   * resolves or an exception occurs, and true otherwise, including MODE_INSTALL and the test
   * modes.
   */
  public boolean barcodeScanner(final int mode) {
    boolean result = true;
    this.barcodeScanResult = null;
    try {
      PackageManager packageManager = getPackageManager();
      if (mode == MODE_INSTALL) {
        installBarcodeScanner();
      } else if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
        // For MODE_TEST_CAMERA, finding a camera is the whole check.
        if (mode == MODE_TEST_CAMERA) {
        } else {
          final String barcodeScanner = "com.google.zxing.client.android.SCAN";
          Intent intent = new Intent(barcodeScanner);
          List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
          // No installed activity handles the scan action.
          if (list.size() == 0) {
            result = false;
          } else if (mode != MODE_TEST_APP) {
            if (mode == MODE_QRCODE) {
              // Asks the scanner to read QR codes only.
              intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            }
            startActivityForResult(intent, REQUEST_SCAN_BARCODE);
          }
        }
      } else {
        // no devices
        result = false;
      }
    } catch (Exception e) {
      Log.e("primum", "barcodeScanner: Exception: " + e);
      result = false;
    }
    return result;
  }

  /**
   * An empty filename only reports whether a camera exists. A relative name is resolved against
   * the external files directory. The final path is kept so onActivityResult can delete the file
   * if the scan is cancelled, unless the file was already there before the scan.
   */
  public boolean scanDocument(final String filename) {
    boolean result = false;
    try {
      PackageManager packageManager = getPackageManager();
      if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
        if (filename.isEmpty()) {
          result = true;
        } else {
          String currFilename = filename;
          if (!currFilename.startsWith("/")) {
            currFilename = getExternalFilesDir() + "/" + filename;
          }
          this.tmpFilenameCamera = new File(currFilename).exists() ? null : currFilename;

          Intent intent = new Intent();
          intent.setClass(this, CameraPreview.class);

          // The target goes under EXTRA_OUTPUT as a plain path string, unlike systemCamera, which
          // passes a file URI.
          intent.putExtra(MediaStore.EXTRA_OUTPUT, currFilename);
          startActivityForResult(intent, REQUEST_SCAN_DOCUMENT);
          result = true;
        }
      }
    } catch (Exception e) {
      Log.e("primum", "scanDocument: Exception: " + e);
    }
    return result;
  }

  public String getBarcodeScanResult() {
    return this.barcodeScanResult;
  }

  /**
   * An empty filename only reports whether a camera and a capture activity exist. Otherwise the
   * file is created first, and the camera starts only if createNewFile succeeds, so a name that
   * already exists returns false without starting anything.
   */
  public boolean systemCamera(final String filename) {
    boolean result = false;
    try {
      PackageManager packageManager = getPackageManager();
      if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null){
          if (filename.isEmpty()) {
            result = true;
          } else {
            String currFilename = filename;
            if (!currFilename.startsWith("/")) {
              currFilename = getExternalFilesDir() + "/" + filename;
            }
            // Set before the file is created, so onActivityResult can delete the file made for
            // this capture if it is cancelled.
            this.tmpFilenameCamera = currFilename;

            File photoFile = new File(currFilename);
            if (photoFile.createNewFile()) {
              intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
              startActivityForResult(intent, REQUEST_TAKE_PICTURE);
              result = true;
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e("primum", "systemCamera: Exception: " + e);
    }
    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    // Codes with any bit in the upper 16 set belong to integrations: 0x00010003 masks to
    // 0x00010000 and is forwarded, while REQUEST_SCAN_BARCODE (2) masks to 0 and reaches the
    // switch below.
    if ((requestCode & 0xFFFF0000) != 0) {
      Log.d("primum", "Calling IntegrationController.sendResultForRequester for requester code: " + requestCode);
      IntegrationController.sendResultForRequester(requestCode, resultCode, intent);
      return;
    }

    switch (requestCode) {
      case REQUEST_TAKE_PICTURE:
      case REQUEST_SCAN_DOCUMENT: {
        // A cancelled or failed capture deletes the target file that it made, so no empty or
        // partial image is left behind.
        if (resultCode != RESULT_OK && this.tmpFilenameCamera != null) {
          try {
            File picture = new File(this.tmpFilenameCamera);
            if (picture.exists()) {
              picture.delete();
            }
          } catch (Exception e) {
            Log.e("primum", "onActivityResult: Exception: " + e);
          }
        }
      } break;
      case REQUEST_SCAN_BARCODE: {
        try {
          if (resultCode == RESULT_OK) {
            this.barcodeScanResult = intent.getStringExtra("SCAN_RESULT");
          } else {
            // An empty string marks a cancelled scan, so a poller can tell it apart from null,
            // which means still pending.
            this.barcodeScanResult = "";
          }
        } catch (Exception e) {
          Log.e("primum", "onActivityResult: Exception: " + e);
        }
      } break;
    }
  }

  /**
   * Returns the default timezone ID, such as Europe/Berlin.
   */
  public String getTimezone() {
    TimeZone tz = TimeZone.getDefault();
    return tz.getID();
  }

  /**
   * AutoStart lives in a private preference file named after the package and reads as false until
   * it is first set.
   */
  public boolean getAutoStart() {
    SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    boolean autostart = sharedPref.getBoolean("AutoStart", false);
    Log.i("primum", "get configuration[AutoStart]: " + autostart);
    return autostart;
  }

  public void setAutoStart(final boolean autostart) {
    SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor spe = sharedPref.edit();
    spe.putBoolean("AutoStart", autostart);
    // commit writes synchronously, so the value is stored before the log line runs.
    spe.commit();
    Log.i("primum", "set configuration[AutoStart]: " + autostart);
  }

  /**
   * Maps 1 to sensor landscape, 2 to sensor portrait and anything else to USER; from API 18 the
   * USER_ variants are used, which also honour the user's rotation lock. The change is applied
   * only when it differs from the current request, and the return value tells whether it did.
   */
  public boolean setOrientation(final int requestedOrientation) {
    final boolean isApiVersion18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    int SCREEN_ORIENTATION_LANDSCAPEAUTO = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    int SCREEN_ORIENTATION_PORTRAITAUTO = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    if (isApiVersion18) {
      SCREEN_ORIENTATION_LANDSCAPEAUTO = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
      SCREEN_ORIENTATION_PORTRAITAUTO = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }
    int nextOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
    switch (requestedOrientation) {
      case 1:
        nextOrientation = SCREEN_ORIENTATION_LANDSCAPEAUTO;
        break;
      case 2:
        nextOrientation = SCREEN_ORIENTATION_PORTRAITAUTO;
        break;
    }

    boolean isDifferentOrientation = (getRequestedOrientation() != nextOrientation);
    if (isDifferentOrientation) {
      super.setRequestedOrientation(nextOrientation);
    }
    return isDifferentOrientation;
  }

}
