/*
 * Small file helpers over java.io: an existence check that accepts only regular files, whole-file
 * or whole-stream reading as UTF-8 text, and deletion.
 */
package com.privotec.publishingsdk.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PublishingSDKFileUtils {
	public boolean isFileExist(String path) {
		return new File(path).isFile();
	}

	/**
	 * The file's text, null when it cannot be read.
	 */
	public String getStringFromFile(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return readStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Stops at the first read returning 0 or -1. Bytes are decoded only once, at the end, so
		// multi-byte characters split across buffers stay intact.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	public boolean removeFile(String path) {
		return new File(path).delete();
	}
}
