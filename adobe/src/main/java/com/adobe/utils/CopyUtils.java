package com.adobe.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for the installer actions.
 */
public class CopyUtils {

	/** Deletes the folder and all below it; nothing happens when it is absent. */
	public static void deleteDir(String dir) {
		deleteDir(new File(dir));
	}

	private static void deleteDir(File file) {
		File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
		if (children != null)
			for (File child : children)
				deleteDir(child);
		file.delete();
	}

	/** Sets key=value in a properties-style text file, keeping its other lines; the line is added when the key is absent. */
	public static void updateProperty(String file, String key, String value) throws IOException {
		Path path = Paths.get(file);
		List<String> lines = Files.exists(path) ? Files.readAllLines(path) : new ArrayList<>();
		boolean found = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			int eq = line.indexOf('=');
			if (eq >= 0 && line.substring(0, eq).trim().equals(key)) {
				lines.set(i, key + "=" + value);
				found = true;
			}
		}
		if (!found)
			lines.add(key + "=" + value);
		Files.write(path, lines);
	}
}
