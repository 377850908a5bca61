package com.peltatia.plugin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class WatermeLoanPlugin extends CordovaPlugin
{
	@Override
	protected void pluginInitialize() {
		if (cordova != null && cordova.getActivity() != null)
		{
			if (cordova.getActivity().getIntent() != null)
			{
				if (cordova.getActivity().getIntent().getData() != null)
				{
					filePath = cordova.getActivity().getIntent().getData().toString();
					if (filePath.startsWith("file://")) {
						String path = Uri.parse(filePath).getPath();
						readFileText(path);
					} else if (filePath.startsWith("content://")) {
						// create a copy of this file in the cache directory
						String fileName = "Unknown.md~";
			            final Intent intent = cordova.getActivity().getIntent();
			    		if (intent != null && intent.getData() != null) {
			    			// The cursor may be null or empty, so hasRow guards each column
			    			// lookup; with no row the name stays "Unknown.md~".
			    			Cursor cursor = cordova.getActivity().getContentResolver().query(intent.getData(), null, null, null, null);
			    			boolean hasRow = cursor != null && cursor.moveToFirst();
			    	        int displayNameIndex = hasRow ? cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) : -1;
			    	        if (displayNameIndex >= 0) {
			    	            String displayName = cursor.getString(displayNameIndex);
			    	            if (displayName != null) {
			    	                // Only the last path segment is kept, so a display name of
			    	                // "docs/notes.md" gives the cache file "notes.md~".
			    	                displayName = new File(displayName).getName();
			    	            }
			    	            // A null display name becomes the text "null~" here.
			    	            fileName = displayName + "~";
			    	        }
			    	        int mimeTypeIndex = hasRow ? cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE) : -1;
			    	        if (mimeTypeIndex >= 0) {
			    	        	String mimeType = cursor.getString(mimeTypeIndex);
			    	        }
			    	        int dataIndex = hasRow ? cursor.getColumnIndex(MediaStore.MediaColumns.DATA) : -1;
			    	        if (dataIndex >= 0) {
			    	        	String absoluteFilePath = cursor.getString(dataIndex);
			    	        }
			    	        if (cursor != null) cursor.close();
							final Uri uri = cordova.getActivity().getIntent().getData();
							if (uri != null)
							{
								try
								{
									InputStream input = cordova.getActivity().getContentResolver().openInputStream(uri);
									if (input != null)
									{
										String cacheFilePath = cordova.getActivity().getCacheDir().getPath() + "/" + fileName;
										// filePath is switched to the cache path before any bytes
										// are written, so it already names the copy if writing
										// then throws.
										filePath = "file://" + cacheFilePath;
										FileOutputStream fOut = new FileOutputStream(cacheFilePath);
										byte[] buffer = new byte[1024] ;
										int count;
										// Copies in 1024-byte chunks; read returns -1 at end of
										// stream, which ends the loop.
										while ((count = input.read(buffer)) > 0) {
									    	fOut.write(buffer, 0, count);
										}
										fOut.close();
										input.close();
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
			    		}
					}
				}
			}
		}
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		// Unknown actions return false, which Cordova treats as not handled.
		boolean actionResult = true;
		if (action.equals("getFilePath")) {
			// Only fileCorrupted selects the error path; a "file not found" or "too long" message
			// alone still returns filePath.
			if (fileCorrupted) {
				callbackContext.error(this.errorMessage);
			} else {
				callbackContext.success(this.filePath);
			}
	    }
	    else if (action.equals("sendHtmlEmail")) {
	    	sendHtmlEmail();
	    	// Success is reported as soon as the chooser starts, whether or not a message is
	    	// actually sent.
	    	callbackContext.success("email sent");
	    }
		else
		{
			actionResult = false;
		}
		return actionResult;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public void onPause(boolean multitasking) {
		
	}

	@Override
	public void onResume(boolean multitasking) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onNewIntent(Intent intent) {
		
	}

	@Override
	public void onDestroy() {

	}

	private String filePath = null;
	private boolean fileCorrupted = false;
	private boolean fileTooLong = false;
	private String errorMessage = "";
	
	/**
	 * Reads UTF-8 lines and joins them without separators. It returns null for a missing file or
	 * the first U+FFFD. It returns the text otherwise, or "" if an exception is caught.
	 */
	private String readFileText(String filename)
	{
		String text = "";
		try
		{
			File file = new File(filename);
			if (!file.exists())
			{
				this.errorMessage = "file not found: " + filename;
				return null;
			}
			InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuffer stringBuffer = new StringBuffer();
			String aLine;
			int lineIndex = 0;
			while ((aLine = bufferedReader.readLine()) != null)
			{
				lineIndex++;
				for (int i = 0; i < aLine.length(); i++)
				{
					// U+FFFD replacement character: the bytes were not valid UTF-8
					if (aLine.charAt(i) == 65533)
					{
						this.fileCorrupted = true;
						// lineIndex counts from 1, so a bad character on the third line reports "(
						// L.3 )".
						this.errorMessage = "file " + filename + " seems to be corrupted  ( L." + lineIndex + " ) ";
						if (filename.contains("sdcard"))  this.errorMessage += " ,  check your sdcard !"; 
						bufferedReader.close();
						return null;
					}
				}
				stringBuffer.append(aLine);
			}
			bufferedReader.close();
			text = stringBuffer.toString();
			// The check runs after the whole file is read, so a 1001-line file still returns its
			// text but sets fileTooLong and the message.
			if (lineIndex > 1000)
			{
				this.fileTooLong = true;
				this.errorMessage = "file " + filename + " is too long  ( " + lineIndex +  " lines ) ";
				this.errorMessage += " ,  this is a temporary limitation due to a bug.";
			}
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return text;
	}
	private void sendHtmlEmail()
	{
	    String recipient = "recipient@mail.example";

	    final String subject = "Subject text here";
	    final String body = "<p><b>Some Content</b></p>"
	            + "<a>http://www.google.com</a>"
	            + "<small><p>More content</p></small>";

	    // ACTION_SENDTO with a mailto: URI offers only apps that handle email addresses.
	    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
	            "mailto:" + recipient));

	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    // Html.fromHtml turns the markup into styled text for the body.
	    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

	    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK, so
	    // the chooser intent carries it too.
	    Context context = this.cordova.getActivity().getApplicationContext();

	    context.startActivity(Intent.createChooser(emailIntent, "Send email...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
