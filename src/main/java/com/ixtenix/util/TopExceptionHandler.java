/*
 * Records uncaught exceptions in a crash log and offers the saved log to the user on a later
 * start. uncaughtException builds a report of the exception, its direct cause, and device and
 * firmware details. It writes the report over the log file, then hands the crash to the handler
 * that was the default when the first instance was built. checkAndShowStackTrace reads that file
 * back into the shared message and opens a dialog to send, delete or keep it. The activity must be
 * set before either dialog method is called.
 */
package com.ixtenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;

public class TopExceptionHandler implements UncaughtExceptionHandler {

	// name of this class
	public static final String className = TopExceptionHandler.class.getName();
	
	// Activity to pass to dialog
	protected Activity activity = null;

	/**
	 * Static and filled only by the first construction, so every instance forwards to the same
	 * handler.
	 */
	private static UncaughtExceptionHandler defaultHandler = null;

	/**
	 * Holds the report text, either built during a crash or read back from the log, which the
	 * dialog shows and sends.
	 */
	private StringBuffer mMsg;
	private FileOutputStream mFos;
	
	//Where to send ER to
	private String email = "crash-reports@app.example";
	//Font size for stack trace message
	private float textSize = 10; //value in sp(Scale independent Pixels)

	// path of the stack trace file
	private static String logPath = null;

	public TopExceptionHandler(Activity activity) {
		this.activity = activity;
		if (defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
	}
	
	@Deprecated
	public TopExceptionHandler(Activity activity, boolean showStackTrace) {
		this(activity);
		if (showStackTrace) {
			checkAndShowStackTrace();
		}
	}
	

	@Override
	public void uncaughtException(Thread t, Throwable error) {
		error.getMessage();

		mMsg = new StringBuffer();
		mMsg.append(error.toString() + "\n");
		StackTraceElement[] elements = error.getStackTrace();
		for (int i = 0; i < elements.length; i++) 
		{
			mMsg.append("    " + elements[i].toString() + "\n");
		}
		mMsg.append("\n\n");
		
		// Only the direct cause is written; deeper causes in the chain are left out.
		Throwable cause = error.getCause();
		if (cause != null) {
			mMsg.append("--------- Cause ---------\n");
			mMsg.append(cause.toString() + "\n\n");
			elements = cause.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				mMsg.append("    " + elements[i].toString() + "\n");
			}
			mMsg.append("-------------------------------\n\n");
		}
		
		// add some infos		
		mMsg.append("--------- Device ---------\n");
		mMsg.append("Brand: " + Build.BRAND+ "\n");
		mMsg.append("Device: " + Build.DEVICE + "\n");
		mMsg.append("Model: " + Build.MODEL+ "\n");
		mMsg.append("Id: " + Build.ID + "\n");
		mMsg.append("Product: " + Build.PRODUCT+ "\n");
		mMsg.append("\n\n");

		mMsg.append("--------- Firmware ---------\n");
		mMsg.append("SDK: " + Build.VERSION.SDK + "\n");
		mMsg.append("Release: " + Build.VERSION.RELEASE+ "\n");
		mMsg.append("Incremental: " + Build.VERSION.INCREMENTAL + "\n");
		mMsg.append("Rooted: " + Util.isDeviceRooted() + "\n");
		mMsg.append("-------------------------------\n\n");

		// write stacktrace to the log file
		try {
			// A FileOutputStream opened without append replaces any earlier log, so only the
			// latest crash is kept. Write failures are ignored so the crash still reaches the
			// default handler.
			mFos = new FileOutputStream(getLogPath());
			mFos.write(mMsg.toString().getBytes());
			mFos.flush();
			mFos.close();
		} catch (IOException e) {
			// ignored, the crash is still passed on below
		}

		// go back to default handler
		defaultHandler.uncaughtException(t, error);
	}
	
	/**
	 * Builds a scrolling text view with the report and a dialog whose buttons delete, email or
	 * keep the log file. Cancelling only dismisses the dialog, leaving the file in place for the
	 * next check.
	 */
	public void showStackTrace()
	{

		//line up view to place to show stack trace
		TextView show = new TextView(this.activity);
		show.setTextSize(textSize);
		show.setMovementMethod(ScrollingMovementMethod.getInstance());
		show.setHorizontallyScrolling(true);
		show.setVerticalScrollBarEnabled(true);
		if (this.mMsg != null) {
			show.setText(this.mMsg.toString());
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setView(show);
		builder.setCancelable(true);
		builder.setOnCancelListener(new OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Delete log", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new File(getLogPath()).delete();
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("Send log", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND); 
				String subject = "Error report: " + TalkingFriendsApplication.getAppName();
				// Adds a note to the front of the report in memory before it becomes the email
				// body.
				mMsg.insert(0, "My app crashed - here is my stack trace. If you fix this I will buy you lots of cookies! ;)\n\n");
				String body = mMsg.toString();

				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
				sendIntent.putExtra(Intent.EXTRA_TEXT, body); 
				sendIntent.setType("message/rfc822");
				activity.startActivity(Intent.createChooser(sendIntent, "Title: " + TalkingFriendsApplication.getAppName() + " crash"));
				// The log is deleted as soon as the chooser is started, whether or not the user
				// sends the email.
				new File(getLogPath()).delete();
				dialog.dismiss();
			}
		});
		// Keeping the file means checkAndShowStackTrace will find it and show this dialog again.
		builder.setNeutralButton("Keep log", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
		
	}
	
	/**
	 * Does nothing when no log file exists; if opening or reading fails, the error is printed and
	 * no dialog is shown.
	 */
	public void checkAndShowStackTrace() {
		File file = new File(getLogPath());
		//read the log to the message if file exists
		if (file.exists()) {
			BufferedReader reader;
			try {
				reader = new BufferedReader(new FileReader(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			// The message is replaced only after the file has opened, so a failed open leaves the
			// previous report in place.
			this.mMsg = new StringBuffer();
			try {
				String line = reader.readLine();
				while (line != null)
					{
						this.mMsg.append(line + "\n");
						line = reader.readLine();
					}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					// ignored
				}
			}
			//show dialog if reading file was succesful
			showStackTrace();
		}
	}
	
	/**
	 * Sets activity, for dialog
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}		
	
	/**
	 * Built on first use from the application's data directory and cached in a static field shared
	 * by all instances.
	 */
	public static String getLogPath() {
		if (logPath == null) {
			logPath = TalkingFriendsApplication.getDataDirectoryPath() + "stacktrace.txt";
		}
		return logPath;
	}
}
