/*
 * Robolectric test of the PIN pad. It checks what the pad shows, that a full PIN and OK hand a PIN
 * block to the hosting activity, that C, cancel and OK behave correctly, and that a context-built
 * pad works with a four-digit PIN. PinActivity is the host and records each block it receives. The
 * digit keys are labeled in shuffled order, so type finds each digit by the button text rather
 * than by key id.
 */
package com.braratro.securitykeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelledex.hft.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SecurityKeyboardTest {

    /** A screen that shows the pad and takes the encrypted PIN block. */
    public static class PinActivity extends Activity implements SecurityKeyboard.SecureKeyInformer {
        final List<String> blocks = new ArrayList<>();

        @Override
        public String outPutSecuredKey(String securedKey) {
            blocks.add(securedKey);
            return null;
        }
    }

    private PinActivity activity;
    private View pad;

    @Before
    public void showPad() {
        // Builds a new activity every time, so a test that calls showPad again reads its next
        // block at index 0 of a new list.
        activity = Robolectric.buildActivity(PinActivity.class).setup().get();
        WindowManager wm = activity.getWindowManager();
        pad = new SecurityKeyboard(wm, activity).setup("6259960000000000017");
        wm.addView(pad, new WindowManager.LayoutParams());
        SecurityKeyboard.setRechargeAmount("50.00");
    }

    private void type(String digits) {
        for (char c : digits.toCharArray())
            for (int i = 0; i <= 9; i++) {
                Button key = pad.findViewById(keyId(i));
                if (key.getText().toString().equals(String.valueOf(c))) key.performClick();
            }
    }

    private static int keyId(int i) {
        int[] ids = {R.id.digitkeypad_0, R.id.digitkeypad_1, R.id.digitkeypad_2, R.id.digitkeypad_3, R.id.digitkeypad_4,
                R.id.digitkeypad_5, R.id.digitkeypad_6, R.id.digitkeypad_7, R.id.digitkeypad_8, R.id.digitkeypad_9};
        return ids[i];
    }

    @Test
    public void padShowsAmountMaskedCardAndShuffledDigits() {
        assertEquals("50.00", ((TextView) pad.findViewById(R.id.digit_sum_txt)).getText().toString());
        // The card number is masked to its first four and last three digits.
        assertEquals("6259**** **** ****017", ((TextView) pad.findViewById(R.id.digit_bankCardID_txt)).getText().toString());
        Set<String> digits = new HashSet<>();
        for (int i = 0; i <= 9; i++) digits.add(((Button) pad.findViewById(keyId(i))).getText().toString());
        assertEquals(10, digits.size());
    }

    @Test
    public void sixDigitsAndOkGiveTheEncryptedPinBlockCClearsCancelRemoves() {
        View ok = pad.findViewById(R.id.digitkeypad_ok);
        type("123457");
        assertTrue(ok.isEnabled());
        // C empties the sixth box and disables OK; only one digit is typed afterwards, so the test
        // relies on C removing just the last digit.
        pad.findViewById(R.id.digitkeypad_c).performClick();
        assertFalse(ok.isEnabled());
        assertEquals("", ((EditText) pad.findViewById(R.id.digit_edit_6)).getText().toString());
        type("6");
        ok.performClick();
        assertEquals(1, activity.blocks.size());
        // 512 upper-case hex characters, a 256-byte block; OK also takes the pad off the window.
        assertTrue(activity.blocks.get(0).matches("[0-9A-F]{512}"));
        assertNull(pad.getParent());

        // Saved before showPad replaces the activity and its list of blocks.
        String first = activity.blocks.get(0);
        showPad();
        type("654321");
        pad.findViewById(R.id.digitkeypad_ok).performClick();
        assertNotEquals(first, activity.blocks.get(0));

        showPad();
        // Cancel goes through the static vanish listener, which here removes the view.
        SecurityKeyboard.DigitPasswordKeypadVanishOnclickListener(v -> SecurityKeyboard.ViewRemove());
        pad.findViewById(R.id.pay_cancel_btn).performClick();
        assertNull(pad.getParent());
    }

    @Test
    public void padOfContextSetUpAgainWithNoCardNumberTakesFourDigitPin() {
        // Built from a context only and set up twice, the second time with no card number, to show
        // that a second setup still gives a working pad.
        SecurityKeyboard keyboard = new SecurityKeyboard(activity);
        keyboard.setup("6259960000000000017");
        pad = keyboard.setup("");
        activity.getWindowManager().addView(pad, new WindowManager.LayoutParams());
        // Four boxes instead of six, so OK is enabled after the fourth digit and the box shows a
        // mask dot.
        keyboard.initInputLable("", 4);
        type("1234");
        assertEquals("●", ((EditText) pad.findViewById(R.id.digit_edit_4)).getText().toString());
        View ok = pad.findViewById(R.id.digitkeypad_ok);
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(activity.blocks.get(0).matches("[0-9A-F]{512}"));
        assertNull(pad.getParent());
    }
}
