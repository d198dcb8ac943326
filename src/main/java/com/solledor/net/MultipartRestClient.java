package com.solledor.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A picture service: upload_pic sends the picture as multipart/form-data with the message and the
 * Twitter account's credentials as OAuth Echo, reporting how much of it has been sent.
 */
public abstract class MultipartRestClient {
	public String service_name;
	public ProgressListener progress_listener;

	public interface ProgressListener {
		/** fraction: how much of the request has been sent, 0 to 1. */
		void onProgressUpdate(float fraction);
		void onUploadComplete();
	}

	/** Uploads the picture and returns its link. */
	public abstract String upload_pic(File file, AccountManager.Account twitter_account, String message) throws FailWhale;

	/** POSTs the key, the message (left out when null) and the file as "media"; returns the answer's body. */
	String post(String url, String key, String message, File file, AccountManager.Account account) throws FailWhale {
		// The boundary must be the same in the Content-Type header, before every part and in the
		// closing line. A new one is made for each call from the clock.
		String boundary = "----solledor" + Long.toHexString(System.nanoTime());
		try {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			String[][] fields = { { "key", key }, { "message", message } };
			// A null value leaves out its whole part, so an upload without a message sends only
			// key and media.
			for (String[] f : fields)
				if (f[1] != null)
					head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
			head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
			// Must equal the exact bytes written, e.g. head 300 + file 10000 + tail 30 = 10330.
			// With fixed-length streaming, one byte more or less makes the write or close fail.
			long total = head.size() + file.length() + tail.length;

			HttpURLConnection c = Http.open("POST", url);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			if (account != null) {
				c.setRequestProperty("X-Auth-Service-Provider", TwitterRestClient.VERIFY_CREDENTIALS);
				c.setRequestProperty("X-Verify-Credentials-Authorization", TwitterRestClient.echo_header(account));
			}
			c.setDoOutput(true);
			// Streams the body instead of buffering it whole, and must come before
			// getOutputStream.
			c.setFixedLengthStreamingMode(total);
			OutputStream out = c.getOutputStream();
			head.writeTo(out);
			// The head counts as already sent, so the first update is above 0. The tail is only
			// counted by the final 1f.
			long sent = head.size();
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				sent += n;
				if (progress_listener != null) progress_listener.onProgressUpdate((float) sent / total);
			}
			in.close();
			out.write(tail);
			out.close();
			// Reported only once the whole body is written, before the answer is read.
			if (progress_listener != null) {
				progress_listener.onProgressUpdate(1f);
				progress_listener.onUploadComplete();
			}
			return Http.answer(c);
		} catch (IOException e) {
			throw new FailWhale(e);
		}
	}
}
