package com.pelledex.sim;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Stand-in (host side): joins android.nfc.tech.IsoDep to the simulated card in the field. A card
 * that was removed fails connect and every command as a lost tag; one removed while it
 * processes a command has its answer lost.
 */
@Implements(IsoDep.class)
public class ShadowSimIsoDep extends ShadowIsoDep {

    @Implementation
    @Override
    protected void connect() throws IOException {
        SimCard card = SimCard.current;
        if (card == null || card.removed) throw new TagLostException("Tag was lost.");
        super.connect();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        SimCard card = SimCard.current;
        if (!isConnected()) throw new IOException("Not connected");
        if (card == null || card.removed) throw new TagLostException("Tag was lost.");
        byte[] answer = card.transmit(apdu);
        if (card.removed) throw new TagLostException("Tag was lost."); // left the field mid-command
        return answer;
    }
}
