package com.jaldelix.sebc;

import com.jaldelix.sebc.media.Media;

/**
 * The card medium that Card and Authenticator work on; the caller sets it when a card is tapped.
 */
public class NfcEnv {
	public static Media media;
}
