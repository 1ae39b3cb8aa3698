/*
 * Static helpers for hex conversion, DESede ECB with 0x80 then zero padding, and a raw RSA public
 * key operation. encryptPubKey builds a padded hex block, getPublicKey makes the key, and
 * RSAPubDecrypt turns the hex into bytes and runs the cipher. bytesToHexString2 then turns the
 * result back into upper-case hex. Failures give null rather than exceptions, except in
 * getPublicKey and RSAPubDecrypt, which throw.
 */
package com.pelledex.nfc.nfccardmanager;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AlgorithmSupport {

    /**
     * Indexed by nibble value, so all hex produced here is upper case.
     */
    public static final char[] HEX =
	{ '0', '1', '2', '3', '4',
	  '5', '6', '7', '8', '9',
	  'A', 'B', 'C', 'D', 'E',
	  'F'};

	/**
	 * Pads the data as "0002" + random non-zero hex + "00" + data up to the
	 * modulus length and applies the raw RSA public key operation.
	 * Returns the result as hex, or null on failure.
	 */
	public static String encryptPubKey(String szDataInput, String szMod, String szExponent) {
		String strRet = null;
		int nModLen = szMod.length();
		int nDataLen = szDataInput.length();
		// Lengths are in hex characters. With a 256-character modulus and 32-character data, the
		// pad is 256 - 32 - 6 = 218, and 4 + 218 + 2 + 32 = 256 fills the block exactly.
		int nPadCount = nModLen - nDataLen - 6; 	// 3 bytes, 6 chars

		String strPadding = "00";				// 1 byte, 2 chars
		String strHeader = "0002";
		
		String strPadInfo = getRandomString(nPadCount);
		
		String szDec = strHeader+strPadInfo+strPadding+szDataInput;

		try {
			PublicKey pubkey = getPublicKey(szMod, szExponent);
			if(null == pubkey) {
				return strRet;
			}

			// The header's leading 00 byte keeps the block numerically below the modulus, which
			// the unpadded RSA operation requires.
			byte[] btSecData = RSAPubDecrypt(szDec, pubkey, false);
			if(null == btSecData) {
				return strRet;
			}

			strRet = bytesToHexString2(btSecData, 0, btSecData.length);
		} catch (Exception e) {
			// Bad hex, a bad key or a cipher failure all end here as null.
			return null;
		}

		return strRet;
	}

	public static byte[] encDES3(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));

			//补足8位方式
			int paddingLen = (data.length+1) % 8 == 0 ? (data.length + 1) : 8 + data.length + 1 - (data.length+1) % 8;
			byte []paddingData = new byte[paddingLen];
			System.arraycopy(data, 0, paddingData, 0, data.length);
			Arrays.fill(paddingData, data.length, data.length+1, (byte) 0x80); 			// 补0x80
			if(((data.length + 1) % 8) != 0) {
				Arrays.fill(paddingData, data.length+1, paddingData.length, (byte) 0);		//不够8补0
			}

			return cipher.doFinal(paddingData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] decDES3(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));

			// Data length must be a multiple of 8, otherwise IllegalBlockSizeException is logged
			// and null is returned.
			byte [] result = cipher.doFinal(data);
			// strip the 0x80 padding marker and everything after it
			int endIndex = result.length - 1;
			// Scans from the end, so the trailing padding marker is found before any 0x80 inside
			// the data. For example, 41 42 80 00 00 00 00 00 returns the two bytes 41 42; a block
			// with no 0x80 gives null.
			while (endIndex >= 0 && result[endIndex]!=(byte)0x80) {
				endIndex--;
			}
			if (endIndex < 0) {
				return null;
			}
			byte []subData= new byte[endIndex];
			System.arraycopy(result, 0,subData, 0, endIndex);
			return subData;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// random hex string without any '0' digit
	private static String getRandomString(int length){
		if(length<1){
		    return null;
		}

		char[] randBuffer = new char[1];
		StringBuilder builder = new StringBuilder();
		SecureRandom randGen = new SecureRandom();
		
		for (int i = 0; i < length; i++){
			int num = randGen.nextInt(16);
		    randBuffer[0] = HEX[num & 0x0f];
		    String str = new String(randBuffer);
		    // Draws again until the digit is not '0', so the padding never holds a zero byte and
		    // the "00" separator is the first zero byte after the header.
		    while(str.equals("0")){
		    	num = randGen.nextInt(16);
			    randBuffer[0] = HEX[num & 0x0f];
			    str = new String(randBuffer);
		    }
		    builder.append(str);
		}
		return builder.toString();
	}

	public static PublicKey getPublicKey(String szMod, String szExponent) throws Exception {
		// The modulus is parsed as hex but the exponent as decimal, for example "65537".
		BigInteger bigIntModulus = new BigInteger(szMod, 16);
		BigInteger bigIntPublicExponent = new BigInteger(szExponent);
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigIntModulus, bigIntPublicExponent);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(keySpec);
	}

	/**
	 * Raw RSA operation with the public key on hex or Base64 encoded input.
	 */
	public static byte[] RSAPubDecrypt(String szEncData, PublicKey publicKey, boolean bBaseEn)
			throws Exception {
		// Without padding, the input must be no longer than the modulus; decrypt mode with a
		// public key performs the same modular exponentiation as encryption.
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);

		byte[] bytesEn;
		if (bBaseEn) {
			bytesEn = Base64.decode(szEncData, Base64.DEFAULT);
		} else {
			bytesEn = hexStringToBytes(szEncData);
		}

		return cipher.doFinal(bytesEn);
	}

	public static byte[] hexStringToBytes(String hexString) {
		byte[] result = null;

		if (hexString == null) {
			return result;
		}
		int nStrLen = hexString.length();
		if (nStrLen < 1) {
			return result;
		}

		// Returns null for null, empty or odd-length input and for any non-hex character; both
		// letter cases are accepted, so "0aFF" gives 0x0A, 0xFF.
		if (nStrLen % 2 != 0) {
			return result;
		} else {
			byte[] szSrc = hexString.getBytes();
			int nIntOut = nStrLen / 2;
			result = new byte[nIntOut];

			for (int n = 0; n < nStrLen; n = n + 2) {
				int nChar = 0;
				if (szSrc[n] >= '0' && szSrc[n] <= '9') {
					nChar = szSrc[n] - '0';
				} else if (szSrc[n] >= 'A' && szSrc[n] <= 'F') {
					nChar = szSrc[n] - 'A' + 10;
				} else if (szSrc[n] >= 'a' && szSrc[n] <= 'f') {
					nChar = szSrc[n] - 'a' + 10;
				} else {
					return null;
				}

				nChar = nChar << 4;
				if (szSrc[n + 1] >= '0' && szSrc[n + 1] <= '9') {
					nChar += szSrc[n + 1] - '0';
				} else if (szSrc[n + 1] >= 'A' && szSrc[n + 1] <= 'F') {
					nChar += szSrc[n + 1] - 'A' + 10;
				} else if (szSrc[n + 1] >= 'a' && szSrc[n + 1] <= 'f') {
					nChar += szSrc[n + 1] - 'a' + 10;
				} else {
					return null;
				}

				nChar = nChar & 0xff;
				result[n/2] = (byte)(nChar);
			}
		}

		return result;
	}

	public static String bytesToHexString2(byte[] src, int nStart, int nLen) {
		String strRet = null;
		// Returns null if the range [nStart, nStart + nLen) is empty or lies outside src;
		// otherwise each byte gives two upper-case characters, so {0x0A, 0xFF} gives "0AFF".
		if (src == null || nStart < 0 || nLen < 1 || src.length < nStart + nLen) {
			return strRet;
		}

		char[] strData = new char[nLen * 2];
		for (int i = nStart; i < nStart + nLen; i++) {
			int v = src[i] & 0xFF;
			strData[(i-nStart) * 2] = HEX[(v >> 4) & 0x0f];
			strData[(i-nStart) * 2 + 1] = HEX[v & 0x0f];
		}

		return new String(strData);
	}
}
