/*
 * Runs the document scan from PrimumNativeActivity through CameraPreview with the stubbed picture
 * camera. A click on the shutter button must finish the preview with RESULT_OK and a saved
 * portrait JPEG. The launcher's result handling must delete the output only when a cancel follows
 * a scan that created it. A second camera shadow makes open fail, so the preview stays up with
 * nothing to shoot.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import stubs.ShadowPictureCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPreviewTest {
	@Test
	public void scanDocumentSavesTheCroppedRotatedShotAndCancelDeletesOnlyAFileItMade() throws Exception {
		PrimumNativeActivity main = LaunchTest.launch();
		ShadowActivity shadow = shadowOf(main);
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Both an empty name and a plain file name are accepted, and the plain name is resolved
		// inside the external files directory.
		assertTrue(main.scanDocument(""));
		assertTrue(main.scanDocument("scan.jpg"));
		Intent scan = shadow.getNextStartedActivity();
		File file = new File(main.getExternalFilesDir(), "scan.jpg");

		CameraPreview preview = Robolectric.buildActivity(CameraPreview.class, scan).setup().get();
		View button = button(preview);
		DisplayMetrics screen = preview.getResources().getDisplayMetrics();
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		// The button must be drawn and lie fully inside the screen's height.
		assertTrue(button.getHeight() > 0 && at[1] >= 0 && at[1] + button.getHeight() <= screen.heightPixels);
		// This checks for equal margins on both sides: on a 320-pixel-wide screen, a 100-pixel
		// button must start at 110, since 2 × 110 + 100 = 320.
		assertEquals(screen.widthPixels, 2 * at[0] + button.getWidth());
		button.performClick();

		assertTrue(preview.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		BitmapFactory.Options jpeg = new BitmapFactory.Options();
		jpeg.inJustDecodeBounds = true;
		byte[] saved = Files.readAllBytes(file.toPath());
		BitmapFactory.decodeByteArray(saved, 0, saved.length, jpeg);
		assertEquals("image/jpeg", jpeg.outMimeType);
		// The height must be about 1.414 times the width, within 0.01, so the saved image is
		// portrait.
		assertEquals(1.4142857, (double) jpeg.outHeight / jpeg.outWidth, 0.01);
		shadow.receiveResult(scan, Activity.RESULT_OK, null);
		assertTrue(file.exists());

		// A file that already existed before this scan survives a cancel.
		assertTrue(main.scanDocument(file.getPath()));
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(file.exists());

		// A shot that fails part-way leaves a partial file, which a cancel deletes.
		assertTrue(file.delete());
		assertTrue(main.scanDocument(file.getPath()));
		Files.write(file.toPath(), new byte[] {(byte) 0xFF});
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(file.exists());
	}

	/** Another app holds the camera, so it can't be opened. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowPictureCamera {
		@Implementation
		protected static Camera open() {
			// Thrown from open so that CameraPreview finds the camera unavailable.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void aCameraHeldElsewhereLeavesThePreviewUpWithNothingToShoot() {
		Intent scan = new Intent(RuntimeEnvironment.getApplication(), CameraPreview.class)
				.putExtra(MediaStore.EXTRA_OUTPUT, "scan.jpg");
		CameraPreview preview = Robolectric.buildActivity(CameraPreview.class, scan).setup().get();
		button(preview).performClick();
		assertFalse(preview.isFinishing());
	}

	private static View button(CameraPreview preview) {
		ViewGroup frame = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
		// The button is found by position, as the third child of the first layout inside the
		// content frame, so reordering CameraPreview's views breaks this lookup.
		return ((ViewGroup) frame.getChildAt(0)).getChildAt(2);
	}
}
