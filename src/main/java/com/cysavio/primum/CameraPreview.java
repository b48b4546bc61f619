package com.cysavio.primum;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Activity to preview camera from an intend
 */
public class CameraPreview extends Activity implements OnClickListener, PictureCallback {
	private Context context;

	private Camera camera;
	private Preview preview;
	private SurfaceView box;
	
	private Button button;
	private String path;
	
	private static final double EPSILON = 0.000001;

	private int screenWidth;
	private int screenHeight;

	private float boxWidth;
	private float boxHeight;

	private float boxHorizontalPad;
	
	private Size previewSize;
	private Size pictureSize;

	/**
	 * Holds the raw JPEG bytes of the last shot. It is set before decoding, so it is filled even
	 * when decoding fails.
	 */
	public static byte [] data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Destination file for the cropped JPEG, taken from the caller's intent.
		path = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
		context = getApplicationContext();

		// Full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Get screen size
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		
		// Must follow requestWindowFeature, which has to be called before setContentView.
		buildLayout();
	}

	@Override
	public void onClick(View v) {
		// With no camera, for example while another app holds it, there is nothing to shoot.
		if (camera != null) {
			camera.takePicture(null, null, this);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		CameraPreview.data = data;

		// stop preview to release some resources
		preview.stopPreview();

		// convert bytes into a bitmap
		Bitmap orig = BitmapFactory.decodeByteArray(data, 0, data.length);

		if (orig != null) {
			// The stream is closed on every path, including a failed write.
			try (FileOutputStream out = new FileOutputStream(path)) { // file output stream to save the cropped image as .jpg

				// get the ratio, since screen size and picture size are different
				float ratio = (float)pictureSize.width / boxHeight;

				int x = 0;
				// The horizontal screen padding becomes a vertical offset in the unrotated
				// picture. Example: a 30.9 px pad times 2.2667 gives 70.
				int y = Math.round(boxHorizontalPad * ratio);
				int width = Math.round(boxWidth * ratio);
				int height = Math.round(boxHeight * ratio);

				// we must rotate the picture 90 degrees to get the picture as seen in the preview
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				
				// crop the image accordingly
				orig = Bitmap.createBitmap(orig, x, y, height, width, matrix, true);

				// save the cropped bitmap
				orig.compress(Bitmap.CompressFormat.JPEG, 100, out);

				out.flush();
			} catch (IOException e) {
				camera.release();
				e.printStackTrace();

				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
		}

		camera.release();

		// A shot that can't be decoded writes no file, so it is reported as cancelled.
		setResult(orig != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

	private void buildLayout() {
		box = new SurfaceView(context);
		// Preview's constructor reads box's holder, so box must be created first.
		preview = new Preview(context);
		LinearLayout linearLayout = new LinearLayout(context);
		button = new Button(context);

		FrameLayout frameLayout = new FrameLayout(context);

		LinearLayout.LayoutParams linearLayoutSize = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams frameLayoutSize = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		linearLayout.setLayoutParams(linearLayoutSize);
		button.setLayoutParams(frameLayoutSize);
		// The drawable is looked up by name at runtime; an unknown name yields id 0, which clears
		// the background.
		button.setBackgroundResource(getResources().getIdentifier("drawable/scan_doc", null, getPackageName()));
		// Alpha is a fraction; 160 of 255 leaves the button semi-transparent.
		button.setAlpha(160f / 255f);
		button.setOnClickListener(this);
	
		frameLayout.addView(box);
		frameLayout.addView(preview);
		// FrameLayout children stack in insertion order, so the button is added last to sit on
		// top.
		frameLayout.addView(button);
		
		linearLayout.addView(frameLayout);

		setContentView(linearLayout);
	}

	/**
	 * Camera preview surface. It also draws the crop overlay onto box and keeps the crop geometry
	 * that onPictureTaken uses.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		// SurfaceHolders
		private SurfaceHolder holder;
		private SurfaceHolder boxHolder;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@SuppressWarnings("deprecation")
		public Preview(Context context) {
			super(context);

			// install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			holder = getHolder();
			holder.addCallback(this);

			boxHolder = box.getHolder();
			// Transparent format lets the preview show through the overlay.
			boxHolder.setFormat(PixelFormat.TRANSPARENT);

			// deprecated setting, but required on Android versions prior to 3.0
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				boxHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}

		/**
		 * On any failure, including a camera that never opened, the camera is released and left
		 * null.
		 */
		private void startPreview() {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (Exception e) {
				Log.d("primum", "Error starting camera activity: " + e.getMessage());
				if (camera != null) {
					camera.release();
					camera = null;
				}
			}
		}

		private void stopPreview() {
			try {
				camera.stopPreview();
			} catch (Exception e){
				// ignore: tried to stop a non-existent preview (for android 2.2)
			}
		}

		/**
		 * Sets boxWidth, boxHeight and boxHorizontalPad only when a canvas is obtained. The box
		 * fits the A4 ratio to the wider side and is centered horizontally when limited by height.
		 */
		private void drawCropBox(float w, float h) {
			// A4 paper aspect ratio (297 / 210)
			final float aspectRatio = 1.4142857f;

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.argb(150, 0, 255, 0));
			paint.setStrokeWidth(3);
			
			Canvas canvas = boxHolder.lockCanvas(null);
			if (canvas != null) {
				// set box width/height
				if (w > h) {
					boxWidth = w;
					boxHeight = boxWidth * aspectRatio;
					boxHorizontalPad = 0;
				} else {
					boxHeight = h;
					boxWidth = boxHeight / aspectRatio;
					boxHorizontalPad = (screenWidth - boxWidth) / 2;
				}
				
				// draw a border around the crop area.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				canvas.drawRect(boxHorizontalPad, 0, boxWidth + boxHorizontalPad, boxHeight, paint);

				// darken the areas left and right of the crop box
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(150);
				canvas.drawRect(0, 0, boxHorizontalPad, boxHeight, paint);
				canvas.drawRect(boxWidth + boxHorizontalPad, 0, screenWidth, boxHeight, paint);
				
				boxHolder.unlockCanvasAndPost(canvas);
			}
		}

		private Size getMaxSize(List<Size> sizes) {
			return getMaxSize(sizes, -1);
		}

		/**
		 * A negative height disables the height limit. A size wins when either dimension is
		 * larger, so the result can depend on list order. With no candidate the result is 0x0.
		 */
		private Size getMaxSize(List<Size> sizes, int height) {
			Size sz = camera.new Size(0, 0);
			for (Size s : sizes) {
				if (height >= 0 && s.height > height) {
					continue;
				}

				if (s.width > sz.width || s.height > sz.height){
					sz = s;
				}
			}

			return sz;
		}

		/**
		 * Only sizes whose ratio matches within EPSILON are considered. If none match, the result
		 * is 0x0.
		 */
		private Size getMaxSize(List<Size> sizes, float ratio) {
			Size sz = camera.new Size(0, 0);
			for (Size s : sizes) {
				float r = (float)s.width / (float)s.height;
				
				if (Math.abs(ratio - r) >= EPSILON) {
					continue;
				}

				if (s.width > sz.width || s.height > sz.height){
					sz = s;
				}
			}

			return sz;
		}

		public void surfaceCreated(SurfaceHolder hold) {
			try {
				camera = Camera.open();
			} catch (Exception e) {
				Log.e("primum", "Couldn't open the camera");
			}
			startPreview();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			// if there is no camera, or preview can't be changed or rotated, take no action
			if (camera == null || this.holder.getSurface() == null || boxHolder.getSurface() == null) {
				return;
			}

			stopPreview();

			Camera.Parameters parameters = camera.getParameters();

			// get the maximum size of picture
			pictureSize = getMaxSize(parameters.getSupportedPictureSizes());

			// get maximun preview size that matches the picture size
			float ratio = (float)pictureSize.width / (float)pictureSize.height;
			previewSize = getMaxSize(parameters.getSupportedPreviewSizes(), ratio);

			// set parameters on camera
			parameters.setJpegQuality(100);
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
			
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			
			camera.setParameters(parameters);

			int width = screenWidth;
			// The preview is rotated, so its height is the width times the picture ratio. Example:
			// 1080 * 4/3 = 1440.
			int height = (int) (width * ratio);

			setLayoutParams(new FrameLayout.LayoutParams(width, height));
			box.setLayoutParams(new FrameLayout.LayoutParams(width, height));

			// place the button in bottom center
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
			params.setMargins((screenWidth - button.getWidth())/2, screenHeight - button.getHeight() - 5, 0, 0);
			button.setLayoutParams(params);

			// draw the crop box above the camera preview
			drawCropBox(width, height);

			// set rotation to 90 degrees
			camera.setDisplayOrientation(90);

			// start the previewing again
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			stopPreview();

			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	}
}
