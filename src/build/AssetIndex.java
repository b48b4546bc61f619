/*
 * Builds the asset manifest in one pass: a recursive walk from the folder given as the only
 * argument fills the map, and only after the walk ends is the map written, as one serialized
 * object, into that same folder.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Writes the "__index" manifest that AssetManagerHelper reads: a serialized HashMap from each
 * folder of the assets (no leading or trailing slash, "" for the root) to its sorted entries.
 * Usage: java AssetIndex.java ASSETS_DIR
 */
public class AssetIndex {
	public static void main(String[] args) throws IOException {
		File root = new File(args[0]);
		HashMap<String, String[]> index = new HashMap<String, String[]>();
		add(index, root, "");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(root, "__index")))) {
			out.writeObject(index);
		}
	}

	private static void add(HashMap<String, String[]> index, File dir, String path) {
		String[] names = dir.list((d, name) -> !name.equals("__index"));
		Arrays.sort(names);
		index.put(path, names);
		for (String name : names) {
			File f = new File(dir, name);
			if (f.isDirectory()) {
				// The root's empty key is special-cased so that top-level folders are keyed
				// "config", not "/config".
				add(index, f, path.isEmpty() ? name : path + "/" + name);
			}
		}
	}
}
