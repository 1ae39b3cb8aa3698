package com.jaldelix.sebc;

import com.jaldelix.sebc.utility.BasicUtil;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.json.JSONObject;

/**
 * Class for normal digital stamp and enhanced digital stamp operation on an
 * EMV-based card.
 * 
 *
 */
public class Authenticator {

	// 24-byte triple-DES key
	private static final byte desKey[] = { 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Generate a digital stamp from the given transaction details and
	 * unpredictable number.
	 * 
	 * @param transactionDetails
	 *            - transaction details
	 * @param unpredictableNumber
	 *            - Unpredictable Number.
	 * @return DigitalStampObject - containing status, and on success stamp,
	 *         pan, panSN and AIP.
	 */
	public static DigitalStampObject generateDigitalStamp(
			String transactionDetails, String unpredictableNumber) {// transaction
																	// details
																	// are
																	// needed
		String[] digitalStampDetails = com.jaldelix.sebc.bridge.Transaction
				.getDigitalStamp(NfcEnv.media, null, (byte) 0x01, (byte) 0x00,
						null, transactionDetails, true, unpredictableNumber);
		DigitalStampObject digitalStampObj = new DigitalStampObject();
		String statusCode = digitalStampDetails[0];
		digitalStampObj.setStatus(statusCode);
		if (statusCode.equals("9000")) {
			digitalStampObj.setStamp(digitalStampDetails[1]);
			digitalStampObj.setPan(digitalStampDetails[2]);
			digitalStampObj.setPanSn(digitalStampDetails[3]);
			digitalStampObj.setAip(digitalStampDetails[4]);
		}

		return digitalStampObj;
	}

	/**
	 * Generate a Dynamic Password, which is effectively the same as a digital
	 * stamp, (only) without any transaction details or unpredictable number.
	 * 
	 * @return DynamicPasswordObject - containing status, and on success
	 *         dynamic password, pan, panSN and AIP.
	 */
	public static DynamicPasswordObject generateDynamicPassword() {
		String[] dynamicPwdDetails = com.jaldelix.sebc.bridge.Transaction
				.getDigitalStamp(NfcEnv.media, null, (byte) 0x00, (byte) 0x00,
						null, null, false, null);
		DynamicPasswordObject dynamicPwdObj = new DynamicPasswordObject();
		String statusCode = dynamicPwdDetails[0];
		dynamicPwdObj.setStatus(statusCode);
		if (statusCode.equals("9000")) {
			dynamicPwdObj.setDynamicPwd(dynamicPwdDetails[1]);
			dynamicPwdObj.setPan(dynamicPwdDetails[2]);
			dynamicPwdObj.setPanSn(dynamicPwdDetails[3]);
			dynamicPwdObj.setAip(dynamicPwdDetails[4]);
		}
		return dynamicPwdObj;
	}

	/**
	 * Generate an enhanced digital stamp, in these steps: <br />
	 * i. Get the digital stamp and the card's certificate data with the given
	 * operator ID. <br />
	 * ii. Put the certificate data into a JSON string, pad it with one byte of
	 * 0x80 followed by zero bytes up to a multiple of 8 bytes, encrypt it with
	 * triple-DES in ECB mode and convert the result to a hex string.
	 * 
	 * @return EnhancedDigitalStampObject - containing status, and on success
	 *         stamp and the encrypted enhanced digital stamp.
	 */
	public static EnhancedDigitalStampObject generateEnhancedDigitalStamp(
			String transactionDetails, String unpredictableNumber,
			String operatorID) {
		String[] enhancedDigitalStampDetails = com.jaldelix.sebc.bridge.Transaction
				.getDigitalStamp(NfcEnv.media, null, (byte) 0x02, (byte) 0x00,
						operatorID, transactionDetails, true,
						unpredictableNumber);
		EnhancedDigitalStampObject enhancedDigitalStampObj = new EnhancedDigitalStampObject();
		String statusCode = enhancedDigitalStampDetails[0];
		enhancedDigitalStampObj.setStatus(statusCode);
		if (statusCode.equals("9000")) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("rid", enhancedDigitalStampDetails[2]);
				jsonObj.put("capki", enhancedDigitalStampDetails[3]);

				jsonObj.put("issuerPkCert", enhancedDigitalStampDetails[4]);
				jsonObj.put("issuerPkRemainder", enhancedDigitalStampDetails[5]);
				jsonObj.put("issuerPkExponent", enhancedDigitalStampDetails[6]);

				jsonObj.put("iccPkCert", enhancedDigitalStampDetails[7]);
				jsonObj.put("iccPkRemainder", enhancedDigitalStampDetails[8]);
				jsonObj.put("iccPkExponent", enhancedDigitalStampDetails[9]);

				jsonObj.put("sad", enhancedDigitalStampDetails[10]);
				jsonObj.put("panSn", enhancedDigitalStampDetails[11]);
			} catch (Exception e) {
				enhancedDigitalStampObj.setStatus("F9FF"); // unable to process
															// digital stamp
															// details as json
															// string
				return enhancedDigitalStampObj;
			}
			String json = jsonObj.toString();
			String enhancedStampCiphertext = "";
			byte[] plainText = json.getBytes();

			// make it align byte positions
			int additionalLen = plainText.length % 8;
			byte[] alignedPlainText;
			if (additionalLen == 0) {
				alignedPlainText = new byte[plainText.length + 8];
				for (int i = 0; i < plainText.length + 8; i++) {
					if (i >= plainText.length) {
						if (i == plainText.length) {
							alignedPlainText[i] = -128;
						} else {
							alignedPlainText[i] = 0;
						}
					} else {
						alignedPlainText[i] = plainText[i];
					}
				}
			} else {
				alignedPlainText = new byte[plainText.length + 8 - additionalLen];
				for (int i = 0; i < plainText.length + 8 - additionalLen; i++) {
					if (i >= plainText.length) {
						if (i == plainText.length) {
							alignedPlainText[i] = -128;
						} else {
							alignedPlainText[i] = 0;
						}
					} else {
						alignedPlainText[i] = plainText[i];
					}
				}
			}
			// perform triple-DES encryption
			try {
				DESedeKeySpec dks = new DESedeKeySpec(desKey);
				SecretKeyFactory keyFactory = SecretKeyFactory
						.getInstance("desede");
				SecretKey tripleKey = keyFactory.generateSecret(dks);
				Cipher cipher = Cipher.getInstance("desede/ECB/NOPADDING");
				cipher.init(Cipher.ENCRYPT_MODE, tripleKey);
				byte[] edsBytes = cipher.doFinal(alignedPlainText);
				enhancedStampCiphertext = BasicUtil.bytesToHexString(edsBytes, 0,
						edsBytes.length);
			} catch (Exception e) {
				enhancedDigitalStampObj.setStatus("F9FF"); // unable to encrypt
															// enhanced digital
															// stamp
				return enhancedDigitalStampObj;
			}
			if (enhancedStampCiphertext == null) {
				enhancedDigitalStampObj.setStatus("F9FF"); // unable to encrypt
															// enhanced digital
															// stamp
			} else {
				enhancedDigitalStampObj.setStamp(enhancedDigitalStampDetails[1]);
				enhancedDigitalStampObj.setEds(enhancedStampCiphertext);
			}
		}
		return enhancedDigitalStampObj;
	}
}
