/*
 * Copies the asset tree into dataPath whenever the 32-byte version key read from the key.txt asset
 * differs from the one saved in shared preferences, then deletes obsolete files and prepares a
 * Looper on the calling thread. The walk starts at the asset root and recurses top-down, filtering
 * entries before descending. Any listing or copy error sets the static copyFailed flag, which
 * stops the new key from being saved.
 */
package com.cysavio.primum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrimumInit {
	/**
	 * Checked only for entries directly under the asset root; anything deeper is always allowed.
	 */
	private static final String[] allowedAssets = new String[] {
		"config",
		"class",
		"files",
		"plugins",
		"contact.bmp",
		"pingwin"
	};

	/**
	 * Matched against the full relative asset path, so the database is copied only while it is
	 * absent.
	 */
	private static final String[] copyOnceAssets = new String[] {
		"files/database.db"
	};

	private static final String[] toDeleteFiles = new String[] {
		"config/eula_accepted.txt"
	};

	/**
	 * Set when an asset can't be listed or copied, so the key is not stored and the copy is redone.
	 */
	private static boolean copyFailed;

	public static void init(Context context, String dataPath) {
		AssetManagerHelper am = new AssetManagerHelper(context.getAssets());
		SharedPreferences settings = context.getSharedPreferences("PrimumPreferences", Context.MODE_PRIVATE);
		String oldKey = settings.getString("key", "");
		String key = getKey(am);

		Log.i("primum", "Version key: " + key); 
		// A null key means key.txt could not be read in full, which forces the copy.
		if (key == null || !oldKey.equals(key)) {
			Log.i("primum", "Copying files from assets");
			copyFailed = false;
			copyAssets(am, dataPath);

			Log.i("primum", "Deleting unneeded files");
			deleteFiles(dataPath);

			// Stored only after every file is copied, so a failed or interrupted copy is redone on
			// the next launch.
			if (!copyFailed) {
				Log.i("primum", "Changing key");
				settings.edit().putString("key", key).commit();
			}
			Log.i("primum", "Starting application");
		}

		// Looper.prepare throws if this thread already has a Looper, so that case is only logged.
		try {
			// give this thread a message queue
			Looper.prepare();
		} catch (Exception e) {
			Log.e("primum", e.getMessage());
		}
	}

	private static String getKey(AssetManagerHelper am) {
		try (InputStream in = am.open("key.txt")) {
			byte[] buffer = new byte[32];
			int pos = 0;
			int read;
			// Only a file of at least 32 bytes yields a key: a 20-byte file reads 20, then the
			// next read returns -1, so null is returned; longer files use just their first 32
			// bytes.
			do {
				read = in.read(buffer, pos, buffer.length - pos);
				pos += read;
			} while (pos < buffer.length && read > 0);

			// no key unless the last read returned data
			return read > 0 ? new String(buffer) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static void copyAssets(AssetManagerHelper am, String dataPath) {
		copyFileOrDir(am, "", dataPath);
	}

	/**
	 * Copies assets recursively to the dataPath.
	 */
	private static void copyFileOrDir(AssetManagerHelper am, String path, String dataPath) {
		try {
			String assets[] = am.list(path);
			// An entry with no children is treated as a file; an empty root listing reaches
			// copyFile with an empty name, which copies nothing.
			if (assets.length == 0) {
				copyFile(am, path, dataPath);
			} else {
				String fullPath = dataPath + "/" + path;
				File dir = new File(fullPath);
				if (!dir.exists()) {
					// mkdir makes a single level, which is enough because parent directories are
					// created earlier in the top-down walk.
					dir.mkdir();
				}

				for (int i = 0; i < assets.length; ++i) {
					String p = path.isEmpty() ? "" : path + "/";
					p += assets[i];

					// The parent path is passed so the allow list applies only at the root.
					if (!canCopyAsset(path, p, dataPath)) {
						continue;
					}

					copyFileOrDir(am, p, dataPath);
				}
			}
		} catch (IOException ex){
			Log.e("primum", "I/O Exception", ex);
			copyFailed = true;
		}
	}

	private static void copyFile(AssetManagerHelper am, String filename, String dataPath) {
		if (!filename.isEmpty()) {
			String newFileName = dataPath + "/" + filename;
			Log.i("primum", "Copying file " + filename);
			// Both streams are closed on every path, including a failed copy.
			try (InputStream in = am.open(filename); OutputStream out = new FileOutputStream(newFileName)) {
				copyFile(in, out);
				out.flush();
			} catch(Exception e) {
				Log.e("primum", e.getMessage());
				copyFailed = true;
			}
		}
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 16 KB chunks until read returns -1.
		byte[] buffer = new byte[16384];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private static boolean isAllowedAsset(String path, String filename) {
		if (path.isEmpty()) {
			for (String asset : allowedAssets) {
				if (asset.equals(filename)) {
					return true;
				}
			}

			return false;
		}

		return true;
	}

	private static boolean canCopyAsset(String path, String filename, String dataPath) {
		return isAllowedAsset(path, filename) &&
			canOverwriteAsset(filename, dataPath);
	}

	private static boolean isCopyOnceAsset(String filename) {
		for (String asset : copyOnceAssets) {
			if (asset.equals(filename)) {
				return true;
			}
		}

		return false;
	}

	private static boolean fileExists(String filename) {
		File f = new File(filename);
		return f.exists();
	}

	private static boolean fileDelete(String filename) {
		File f = new File(filename);
		// An already missing file counts as deleted.
		return !f.exists() || f.delete();
	}

	private static boolean canOverwriteAsset(String filename, String dataPath) {
		// For example, an existing files/database.db is skipped, while any other existing file is
		// overwritten.
		return !fileExists(dataPath + "/" + filename) ||
			!isCopyOnceAsset(filename);
	}

	private static void deleteFiles(String dataPath) {
		for (String filename : toDeleteFiles) {
			filename = dataPath + "/" + filename;
			Log.i("primum", "Deleting file " + filename);
			if (!fileDelete(filename)) {
				Log.e("primum", "Error deleting file " + filename);
			}
		}
	}
}
