/*
 * Watches the compose text for deleted placeholder picture links and asks whether to drop the
 * attached picture. beforeTextChanged records the placeholder offsets of the old text, and
 * afterTextChanged compares them with the new offsets; the first old offset missing from the new
 * list is taken as the deleted one. The dialog restores the old text; Remove cuts that placeholder
 * and the pending file with the same ordinal, while Keep leaves the restored text. lock() suspends
 * every check while the owner rewrites the text itself.
 */
package com.solledor.compose;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class PictureTextWatcher implements TextWatcher 
{
	Context context;

	/**
	 * Snapshot taken in the last beforeTextChanged, compared in afterTextChanged.
	 */
	ArrayList<Integer> old = new ArrayList<Integer>();
	String             old_text;

	boolean dialog_visible = false;

	boolean lock = false;
	/**
	 * Null until the first check, then cached for the watcher's lifetime.
	 */
	Boolean buggy = null;
	
	public abstract Composition comp();

	public PictureTextWatcher(Context con)
	{
		this.context = con;
	}

	public void     lock() { this.lock = true;  }

	public void   unlock() { this.lock = false; }

	/**
	 * Turns the watcher off when the package name of any enabled input method contains the matched
	 * string.
	 */
	boolean buggy() 
	{
		if (buggy == null)
		{
			buggy = false;
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			List<InputMethodInfo> methods = imm.getEnabledInputMethodList();
			for (InputMethodInfo imf: methods)
				if (imf.getPackageName().contains("swiftkey"))
					buggy = true;
		}
		return buggy;
	}

	@Override
	public void afterTextChanged(Editable editable) 
	{
		if (buggy() || lock) return;

		String tx = editable.toString();
		ArrayList<Integer> nev = picture_positions(tx);

		// Reacts only when the number of placeholders drops. Example: old [0, 20] and new [0]
		// marks offset 20 as deleted.
		if (nev.size() < old.size() && !dialog_visible) {
			for (Integer i: old) {
				if (!nev.contains(i)) {
					// i is position of deleted picture
					show_dialog(editable, old_text, i);
					break;
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		if (buggy() || lock) return;

		old_text = s.toString();
		old = picture_positions(old_text);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	private ArrayList<Integer> picture_positions(String s) 
	{
		// Finds non-overlapping occurrences from left to right. Example: with a 10-character
		// placeholder P, the text "ab"+P+P gives [2, 12].
		int l = Composition.DUMMY_PICTURE_LINK().length();
		ArrayList<Integer> pos = new ArrayList<Integer>();
		int i = 0;

		while (i < s.length())
		{
			int find = s.substring(i).indexOf(Composition.DUMMY_PICTURE_LINK());

			if (find == -1) break;

			pos.add(i + find);
			i += find + l;
		}
		return pos;
	}

	private void show_dialog(final Editable editable, final String old_text, final int remove_index) 
	{
		if (dialog_visible) return;
		
		// Relies on the nth placeholder belonging to the nth entry of pending_files.
		final int comp_image_index = old.indexOf(remove_index);
		View image_preview = dialog_layout(comp_image_index);

		// Null when no file exists at that index or the bitmap cannot be decoded; the link and
		// file are then removed without asking.
		if (image_preview == null)
		{
			remove(editable, old_text, remove_index, comp_image_index);
			return;
		}

		new AlertDialog.Builder(context)
		.setCustomTitle(image_preview)
		.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				keep(editable, old_text);
			}

		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton("Remove", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialoginterface, int i) 
			{
				remove(editable, old_text, remove_index, comp_image_index);
			}
		})
		.setNegativeButton("Keep", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialoginterface, int i) 
			{
				keep(editable, old_text);
			}

		})
		.show();

		// Rewriting the text triggers this watcher again, but dialog_visible is already true, so
		// no second dialog opens.
		editable.clear(); // put the deleted link back while the dialog is open
		editable.append(old_text);
	}

	/**
	 * The text was already restored in show_dialog, so only the flag needs resetting.
	 */
	private void keep(Editable editable, String old_text) 
	{
		dialog_visible = false;
	}

	private void remove(Editable editable, String old_text, int remove_index, int comp_image_index)
	{
		int l = Composition.DUMMY_PICTURE_LINK().length();

		// flush image index from pending
		try {
			// A missing entry is ignored so the text removal still happens.
			comp().pending_files.remove(comp_image_index);
		} catch (IndexOutOfBoundsException ignore) { }

		String new_text = old_text.substring(0,remove_index) + old_text.substring(remove_index + l);
		// Set before rewriting the editable, so later changes are compared against the trimmed
		// text.
		this.old_text = new_text; // update, so we see further changes

		editable.clear();
		editable.append(new_text);

		dialog_visible = false;		
	}

	private Bitmap load_bitmap(String path)
	{
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Decodes at one eighth of the width and height, which is 1/64 of the pixels, to keep the
		// preview small.
		op.inSampleSize = 8;

		try {
			Bitmap bm;
			InputStream in = new FileInputStream(path);
			bm = BitmapFactory.decodeStream(in,null,op);
			in.close();
			return bm;
		} catch (FileNotFoundException e) {
			Log.w(e);
			return null;
		} catch (IOException e) {
			Log.w(e);
			return null;
		}
	}

	private View dialog_layout(int comp_image_index) 
	{
		String tag;

		if (comp_image_index >= comp().pending_files.size()) { return null; } 
		else { tag = comp().pending_files.get(comp_image_index); } 

		dialog_visible = true;

		Bitmap bmp = load_bitmap(tag);

		if (bmp == null) return null;

		LinearLayout ll = new LinearLayout(context);

		ImageView iv = new ImageView(context);

		if (bmp != null) iv.setImageBitmap(bmp);
		else iv.setImageResource(R.drawable.compose_gallery);

		// Each side of the image view is capped at 300 dp.
		int max_h = App.dp(300);
		int max_w = App.dp(300);
		int h,w;
		h = bmp.getHeight();
		w = bmp.getWidth();
		if (h > max_h) h = max_h;
		if (w > max_w) w = max_w;
		ll.addView(iv, w, h);

		View v = new View(context);
		// A 300-dp-wide, 2-pixel spacer sets the width of the dialog title.
		ll.addView(v, App.dp(300),2);
		ll.setGravity(Gravity.CENTER);			

		ll.setOrientation(LinearLayout.VERTICAL);
		return ll;
	}

}
