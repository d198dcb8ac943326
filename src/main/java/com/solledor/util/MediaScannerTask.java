/*
 * Asks the media scanner to index one file. execute connects, the connected callback scans path
 * with no MIME type, and the completion callback disconnects, so each instance performs a single
 * scan.
 */
package com.solledor.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerTask implements MediaScannerConnection.MediaScannerConnectionClient {
	public String path;
	private MediaScannerConnection connection;

	public MediaScannerTask(Context context, String path) {
		this.path = path;
		connection = new MediaScannerConnection(context, this);
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}

	public void execute() {
		connection.connect();
	}
}
