package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stand-in for the display's surfaces. Robolectric's SurfaceView holders have no Surface and no
 * Canvas, and nothing creates them; here a SurfaceView attached to a window gets, after the
 * window's first layout as on a device, a surface the size of the display, drawn into a bitmap,
 * and its callbacks hear surfaceCreated and surfaceChanged then.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView surfaceView;
	private final DisplayHolder holder = new DisplayHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		surfaceView.post(this::createSurface);
	}

	private void createSurface() {
		DisplayMetrics display = surfaceView.getResources().getDisplayMetrics();
		holder.surface = new Surface();
		// The frame takes the display's size whatever the view's own size, whereas a device sizes
		// a SurfaceView's surface to the view unless setFixedSize asks otherwise.
		holder.frame = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(holder.getRequestedFormat(), display.widthPixels, display.heightPixels);
	}

	private static class DisplayHolder extends FakeSurfaceHolder {
		private Surface surface;
		private Bitmap frame;

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return frame == null ? null : new Canvas(frame);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}
	}
}
