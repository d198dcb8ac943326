package com.solledor.util;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	/**
	 * Forces the stream's data to the disk; false when that failed.
	 */
	public static boolean sync(FileOutputStream stream) {
		try {
			// Blocks until the system has written the file's data to the device.
			stream.getFD().sync();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
