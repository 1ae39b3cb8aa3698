/*
 * Shows a numeric PIN pad whose keys carry shuffled digits, and turns the entered PIN into a hex
 * string that is handed back through SecureKeyInformer. Construct the view first, then call setup,
 * which inflates the layout, looks up every widget by resource name, wires the two click listeners
 * and assigns a random digit to each key. Digit clicks build digitnum and show its length as dots
 * in six slots. The OK click XORs an ISO 9564 format 0 style PIN block with a PAN block, pads the
 * result PKCS#1 type 2 style, applies raw RSA with the embedded modulus and passes the hex result
 * to outPutSecuredKey. The window manager, root view, card text views and cardID are static, so
 * the static helpers act on whichever instance ran setup last and need setup to have run.
 */
package com.braratro.securitykeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

/**
 * Used as a holder of keypad state and listeners rather than as a drawn view; the visible UI is
 * the separately inflated root v, which this class never lays out itself.
 */
@SuppressLint("TrulyRandom")
public class SecurityKeyboard extends View {
	/**
	 * Receives the final hex result; it is set from the Context passed to a constructor.
	 */
	private SecureKeyInformer secureKeyInformer;

	/**
	 * Implemented by the host Context to be handed the finished hex string once the full PIN is
	 * confirmed.
	 */
	public interface SecureKeyInformer {
		public String outPutSecuredKey(String securedKey);
	}

	/**
	 * Shared by all instances and overwritten by each constructor; used only to remove v.
	 */
	private static WindowManager windowmanager = null;
	private static View v;
	private static TextView digit_sum_txt, digit_bankCardID_txt;
	private static Button pay_cancel_btn;
	/**
	 * Copy of the card number from the latest setup, read by the static setRechargeAmount for the
	 * masked label.
	 */
	private static String cardID = "";
	private Context ctx = null;
	private Button digitkeypad_c, digitkeypad_ok, digitkeypad_1,
			digitkeypad_2, digitkeypad_3, digitkeypad_4, digitkeypad_5,
			digitkeypad_6, digitkeypad_7, digitkeypad_8, digitkeypad_9,
			digitkeypad_0;
	private EditText digitkeypad_edittext;
	/**
	 * Digits entered so far in plain form; the OK listener appends F padding to it, and setup
	 * clears it again.
	 */
	private String digitnum = "";
	/**
	 * Required PIN length: digit keys stop accepting input at this count, and OK is enabled and
	 * the result reported only when it is reached.
	 */
	private int length = 6;
	private EditText digit_edit_1, digit_edit_2, digit_edit_3, digit_edit_4,
			digit_edit_5, digit_edit_6;
	private String pan = null;
	private String symbol = "●";
	/**
	 * The six dot slots in display order, so slot i shows a dot while at least i+1 digits are
	 * entered.
	 */
	private List<EditText> list = new ArrayList<EditText>();
	/**
	 * keyDigits[k] is the digit shown on and entered by key k; setup fills it with a new
	 * permutation of 0-9.
	 */
	private int[] keyDigits;
	public static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * RSA modulus as a hex string; it is paired with public exponent 65537, and its character
	 * count also fixes the length of the padded block.
	 */
	private final String pubKey = "B845AC7A35E1E684C086105129C3994E13EB5B169146D52699E0B3D3A547FD628A19BB46D108E3AAF070B7625053DECD4C6CA98CD277893769FD7586233CABFF33079F185D820DA876596CA7D19F9A773913926BCD136E469019C1E5D47BF13E4DEF5C402F9AF8A31B42A5243453EBD4D0D96C70D2023C11CDA907F9990B4FFC2C8AF5E7AA66CEE42D94BC3904A64C051E6F05EF426AA18BF0FBACFB4AE5BBB36D4206ADAE9A0F9F4B0ADA04D1A2320BEEE1A27246CD14681AEF84F42D8B1EFE800E3D7146ADAFCE97884CC349680BF571C7814C2AF088F90648947E77A5140439984610D6780FA92F564F98A3A23931D971E600C9DDBB1B2A37A4727C42C313";

