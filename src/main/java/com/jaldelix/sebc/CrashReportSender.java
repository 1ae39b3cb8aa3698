package com.jaldelix.sebc;

import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * Writes a crash report (device, system and the beam token of the session) to the application's files,
 * where the next start can pick it up.
 */
public class CrashReportSender extends Thread {
	static final String REPORT = "nfc_crash_report.txt";
	private final NFCrashHandler handler;

	public CrashReportSender(NFCrashHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		Nfcbeam beam = NFCrashHandler.getNfcbeam();
		String report = "model=" + Build.MODEL + "\nsdk=" + Build.VERSION.SDK_INT + "\ntime=" + System.currentTimeMillis()
				+ "\ntoken=" + (beam == null ? "" : beam.getToken()) + "\n";
		try (FileOutputStream out = handler.mContext.openFileOutput(REPORT, android.content.Context.MODE_APPEND)) {
			out.write(report.getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e(NFCrashHandler.TAG, "crash report not written", e);
		}
	}
}
