/*
 * Fetches images by URL into a disk cache under the app's cache directory, one file per URL named
 * by the URL's hash code. A request first tries the cached file. On a miss, a Downloader queues
 * the request, and only the first request for a given URL and framing flag starts a background
 * task. That task downloads the image, resizes avatars that are too large or too small, frames
 * them and answers every queued request for the same pair. The spacer URL is never fetched or
 * loaded.
 */
package com.solledor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.dorrozo.android.app.R;
import com.solledor.app.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

/** 
 * A set of functions for getting an image and saving it to and loading it from a disk cache.
 */

public class ImageCache
{
	/**
	 * Kept as a hash so that load, which only sees hash codes, can also skip the spacer.
	 */
	private static final Integer SPACER = "http://assets.cdn.example/android/spacer.gif".hashCode();

	public static void get_framed_thumbnail(String url, Listener listener)
	{
		get(url, listener, true);
	}
	public static void get_image(String url, Listener listener)
	{
		get(url, listener, false);
	}

	public static Bitmap load(Integer hashcode)
	{
		if (hashcode.equals(SPACER))
			return null;
		Bitmap bmp = null;
		try
		{
			File file = cached_file(hashcode);
			if (file.exists())
			{
				InputStream i = new FileInputStream(file.getPath());
				try
				{
					bmp = BitmapFactory.decodeStream(i);
				}
				finally
				{
					i.close();
				}
				if (bmp != null)
				{
					/* slightly oversized images are center-cropped to 73x73 */
					int w = bmp.getWidth();
					int h = bmp.getHeight();
					// Only images over 73 pixels on both sides and under 80 on at least one are
					// cropped; 76x90 gives offsets (76-73)/2 = 1 and (90-73)/2 = 8.
					if (w > 64+9 && h > 64+9 && (w < 64+16 || h < 64+16))
					{
						Bitmap crop = Bitmap.createBitmap(bmp, (w-(64+9))/2, (h-(64+9))/2, 64+9, 64+9);
						bmp.recycle();
						bmp = crop;
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			Log.w(e);
			bmp = null;
		}
		catch (FileNotFoundException e)
		{
			Log.w(e);
			bmp = null;
		}
		catch (IOException e)
		{
			Log.w(e);
			bmp = null;
		}

		return bmp;
	}

	public static File cached_file(String url)
	{
		return cached_file(url.hashCode());
	}
	
	/**
	 * Returns null when the cache directory is unavailable, because the NullPointerException from
	 * getPath is caught.
	 */
	static File cached_file(int hashcode) /* package-private */
	{
		File file = null;
		try
		{
			file = new File(App.context().getCacheDir().getPath(), "/img/" + hashcode);
		}
		catch (NullPointerException e)
		{
			/* no cache directory available, return null */ 
		}
		return file;
	}

	public static boolean cached_file_exists(String url)
	{
		return url != null && cached_file_exists(url.hashCode());
	}
	
	public static boolean cached_file_exists(int hashcode)
	{
		File file = cached_file(hashcode);
		return file != null && file.exists();
	}

	/**
	 * Returns true only when an existing, writable regular file was deleted.
	 */
	public static boolean delete(String url)
	{
		File file = cached_file(url);
		if (file == null)
			return false;
		if (file.exists() && file.isFile() && file.canWrite())
			return file.delete();
		return false;
	}

	public static Bitmap download_synchronously(String url, boolean frame)
	{
		try
		{
			File file = cached_file(url);
			
			// file is null when the cache directory is unavailable; the resulting
			// NullPointerException is caught below, and null is returned.
			if (!file.exists())
			{
				InputStream i = new BufferedInputStream(new URL(com.solledor.net.Http.route(url)).openStream(), 8192 * 2);
				file.getParentFile().mkdirs();
				FileOutputStream o = new FileOutputStream(file);

				try
				{
					byte[] buffer = new byte[8192 * 2];
					int n;
					while ((n = i.read(buffer)) > 0)
						o.write(buffer, 0, n);

					FileUtils.sync(o);
				}
				catch (IOException e)
				{
					// a part of a download is not kept, so the next request downloads it again
					file.delete();
					throw e;
				}
				finally
				{
					o.close();
					i.close();
				}
			}

			InputStream i = new FileInputStream(file);
			Bitmap bmp = BitmapFactory.decodeStream(i);
			i.close();
			if (frame && bmp != null)
			{
				// With avatar_metric 64, a 100x80 image exceeds 71 on both sides and a 60-wide
				// image is under 64, so both are resized to 64x64; a 68x200 image is kept as it
				// is. The result is recompressed into the same file, so a later load needs no
				// resize.
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				// rescale and re-cache images that are too big or too small for the avatar size
				if ((w > App.avatar_metric+7 && h > App.avatar_metric+7) || w < App.avatar_metric)
				{
					bmp = resize(bmp, App.avatar_metric);
					FileOutputStream o = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.JPEG, 85, o);
					FileUtils.sync(o);
					o.close();
				}
			}
			else if (bmp == null)
			{
				// undecodable files are removed so they can be downloaded again
				file.delete();
			}
			return bmp;
		}
		catch (NumberFormatException e)
		{
			Log.w(e);
		}
		catch (NullPointerException e)
		{
			Log.w(e);
		}
		catch (IOException e)
		{
			Log.w(e);
		}
		catch (OutOfMemoryError e)
		{
			Log.w(e);
		}
		// Each caught failure, including running out of memory, ends here with null.
		return null;
	}

	/**
	 * Draws the mask at the input's size, then SRC_IN paints the image only where the mask has
	 * alpha; the two extra rows at the bottom stay transparent.
	 */
	private static Bitmap round_corners(Bitmap in)
	{
		Bitmap out = Bitmap.createBitmap(in.getWidth(), in.getHeight() + 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, in.getWidth(), in.getHeight());

		final Drawable d = App.context().getResources().getDrawable(R.drawable.avatar_border_mask);
		d.setBounds(rect);
		d.draw(canvas);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(in, rect, rect, paint);
		return out;
	}

	/**
	 * Bitmaps with an alpha channel count as already framed and are returned as they are. Others
	 * are masked, the input is recycled, and the border is drawn over the full output, extra rows
	 * included. Running out of memory gives null.
	 */
	public static Bitmap frame(Bitmap bmp)
	{
		if (bmp == null)
			return null;

		Bitmap framed;

		try
		{
			if (bmp.hasAlpha())
			{
				framed = bmp;
			}
			else
			{
				framed = round_corners(bmp);
				bmp.recycle();
				Canvas c = new Canvas(framed);
				Drawable d = App.context().getResources().getDrawable(R.drawable.avatar_border);
				d.setBounds(0, 0, framed.getWidth(), framed.getHeight());
				d.draw(c);
			}
		}
		catch (OutOfMemoryError e)
		{
			framed = null;
		}

		return framed;
	}

	/**
	 * Center-crops to a square: a 100x60 image gives a 60x60 crop starting at x = 20.
	 */
	private static Bitmap square(Bitmap bmp, int w, int h)
	{
		if (w > h)
			return Bitmap.createBitmap(bmp, (w - h) / 2, 0, h, h);
		if (w < h)
			return Bitmap.createBitmap(bmp, 0, (h - w) / 2, w, w);
		return bmp;
	}

	private static Bitmap resize(Bitmap bmp, int size)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap square = square(bmp, w, h);
		// square returns the input itself when it is already square, so the input is recycled only
		// when a copy was made.
		if (square != bmp)
			bmp.recycle();
		Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
		square.recycle();
		return scaled;
	}

	/**
	 * On a cache hit, the listener is called at once on the caller's thread. On a miss, it is
	 * called later on the UI thread, or not at all if no bitmap results.
	 */
	private static void get(String url, Listener listener, boolean frame)
	{
		if (url.equals("http://assets.cdn.example/android/spacer.gif"))
			return;
			
		int hashcode = url.hashCode();
		
		Bitmap bmp = load(hashcode);
		if (bmp != null)
		{
			if (frame)
				bmp = frame(bmp);
			listener.onDownloadComplete(bmp);
		}
		else
		{
			Downloader task = new Downloader();
			task.url = url;
			task.listener = listener;
			task.frame_it = frame;
			task.execute();
		}
	}

	public static abstract class Listener
	{
		protected abstract void onDownloadComplete(Bitmap bmp);
	}

	private static class Downloader
	{
		/**
		 * Pending requests by URL and framing; only the first for a URL and framing starts a Task,
		 * the rest wait and are answered when it finishes.
		 */
		private static ArrayList<Downloader> jobs = new ArrayList<Downloader>();

		String url;
		Listener listener;
		boolean frame_it;

		/**
		 * A request may start a Task only when no pending request has the same URL and framing
		 * flag.
		 */
		private boolean should_run()
		{
			for (Downloader job : jobs)
			{
				if (job.url.equals(this.url) && job.frame_it == this.frame_it)
				{
					return false;
				}
			}
			return true;
		}

		void execute()
		{
			try
			{
				if (should_run())
				{
					new Task().execute();
				}
				// Added even when no Task starts, so duplicate requests join the running download.
				jobs.add(this);
			}
			catch (RejectedExecutionException e)
			{
				Log.w(e);
			}
		}

		/**
		 * doInBackground runs off the UI thread and onPostExecute runs on it. Framing happens here
		 * because download_synchronously only resizes.
		 */
		class Task extends AsyncTask<Void, Void, Bitmap>
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				Bitmap bmp = download_synchronously(url, frame_it);
				if (frame_it)
					bmp = frame(bmp);
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap bmp)
			{
				for (Iterator<Downloader> it = jobs.iterator(); it.hasNext();)
				{
					Downloader j = it.next();
					// Every matching request, this one included, is removed even when bmp is null,
					// so a later request starts a new download.
					if (j.url.equals(Downloader.this.url) && j.frame_it == frame_it)
					{
						if (bmp != null)
							j.listener.onDownloadComplete(bmp);
						it.remove();
					}
				}
			}
		}
	}
}
