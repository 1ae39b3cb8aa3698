package com.pelledex.sim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in (host side): the phone's NFC part. Gives the phone an enabled NFC adapter and "taps"
 * a simulated card: builds the ISO-DEP tag and delivers the tag intent to a resumed activity.
 */
public class NfcHost {

    public static void enableNfc() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** Puts the card in the field and returns the intent the system delivers for it. */
    public static Intent tagIntent(SimCard card) {
        SimCard.current = card;
        card.removed = false;
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    public static void tap(ActivityController<?> controller, SimCard card) {
        controller.newIntent(tagIntent(card));
    }
}