	/**
	 * The host context is cast to SecureKeyInformer without a check, so a context that does not
	 * implement it throws ClassCastException here.
	 */
	public SecurityKeyboard(WindowManager windowmanager, Context ctx) {
		super(ctx);
		SecurityKeyboard.windowmanager = windowmanager;
		this.ctx = ctx;
		keyDigits = null;

		secureKeyInformer = (SecureKeyInformer) ctx;
	}

	/**
	 * Gets the window manager from the context and takes the callback only when the context
	 * implements SecureKeyInformer, leaving it null otherwise.
	 */
	public SecurityKeyboard(Context ctx) {
		super(ctx);
		this.ctx = ctx;
		SecurityKeyboard.windowmanager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		if (ctx instanceof SecureKeyInformer) {
			secureKeyInformer = (SecureKeyInformer) ctx;
		}
	}

	/**
	 * Empty because this view has no children of its own to position.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	}

	/**
	 * digitkeypad_edittext is assigned only in setup, so call this after setup; the password
	 * variation masks the text, the visible variation shows it.
	 */
	public void setEditTextIsPwd(boolean isPwd) {
		if (isPwd) {
			digitkeypad_edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			digitkeypad_edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}

	/**
	 * Returns the inflated root for the caller to show. Each widget is found through getIdentifier
	 * by name, so the host package must provide the security_keyboard layout and these exact ids
	 * and drawables.
	 */
	public View setup(String strCardID) {

		pan = strCardID;
		digitnum = "";
		cardID = pan;
		LayoutInflater lif = LayoutInflater.from(ctx);
		String szPackageName = ctx.getPackageName();
		v = lif.inflate(getResources().getIdentifier("security_keyboard",
				"layout", szPackageName), null);

		Log.i("securitykeyboard", "finish inflate");
		digit_edit_1 = (EditText) v.findViewById(getResources().getIdentifier(
				"digit_edit_1", "id", szPackageName));
		digit_edit_2 = (EditText) v.findViewById(getResources().getIdentifier(
				"digit_edit_2", "id", szPackageName));
		digit_edit_3 = (EditText) v.findViewById(getResources().getIdentifier(
				"digit_edit_3", "id", szPackageName));
		digit_edit_4 = (EditText) v.findViewById(getResources().getIdentifier(
				"digit_edit_4", "id", szPackageName));
		digit_edit_5 = (EditText) v.findViewById(getResources().getIdentifier(
				"digit_edit_5", "id", szPackageName));
		digit_edit_6 = (EditText) v.findViewById(getResources().getIdentifier(
				"digit_edit_6", "id", szPackageName));
		// The list is cleared first so that repeated setup calls keep exactly six slots instead of
		// adding six more each time.
		list.clear();
		list.add(digit_edit_1);
		list.add(digit_edit_2);
		list.add(digit_edit_3);
		list.add(digit_edit_4);
		list.add(digit_edit_5);
		list.add(digit_edit_6);
		pay_cancel_btn = (Button) v.findViewById(getResources().getIdentifier(
				"pay_cancel_btn", "id", szPackageName));
		digit_sum_txt = (TextView) v.findViewById(getResources().getIdentifier(
				"digit_sum_txt", "id", szPackageName));
		digit_bankCardID_txt = (TextView) v.findViewById(getResources()
				.getIdentifier("digit_bankCardID_txt", "id", szPackageName));

		digitkeypad_1 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_1", "id", szPackageName));
		digitkeypad_2 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_2", "id", szPackageName));
		digitkeypad_3 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_3", "id", szPackageName));
		digitkeypad_4 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_4", "id", szPackageName));
		digitkeypad_5 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_5", "id", szPackageName));
		digitkeypad_6 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_6", "id", szPackageName));
		digitkeypad_7 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_7", "id", szPackageName));
		digitkeypad_8 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_8", "id", szPackageName));
		digitkeypad_9 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_9", "id", szPackageName));
		digitkeypad_0 = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_0", "id", szPackageName));
		digitkeypad_ok = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_ok", "id", szPackageName));
		digitkeypad_c = (Button) v.findViewById(getResources().getIdentifier(
				"digitkeypad_c", "id", szPackageName));
		digitkeypad_edittext = (EditText) v.findViewById(getResources()
				.getIdentifier("digitpadedittext", "id", szPackageName));

		Log.i("securitykeyboard", "finish find view ok");

		if (digitkeypad_1 == null) {
			Log.i("securitykeyboard", "digitkeypad_1 null");
		} else {
			Log.i("securitykeyboard", "digitkeypad_1 ok");
		}

		// A single listener serves all ten digit keys and the delete key; it tells them apart by
		// view id.
		DigitPasswordKeypadOnClickListener dkol = new DigitPasswordKeypadOnClickListener(
				szPackageName);
		digitkeypad_1.setOnClickListener(dkol);
		digitkeypad_2.setOnClickListener(dkol);
		digitkeypad_3.setOnClickListener(dkol);
		digitkeypad_4.setOnClickListener(dkol);
		digitkeypad_5.setOnClickListener(dkol);
		digitkeypad_6.setOnClickListener(dkol);
		digitkeypad_7.setOnClickListener(dkol);
		digitkeypad_8.setOnClickListener(dkol);
		digitkeypad_9.setOnClickListener(dkol);
		digitkeypad_0.setOnClickListener(dkol);
		digitkeypad_c.setOnClickListener(dkol);

		digitkeypad_ok
				.setOnClickListener(new DigitPasswordKeypadFinishOnClickListener(
						szPackageName));

		Log.i("securitykeyboard", "finish find view ok");
		// OK stays disabled until the digit listener sees digitnum reach the required length.
		digitkeypad_ok.setEnabled(false);
		digitkeypad_ok.setBackgroundResource(getResources().getIdentifier(
				"pay_key_nobtn", "drawable", szPackageName));
		Log.i("securitykeyboard", "keyboard_grey_c find view ok");

		// A fresh shuffle on every setup; each key label and its entered digit both come from
		// keyDigits at the key's index, so what is shown always matches what is entered.
		keyDigits = this.getRandomSequence(10);
		Log.i("securitykeyboard", "random view ok");
		digitkeypad_0.setText(String.valueOf(keyDigits[0]));
		digitkeypad_1.setText(String.valueOf(keyDigits[1]));
		digitkeypad_2.setText(String.valueOf(keyDigits[2]));
		digitkeypad_3.setText(String.valueOf(keyDigits[3]));
		digitkeypad_4.setText(String.valueOf(keyDigits[4]));
		digitkeypad_5.setText(String.valueOf(keyDigits[5]));
		digitkeypad_6.setText(String.valueOf(keyDigits[6]));
		digitkeypad_7.setText(String.valueOf(keyDigits[7]));
		digitkeypad_8.setText(String.valueOf(keyDigits[8]));
		digitkeypad_9.setText(String.valueOf(keyDigits[9]));

		Log.i("securitykeyboard", "securitykeyboard setup ok");
		return v;
	}

	/**
	 * Needs setup to have run, since it writes to the static text views. 16-digit numbers show the
	 * first 4 digits, "**** ****" and the last 4, 19-digit numbers show the first 4, "**** ****
	 * ****" and the last 3, and any other length is shown unmasked.
	 */
	public static void setRechargeAmount(String amount) {

		digit_sum_txt.setText(amount);
		digit_bankCardID_txt.setText(cardID);
		if (!TextUtils.isEmpty(cardID)) {
			if (cardID.length() == 16) {
				String new_name = cardID.substring(0, 4) + "**** ****"
						+ cardID.substring(cardID.length() - 4, cardID.length());
				digit_bankCardID_txt.setText(new_name);
			} else if (cardID.length() == 19) {
				String new_name = cardID.substring(0, 4)
						+ "**** **** ****"
						+ cardID.substring(cardID.length() - 3, cardID.length());
				digit_bankCardID_txt.setText(new_name);

			}
		}
	}

	/**
	 * Builds a uniform random permutation of 0..scale-1 by drawing without replacement: each pick
	 * takes a random index in the live prefix, outputs it, and fills the hole with the last live
	 * value before shrinking the prefix.
	 */
	private int[] getRandomSequence(int scale) {

		int[] sequence = new int[scale];
		int[] output = new int[scale];

		for (int i = 0; i < scale; i++) {
			sequence[i] = i;
		}

		Random random = new SecureRandom();
		int end = scale - 1;
		// Example with scale 3: sequence {0,1,2}, draw 1 gives output 1 and sequence {0,2}; draw 0
		// gives output 0 and leaves {2}; the last pick must be 2, so the output is {1,0,2}.
		for (int i = 0; i < scale; i++) {
			int num = random.nextInt(end + 1);
			output[i] = sequence[num];
			sequence[num] = sequence[end];
			end--;
		}
		return output;
	}

	/**
	 * Returns length hex characters drawn from 1-F, or null when length is below 1; with no '0'
	 * digit, every byte that two characters form is nonzero.
	 */
	private String getRandomString(int length) {
		if (length < 1) {
			return null;
		}
		String randomString = "";
		char[] c = new char[1];
		String tmp = "";
		Random random = new SecureRandom();
		for (int i = 0; i < length; i++) {
			// Redraws whenever the digit is 0, so each character is uniform over the 15 remaining
			// values.
			do {
				int r = random.nextInt(16);// 0-15
				c[0] = HEX[r & 0x0F];
				tmp = new String(c);
			} while (tmp.equals("0"));
			randomString += tmp;
		}
		return randomString;
	}

	/**
	 * The modulus is read as base-16 and the exponent as base-10, so "65537" means the decimal
	 * value.
	 */
	public static PublicKey getPublicKey(String modulus, String publicExponent)
			throws Exception {
		BigInteger m = new BigInteger(modulus, 16);
		BigInteger e = new BigInteger(publicExponent);
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(keySpec);
	}

	/**
	 * Uses the provider's default RSA transformation and returns null after printing the stack
	 * trace on any failure.
	 */
	public static byte[] encryptData(byte[] data, PublicKey publicKey) {
		byte[] encryptedData = null;
		try {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			encryptedData = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedData;
	}

	/**
	 * Removes trailing copies of unwantedChar, compared one character at a time. Example: "1234FF"
	 * with "F" gives "1234". Null or empty input, or input made only of that character, gives
	 * null.
	 */
	public static String trimStringRight(String str, String unwantedChar) {
		String result = null;
		if (str == null || str.length() < 1) {
			return result;
		}
		int i, len;
		String sc;

		i = len = str.length();
		for (; i > 0; i--) {
			sc = str.substring(i - 1, i);
			if (!sc.equals(unwantedChar)) {
				break;
			}
		}
		// i is 0 only when every character matched, and that case gives null rather than an empty
		// string.
		if (i > 0) {
			result = str.substring(0, i);
		}
		return result;
	}
	
	/**
	 * 将int转为字节数组大端
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] intToBytes(int value) {
		// Big-endian order, most significant byte first: 0x01020304 becomes {1,2,3,4}.
		byte[] src = new byte[4];
		src[0] = (byte) ((value >>> 24) & 0xFF);
		src[1] = (byte) ((value >>> 16) & 0xFF);
		src[2] = (byte) ((value >>> 8) & 0xFF);
		src[3] = (byte) (value & 0xFF);
		return src;
	}
	
	/**
	 * 将每个字节的低4位转为一个16进制字符
	 * 
	 * @param bytes
	 * @return
	 */
	public static String bytesToHexString(byte[] bytes,int offset,int length) {
		String result = null;
		// Null, a negative offset, a length below 1 or a range past the array end all give null.
		if (bytes == null || offset<0||length < 1) {
			return result;
		}
		int bytesLen = bytes.length;
		if (bytesLen < offset+length) {
			return result;
		}
			char[] ret = new char[length];

			// One character per byte from its low nibble only, so byte 0x3A gives "A"; the mask
			// also removes sign extension from negative bytes.
			for (int i = offset, j = 0, len = offset + length; i <len; i++, j++) {
				int v = bytes[i];
				ret[j] = HEX[v & 0x0F];
			}
		
		result = new String(ret);

		return result;
	}
	
	/**
	 * 将字节数组转为16进制字符串
	 * 
	 * @param b
	 * @return
	 */
	public static String bytesToHexString2(byte[] bytes,int offset,int length) {
		String result = null;
		if (bytes == null || offset<0||length < 1) {
			return result;
		}
		int bytesLen = bytes.length;
		if (bytesLen < offset+length) {
			return result;
		}
		// Two characters per byte, high nibble first; byte 0xAB (-85 as a Java byte) gives "AB"
		// because each shift is masked to 4 bits.
		char[] ret = new char[length*2];

		for (int i = offset, j = 0, len = offset + length; i < len; i++) {

			int v = bytes[i];

			ret[j++] = HEX[(v >> 4) & 0x0F];
			ret[j++] = HEX[v & 0x0F];
		}

		result = new String(ret);

		return result;
	}

	/**
	 * 16进制字符串转为字节数组
	 * 
	 * @param str
	 * @return
	 */
	public static byte[] hexStringToBytes(String str) {
		byte[] result = null;
		// Null, empty or odd-length input gives null, because each output byte needs exactly two
		// characters.
		if (str == null) {
			return result;
		}
		int len = str.length();
		if (len < 1) {
			return result;
		}
		if (len % 2 != 0) {
			return result;
		}
		result = new byte[len / 2];
		// Uses the platform default charset; the range checks below accept only ASCII 0-9, A-F and
		// a-f.
		byte[] temp = str.getBytes();
		for (int i = 0, j = 0, value; i < len; i = i + 2, j++) {
			// Maps one character to 0-15, with -1 for anything outside 0-9, A-F and a-f, which
			// makes the whole conversion return null.
			value = (temp[i] & 0xff) >= '0' && (temp[i] & 0xff) <= 0x39 ? (temp[i] & 0xff)
					- '0'
					: (temp[i] & 0xff) >= 'A' && (temp[i] & 0xff) <= 0x46 ? (temp[i] & 0xff)
							- 'A' + 10 : (temp[i] & 0xff) >= 'a'
							&& (temp[i] & 0xff) <= 0x66 ? (temp[i] & 0xff) - 'a'
							+ 10 : -1;
			if (value < 0 || value > 15) {
				return null;
			}
			int iVal = value << 4;
			value = (temp[i + 1] & 0xff) >= '0' && (temp[i + 1] & 0xff) <= 0x39 ? (temp[i + 1] & 0xff)
					- '0'
					: (temp[i + 1] & 0xff) >= 'A'
							&& (temp[i + 1] & 0xff) <= 0x46 ? (temp[i + 1] & 0xff)
							- 'A' + 10
							: (temp[i + 1] & 0xff) >= 'a'
									&& (temp[i + 1] & 0xff) <= 0x66 ? (temp[i + 1] & 0xff)
									- 'a' + 10
									: -1;
			if (value < 0 || value > 15) {
				return null;
			}
			iVal += value;
			// Example: "1a" gives 1<<4 plus 10, which is 26, stored as byte 0x1A.
			iVal &= 0xFF;
			result[i / 2] = (byte) iVal;
		}
		return result;
	}

	/**
	 * 对数组进行异或运算，返回-1为错误
	 * 
	 * @param shrData
	 * @return
	 */
	public static int calculateXor(int[] shrData) {
		// Folds all elements with XOR, so {1,2,3} gives 0; null or empty input gives -1.
		int shrResult = -1;
		if (shrData == null) {
			return shrResult;
		}
		int length = shrData.length;
		if (length > 0) {
			shrResult = shrData[0];
			for (int i = 1; i < length; i++) {
				shrResult = shrResult ^ shrData[i];
			}
		}
		return shrResult;
	}

	/**
	 * RSA用公钥无填充运算(解密模式)，传回字节数组
	 * 
	 * @param EncryptText
	 * @param publicKey
	 * @param bBase64
	 * @return
	 * @throws Exception
	 */
	public static byte[] RSAPubDecrypt(String EncryptText, PublicKey publicKey,
			boolean bBase64) throws Exception {
		// NoPadding applies the bare RSA modular exponentiation with the key's exponent, so the
		// input must already be a block as long as the modulus, like the one the OK listener
		// builds.
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] enBytes = null;
		if (bBase64) {
			enBytes = cipher.doFinal(Base64.decode(EncryptText, Base64.DEFAULT));
		} else {
			// When not Base64, the text is read as hex; hex that does not parse gives null input
			// to doFinal.
			enBytes = cipher.doFinal(hexStringToBytes(EncryptText));
		}
		return enBytes;
	}

	/**
	 * Needs setup to have run, since pay_cancel_btn is assigned there.
	 */
	public static void DigitPasswordKeypadVanishOnclickListener(
			OnClickListener onClickListener) {
		pay_cancel_btn.setOnClickListener(onClickListener);
	}

	public static void ViewRemove() {
		RemovePasswordKey();
	}

	/**
	 * Removes the root from the setup of whichever instance ran last, because v is static.
	 */
	public static void RemovePasswordKey() {
		windowmanager.removeView(v);
	}

	/**
	 * Trims the preset text and changes the required length, but leaves the dot slots and the OK
	 * button state as they are until the next key press.
	 */
	public void initInputLable(String string, int length) {
		digitnum = string.trim();
		this.length = length;
		digitkeypad_edittext.setText(digitnum);
		digitkeypad_edittext.setSelection(digitnum.length());
	}

	/**
	 * Digit keys ignore input once digitnum reaches the required length, and delete drops the last
	 * digit when there is one; after each handled click the edit text and the OK button are
	 * refreshed.
	 */
	@SuppressLint("NewApi")
	private class DigitPasswordKeypadOnClickListener implements
			OnClickListener {
		String m_szPackName;

		public DigitPasswordKeypadOnClickListener(String szPackName) {
			m_szPackName = szPackName;
		}

		@SuppressLint("NewApi")
		@Override
		public void onClick(View view) {
			// Ids are resolved by name on each click, because the layout's resource ids are looked
			// up at runtime.
			int iViewID = view.getId();
			if (iViewID == getResources().getIdentifier("digitkeypad_1", "id",
					m_szPackName)) {
				// This early return also skips the refresh below, which is harmless because the
				// state has not changed.
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[1]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_2",
					"id", m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[2]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_3",
					"id", m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[3]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_4",
					"id", m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[4]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_5",
					"id", m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[5]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_6",
					"id", m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[6]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_7",
					"id", m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[7]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_8",
					"id", m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[8]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_9",
					"id", m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[9]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_0",
					"id", m_szPackName)) {
				if (digitnum.length() == length) {
					return;
				}
				digitnum += String.valueOf(keyDigits[0]);
				InputKeyCount(digitnum.length());
			} else if (iViewID == getResources().getIdentifier("digitkeypad_c",
					"id", m_szPackName)) {
				// Delete on an empty entry changes nothing but still falls through to the refresh.
				if (digitnum.length() > 0) {
					digitnum = digitnum.substring(0, digitnum.length() - 1);
					InputKeyCount(digitnum.length());
				}
			}
			digitkeypad_edittext.setText(digitnum);
			digitkeypad_edittext
					.setSelection(digitnum != null ? digitnum.length() : 0);
			// OK is enabled and shown with the affirm drawable only at the exact required length.
			if (digitnum.length() == length) {
				digitkeypad_ok.setEnabled(true);
				digitkeypad_ok
						.setBackground(getResources().getDrawable(
								getResources().getIdentifier(
										"pay_key_affirmbtn", "drawable",
										m_szPackName)));
			} else {
				digitkeypad_ok.setEnabled(false);
				digitkeypad_ok.setBackground(getResources().getDrawable(
						getResources().getIdentifier("pay_key_nobtn",
								"drawable", m_szPackName)));
			}
		}

	}

