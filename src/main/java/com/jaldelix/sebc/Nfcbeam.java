/*
 * Connects the app to Android Beam. When the device has a default NFC adapter, the object
 * registers itself for two callbacks: building the outgoing message and being told the push
 * finished. Each beam sends one MIME record holding a new random UUID, kept as the token. A
 * finished push posts MESSAGE_SENT to the handler.
 */
package com.jaldelix.sebc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Handler;

import java.nio.charset.Charset;
import java.util.UUID;

public class Nfcbeam implements NfcAdapter.CreateNdefMessageCallback,NfcAdapter.OnNdefPushCompleteCallback {
	
	/**
	 * Sent as the what field of the message posted in onNdefPushComplete.
	 */
	public static final int MESSAGE_SENT = -268435455;
	
	private NfcAdapter mNfcAdapter = null;
	private String token;
    private Handler mHandler;
    private boolean isSupportNFC = false;
    
	public Nfcbeam(Activity activity, Handler mHandler)
    {
		mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		if (mNfcAdapter != null)
		{
			isSupportNFC = true;
		}
		// The handler is stored only here, so it stays null when the device has no adapter.
		if (isSupportNFC)
		{
	      mNfcAdapter.setNdefPushMessageCallback(this, activity);
	      mNfcAdapter.setOnNdefPushCompleteCallback(this, activity);
	      this.mHandler = mHandler;
		}
    }
	
	public NdefRecord createMimeRecord(String mimeType, String message)
    {
		// A UUID string is pure ASCII, so its 36 characters become 36 payload bytes, with an empty
		// record id.
		byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
		
		return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0],
				message.getBytes(Charset.forName("US-ASCII")));
    }
	
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {   
		// Each beam overwrites the token, so getToken returns the latest UUID sent, or null before
		// the first beam.
		this.token = UUID.randomUUID().toString();
	    return new NdefMessage(
	    		new NdefRecord[] { createMimeRecord(
	                    "application/vnd.com.example.android.beam", token ) });
    }
	
	public String getToken() {
		return token;
	}

	public NfcAdapter getmNfcAdapter() {
		return mNfcAdapter;
	}

	public boolean isSupportNFC() {
		return isSupportNFC;
	}

	@Override
	public void onNdefPushComplete(NfcEvent event) {
		 mHandler.obtainMessage(MESSAGE_SENT).sendToTarget();
	}

	public void setSupportNFC(boolean isSupportNFC) {
		this.isSupportNFC = isSupportNFC;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setmNfcAdapter(NfcAdapter mNfcAdapter) {
		this.mNfcAdapter = mNfcAdapter;
	}

	@Override
	public String toString() {
		return "Nfcbeam [mNfcAdapter=" + mNfcAdapter + ", gUUID=" + token
				+ ", mHandler=" + mHandler + ", isSupportNFC=" + isSupportNFC
				+ "]";
	}
}
