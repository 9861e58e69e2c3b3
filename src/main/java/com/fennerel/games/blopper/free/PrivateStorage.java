/*
 * Thin wrappers over the Context's private file calls: read a whole file into a string, write a
 * string over a file, delete a file, and list the files.
 */
package com.fennerel.games.blopper.free;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's private files, such as the downloaded level packs.
 */
public class PrivateStorage {

	/**
	 * Returns the file's text, or null when it cannot be read.
	 */
	public static String read_private_file(Context context, String name) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			InputStream inputStream = context.openFileInput(name);
			byte[] buffer = new byte[4096];
			int n;
			// Reads 4096-byte chunks until end of stream; n is how many bytes each read filled.
			while ((n = inputStream.read(buffer)) != -1)
				byteArrayOutputStream.write(buffer, 0, n);
			inputStream.close();
		} catch (IOException e) {
			// A failure to open or read gives null rather than partial text.
			return null;
		}
		// Decodes with the platform default charset, the same one getBytes uses in
		// write_private_file.
		return byteArrayOutputStream.toString();
	}

	public static void write_private_file(Context context, String name, String content) {
		try {
			// With MODE_PRIVATE, any existing file of that name is replaced, not appended to.
			OutputStream outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
			outputStream.write(content.getBytes());
			outputStream.close();
		} catch (IOException e) {
			// A write failure is only printed, so callers get no sign of it.
			e.printStackTrace();
		}
	}

	public static boolean delete_private_file(Context context, String name) {
		return context.deleteFile(name);
	}

	public static String[] get_private_files(Context context) {
		return context.fileList();
	}
}
