/*
 * Launches PrimumNativeActivity the way the home screen does and checks its manifest setup. It
 * then exercises init's asset copy and AssetManagerHelper's index-backed listing. The other test
 * classes share start and launch: both run the activity through setup, then hand back either the
 * controller, for tests that deliver later intents, or the resumed activity.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;

import com.fenmera.fenmera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	public static ActivityController<PrimumNativeActivity> start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails early if the manifest's launcher entry stops pointing at PrimumNativeActivity.
		assertEquals(PrimumNativeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PrimumNativeActivity.class, intent).setup();
	}

	public static PrimumNativeActivity launch() {
		return start().get();
	}

	@Test
	public void launcherIntentResumesTheActivityWithTheManifestsThemeAndIcon() throws Exception {
		PrimumNativeActivity activity = launch();
		assertTrue(activity.isResumed());
		assertEquals(R.style.SplashScreenTheme, activity.getThemeResId());
		TypedArray background = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
		assertEquals(R.drawable.splash, background.getResourceId(0, 0));
		assertEquals(R.drawable.icon, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getIconResource());
	}

	@Test
	public void initCopiesAllowedAssetsAgainOnlyForANewKey() throws Exception {
		PrimumNativeActivity activity = launch();
		File data = new File(activity.getExternalFilesDir());
		// The first init copies the assets except readme.txt, key.txt and the EULA marker, and it
		// stores key.txt's text in the preferences.
		activity.init(data.getPath());

		assertEquals("printer=none\n", read(new File(data, "config/settings.txt")));
		assertTrue(new File(data, "class/lib/module.txt").exists());
		assertFalse(new File(data, "readme.txt").exists());
		assertFalse(new File(data, "key.txt").exists());
		assertFalse(new File(data, "config/eula_accepted.txt").exists());
		SharedPreferences settings = activity.getSharedPreferences("PrimumPreferences", 0);
		assertEquals(new String(activity.getAssets().open("key.txt").readAllBytes(), StandardCharsets.UTF_8), settings.getString("key", ""));

		File database = new File(data, "files/database.db");
		Files.write(database.toPath(), "local data".getBytes(StandardCharsets.UTF_8));
		new File(data, "config/settings.txt").delete();
		// The stored key is unchanged, so nothing is copied again and the deleted settings file
		// stays gone.
		activity.init(data.getPath());
		assertFalse(new File(data, "config/settings.txt").exists());

		settings.edit().putString("key", "older key").commit();
		// A different stored key triggers a recopy, which restores the settings file but leaves
		// the locally written database untouched.
		activity.init(data.getPath());
		assertTrue(new File(data, "config/settings.txt").exists());
		assertEquals("local data", read(database));

		// A file that can't be copied, here with a folder in its place, keeps the old key.
		File settingsFile = new File(data, "config/settings.txt");
		assertTrue(settingsFile.delete() && settingsFile.mkdir());
		settings.edit().putString("key", "older key").commit();
		// The copy fails on the folder, so the key is not updated and the next init tries again.
		activity.init(data.getPath());
		assertEquals("older key", settings.getString("key", ""));
		settingsFile.delete();
		activity.init(data.getPath());
		assertEquals("printer=none\n", read(settingsFile));
	}

	@Test
	public void assetListingComesFromTheIndex() throws Exception {
		AssetManagerHelper assets = new AssetManagerHelper(RuntimeEnvironment.getApplication().getAssets());
		// Leading and trailing slashes are ignored, and a file or a missing path lists as empty.
		assertArrayEquals(new String[] {"eula_accepted.txt", "settings.txt"}, assets.list("/config/"));
		assertEquals(0, assets.list("config/settings.txt").length);
		assertEquals(0, assets.list("missing").length);
		assertTrue(assets.isDirectory("class/lib"));
		assertFalse(assets.isDirectory("files/database.db"));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
