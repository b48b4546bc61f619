package stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media provider, which Robolectric does not have. Android has it scan
 * the file:// output of an ACTION_IMAGE_CAPTURE intent and hands the camera the content URI that
 * the scan gives; this one gives each scanned path a content URI of its own.
 */
@Implements(MediaStore.class)
public class ShadowMediaStore {
	private static final Map<String, Uri> scanned = new HashMap<String, Uri>();

	@Implementation
	protected static synchronized Uri scanFile(ContentResolver resolver, File file) {
		Uri uri = scanned.get(file.getAbsolutePath());
		if (uri == null) {
			// Ids count up from 1 per new path and no row is inserted, unlike the real provider.
			uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), scanned.size() + 1);
			scanned.put(file.getAbsolutePath(), uri);
		}
		return uri;
	}
}
