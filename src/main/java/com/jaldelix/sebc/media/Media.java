package com.jaldelix.sebc.media;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * The card medium: an ISO-DEP (contactless) card channel.
 */
public class Media {
	private final IsoDep isoDep;

	public Media(IsoDep isoDep) {
		this.isoDep = isoDep;
	}

	/** Sends one command APDU; the answer ends with SW1 SW2. */
	public byte[] transceive(byte[] apdu) throws IOException {
		if (!isoDep.isConnected())
			isoDep.connect();
		return isoDep.transceive(apdu);
	}
}
