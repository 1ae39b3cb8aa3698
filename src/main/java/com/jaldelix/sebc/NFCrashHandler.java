/*
 * Singleton that, in init, installs itself as the process-wide uncaught exception handler, checks
 * the API level and creates the shared Nfcbeam. When a thread dies it starts a CrashReportSender,
 * waits three seconds and kills the process; only a null throwable with a saved previous handler
 * is passed on.
 */
package com.jaldelix.sebc;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public class NFCrashHandler implements Thread.UncaughtExceptionHandler {

	private static NFCrashHandler instance = new NFCrashHandler();
	public static final String TAG = "CrashHandler";

	private static Nfcbeam nfcbeam = null;
	Context mContext;
	// default handler
	private Thread.UncaughtExceptionHandler defaultHandler;

	// private constructor
	private NFCrashHandler() {
	}

	public static NFCrashHandler getInstance() {
		return instance;
	}

	public static Nfcbeam getNfcbeam() {
		return nfcbeam;
	}

	public Nfcbeam init(Activity activity, Handler handler)
			throws BeamCheckException {
		mContext = activity.getApplicationContext();
		// The previous handler is saved first so it stays reachable; installation happens even
		// when the level check below throws.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this); // set exception
															// handler

		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 > Build.VERSION.SDK_INT) {
			throw new BeamCheckException("android level is below 15!");
		}
		// Kept static so getNfcbeam returns it; it stays null until init succeeds.
		nfcbeam = new Nfcbeam(activity, handler);
		return nfcbeam;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		boolean handleSucess = false;
		if (ex == null) {
			handleSucess = false;
		} else {
			new CrashReportSender(this).start();
			handleSucess = true;
		}
		// A null throwable with no previous handler also falls through to the kill branch.
		if (!handleSucess && defaultHandler != null) {
			// if unhandled, pass to system
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// if handled, exit manually
			try {
				// Gives the report sender thread three seconds before the process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e(TAG, "error : ", e);
			}

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

}