	/**
	 * Blanks all six slots and then shows the dot symbol in the first length of them, so any count
	 * above six still shows six dots.
	 */
	private void InputKeyCount(int length) {
		for (int i = 0; i < list.size(); i++) {
			list.get(i)
					.setText("");
		}
		// The list.size() bound stops a required length above six from indexing past the slots.
		for (int i = 0; i < length && i < list.size(); i++) {
			list.get(i).setText(symbol);
		}
	}

	/**
	 * Turns the entered PIN into the final hex string. Any failure to build the key or run RSA
	 * removes the view without calling back.
	 */
	private class DigitPasswordKeypadFinishOnClickListener implements
			OnClickListener {
		String m_szPackName;

		public DigitPasswordKeypadFinishOnClickListener(String szPackName) {
			m_szPackName = szPackName;
		}

		@Override
		public void onClick(View view) {
			int iViewID = view.getId();
			if (iViewID == getResources().getIdentifier("digitkeypad_ok", "id",
					m_szPackName)) {

				// The digits are padded with F up to 14 characters, so a 6-digit PIN gives "06" +
				// 6 digits + "FFFFFFFF", 16 characters in all.
				int pwd_length = digitnum.length();
				for (int i = pwd_length; i < 14; i++) {
					digitnum += "F";
				}
				String strPinBlock = "0" + String.valueOf(pwd_length) + digitnum;
				// For the PAN block, trailing F padding is removed, then the last digit is
				// dropped, and the rightmost 12 of what is left follow "0000". Example:
				// "1234567890123456" gives "0000456789012345". A null or empty pan gives sixteen
				// zeros.
				String strPanBlock = trimStringRight(pan, "F");
				if (!TextUtils.isEmpty(strPanBlock)) {
					strPanBlock = strPanBlock.substring(0, strPanBlock.length()-1);
				}
				// Left-padding with twelve zeros keeps the 12-character substring valid when the
				// card number is short.
				strPanBlock = "000000000000" + (strPanBlock == null ? "" : strPanBlock);
				strPanBlock = "0000"
						+ strPanBlock.substring(
								strPanBlock.length() - 12,
								strPanBlock.length());
				String strTmp2 = "";
				// XORs the two blocks one hex digit at a time; each result is 0-15, so the low
				// byte of intToBytes turned into one hex character through bytesToHexString is
				// exactly that digit.
				for (int i = 0; i < 16; i++) {
					String sr1 = strPinBlock.substring(i, i + 1);
					String sr2 = strPanBlock.substring(i, i + 1);
					int iNum1, iNum2, iNum;
					iNum1 = Integer.parseInt(sr1, 16);
					iNum2 = Integer.parseInt(sr2, 16);
					iNum = iNum1 ^ iNum2;
					byte[] shrData = SecurityKeyboard.intToBytes(iNum);
					byte[] shrTemp = { shrData[3] };
					String strTmp = SecurityKeyboard.bytesToHexString(shrTemp,0, 1);

					strTmp2 += strTmp;
				}

				// The block is "0002", then random nonzero hex, then "00", then the 16-character
				// PIN block. The random part is the key length minus 6 minus 16, so the total is
				// exactly as long as the modulus hex string.
				strTmp2 = "0002"
						+ getRandomString(pubKey.length() - 6 - strTmp2.length())
						+ "00" + strTmp2;

				PublicKey publicKey = null;
				// The public exponent is fixed at decimal 65537 for the embedded modulus.
				try {
					publicKey = SecurityKeyboard
							.getPublicKey(
									pubKey,
									"65537");
				} catch (Exception e1) {
					// Key build failure closes the keypad without reporting anything to
					// secureKeyInformer.
					windowmanager.removeView(v);
					return;
				}
				if (publicKey == null) {
					windowmanager.removeView(v);
					return;
				}
				byte[] secData = null;
				try {
					secData = SecurityKeyboard.RSAPubDecrypt(
							strTmp2, publicKey, false);
				} catch (Exception e) {
					e.printStackTrace();
					windowmanager.removeView(v);
					return;
				}
				if (secData == null) {
					windowmanager.removeView(v);
					return;
				}

				// The result is reported and the keypad removed only for a full-length PIN; a
				// shorter one leaves the view up with digitnum already padded with F.
				if (pwd_length == length) {
					String securedKey = bytesToHexString2(secData, 0, secData.length);
					secureKeyInformer.outPutSecuredKey(securedKey);
					windowmanager.removeView(v);
				}

			}
		}

	}
}
