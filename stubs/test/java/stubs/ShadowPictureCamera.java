package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the camera device. Robolectric's camera hands an empty picture to takePicture;
 * this one shoots a real JPEG of the picture size set in the camera's parameters.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// Callbacks run synchronously here, with no preview check; a real Camera requires a
		// started preview and delivers them later.
		if (shutter != null) {
			shutter.onShutter();
		}
		Camera.Size size = camera.getParameters().getPictureSize();
		Bitmap shot = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.WHITE);
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.JPEG, 90, picture);
		if (raw != null) {
			raw.onPictureTaken(null, camera);
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture.toByteArray(), camera);
		}
	}
}
