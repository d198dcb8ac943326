/*
 * Quick compose screen that can open the camera at launch, attach the captured photo as a
 * placeholder link, and send the post as a CompositionTask. The composition, the capture path and
 * the toast flag are stored in the saved-instance bundle. A restored composition also keeps the
 * camera from opening again.
 */
package com.solledor.compose;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.solledor.app.GeneratedQuickPostActivity;
import com.solledor.util.MediaScannerTask;

import java.io.File;

public class QuickPostActivity extends GeneratedQuickPostActivity
{
	Composition         comp;	
	String              generated_path;

	/**
	 * Request code checked in onActivityResult to recognise the camera's reply.
	 */
	final static int REQUEST_CAPTURE_PHOTO = 14567;

	/**
	 * Reads the comp field at call time, so it sees the composition assigned in onCreate.
	 */
	PictureTextWatcher picture_text_watcher = new PictureTextWatcher(this)
	{
	  public Composition comp() { return comp; }
	};	

	CounterTextWatcher counter_text_watcher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null && savedInstanceState.containsKey("comp"))
		{
			comp = (Composition) savedInstanceState.get("comp");
			generated_path = savedInstanceState.getString("generated_path");
		} else {
			comp = ComposeIntent.resolve(getIntent());
		}

		tweet().addTextChangedListener(picture_text_watcher);		
		// Both watchers observe the same field; the counter also reacts to account cards in the
		// cash register.
		tweet().addTextChangedListener(counter_text_watcher = new CounterTextWatcher(this,tweet(),count(),cashregister()));

		if (savedInstanceState != null)
		{
			counter_text_watcher.longer_toast_shown = savedInstanceState.getBoolean("longer_toast_shown");			
		}

		send_btn().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				send();
			}
		});				
		
		// The camera opens only on a fresh start, not after recreation with a saved composition.
		if (savedInstanceState == null || !savedInstanceState.containsKey("comp"))
			launch_camera_intent();
		
		// Sets the initial limit from the accounts already selected.
		counter_text_watcher.determine_text_mode();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{				
		if (counter_text_watcher != null) outState.putBoolean("longer_toast_shown", counter_text_watcher.longer_toast_shown);		
		if (comp != null) 
		{
			outState.putSerializable("comp", comp);
			if (generated_path != null) outState.putSerializable("generated_path", generated_path);
		}		
		super.onSaveInstanceState(outState);
	}
	
	void send()
	{
		// Accounts and text are read only at send time, and CompositionTask removes each account
		// as it succeeds.
		comp.accounts = cashregister().selected_accounts();
		comp.text = tweet().getEditableText().toString();
		new CompositionTask(comp).execute();
		// The screen closes at once; the posting continues in PostalService.
		finish();						
	}
	
	void launch_camera_intent()
	{
		if (getIntent() != null && "camera".equals(getIntent().getAction())) 
		{
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			String filename = photo_capture_path();
			
			if (filename == null) return;
			
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filename)));
			startActivityForResult(intent, REQUEST_CAPTURE_PHOTO);
		}
	}
	
	public String photo_capture_path()
	{
		// The name uses seconds, so two captures within the same second share one path.
		String filename = "p_"+(System.currentTimeMillis()/1000)+".jpg";
		File f = new File(Environment.getExternalStorageDirectory() + "/Pictures/SolleDor");
		boolean created_folder = f.mkdirs();
		// mkdirs() returns false when the folder already exists, so existence is checked before
		// giving up.
		if (!created_folder && !f.exists()) return null;
		generated_path = f.getAbsolutePath() +"/"+filename;
		return generated_path;
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);
		
		// Locked so that the setText below is not mistaken for a user deleting a placeholder.
		picture_text_watcher.lock();

		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAPTURE_PHOTO && generated_path!=null) 
		{		
			new MediaScannerTask(this,generated_path).execute();

			// The file and its placeholder are appended together, keeping the nth placeholder
			// matched with the nth file.
			comp.pending_files.add(generated_path);

			String t = tweet().getText().toString();
			// Adds a space only when the text is non-empty and does not already end with one.
			if (!t.endsWith(" ") && t.length()>0) t += " ";
			
			t += Composition.DUMMY_PICTURE_LINK() + " ";
			tweet().setText(t);
	    tweet().setSelection(t.length());
		} 
		else if (resultCode == Activity.RESULT_CANCELED && requestCode == REQUEST_CAPTURE_PHOTO)
		{
			// Cancelling the camera also closes this screen.
			finish();
		}

		picture_text_watcher.unlock();
	}

}
