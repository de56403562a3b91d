/*
 * Opens the file in append mode and writes the text as UTF-8, so what the file held is kept. An
 * IOException, a failed open included, is logged and swallowed, and the stream is closed on every
 * path.
 */
package com.youku.analytics.utils;

import com.youku.analytics.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileOperation {

	/**
	 * Appends the text to the file, creating the file and its folder when missing.
	 */
	public static void appendWrite(File file, String text) {
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file, true);
			out.write(text.getBytes("utf-8"));
		} catch (IOException e) {
			Log.e("Fail to write " + file + ": " + e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
