/*
 * Shows one image full-screen: it reads the "url" extra, shows a progress dialog, and asks
 * ImageCache for the bitmap, which the listener puts into the ImageView. Cancelling the dialog
 * finishes the screen.
 */
package com.solledor.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.solledor.util.ImageCache;

public class ImageActivity extends Activity implements DialogInterface.OnCancelListener {
	ProgressDialog progress;
	ImageView iv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(iv = new ImageView(this));
		String url = getIntent().getStringExtra("url");
		// progress and iv must both be assigned before load runs, because the download listener
		// uses both fields.
		progress = ProgressDialog.show(this, "", "Loading profile picture…", true, false);
		progress.setCancelable(true);
		progress.setOnCancelListener(this);
		load(url);
	}
	
	public void load(String url) {
		ImageCache.get_image(url, new ImageCache.Listener() {
			@Override
			protected void onDownloadComplete(Bitmap bmp) {
				iv.setImageBitmap(bmp);
				try {
					// dismiss can throw IllegalArgumentException once the dialog's window is
					// detached, for example after the screen has finished, so that case is
					// ignored.
					progress.dismiss();
				} catch (IllegalArgumentException _e) {}
			}
		});
	}

	@Override public void onCancel(DialogInterface dialog) {
		finish();
	}
}
