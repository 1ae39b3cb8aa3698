package com.jaldelix.sebc;

import com.jaldelix.sebc.bridge.CardFailException;
import com.jaldelix.sebc.bridge.MaliciousException;
import com.jaldelix.sebc.bridge.TransDetailSetting;
import com.jaldelix.sebc.utility.BasicUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for ordinary commercial card operation on an EMV-based card.
 * 
 *
 */
public final class Card {

	/**
	 * Perform an ECC load operation using the Host (Server) provided ecc load
	 * script.
	 * 
	 * @param downObj
	 *            - Object of EccLoadDownObject
	 * @return String - result of the load operation, "FE01" if downObj is null
	 * @throws MaliciousException
	 */
	public static String doEccLoad(EccLoadDownObject downObj)
			throws MaliciousException {
		String result = "";
		if (downObj == null) {
			result = "FE01"; // null object
		} else {
			String arpc = downObj.getArpc();
			String authCode = downObj.getAuthCode();
			String script = downObj.getScript();
			result = com.jaldelix.sebc.bridge.Transaction
					.performCreditForLoad(null, (byte) 0x00, null, arpc,
							authCode, script, 2);
		}
		return result;
	}

	/**
	 * Read the current amount of ECC balance.
	 * 
	 * @return String - ECC balance
	 */
	public static String getEccBalance() {
		return com.jaldelix.sebc.bridge.Transaction.getEccBalance(
				NfcEnv.media, null);
	}

	/**
	 * Examine the current amount of ECC balance limit.
	 * 
	 * @return String - ECC balance limit
	 */
	public static String getEccBalanceLimit() {
		return com.jaldelix.sebc.bridge.Transaction.getEccBalanceLimit(
				NfcEnv.media, null);
	}

	/**
	 * Check the ECC load log.
	 * 
	 * @return ECCLoadLogObject
	 */
	public static EccLoadLogObject getEccLoadTransactionDetails() {
		String[][] details = com.jaldelix.sebc.bridge.Transaction
				.getReadableTransactionDetails(NfcEnv.media,
						null,
						TransDetailSetting.ENTRY_TAG_B_LOAD_DEFAULT,
						TransDetailSetting.ENTRY_FORMAT_B_LOAD_DEFAULT,
						null,
						(byte) 0,
						null,
						1,
						TransDetailSetting.TEMPLATE_LOAD_DEFAULT_TRANSACTION_DETAILS,
						TransDetailSetting.TEMPLATE_LOAD_DEFAULT_DELETED_TYPE,
						true, false, (byte) 0x00);// load log
		EccLoadLogObject eccLoadLogObj = new EccLoadLogObject();
		String statusCode = details[0][0];
		eccLoadLogObj.setStatus(statusCode);
		if (statusCode.equals("9000") || statusCode.equals("9001")) {
			int dateLoc = BasicUtil
					.findStringLocInArray("9A", details[1]);
			int timeLoc = BasicUtil.findStringLocInArray("9F21",
					details[1]);
			int baseLoc = BasicUtil
					.findStringLocInArray("03", details[1]);
			int basicLoc = BasicUtil.findStringLocInArray("04",
					details[1]);
			int merchantLoc = BasicUtil.findStringLocInArray("9F4E",
					details[1]);

			List entries = new ArrayList();

			for (int i = 2; i < details.length; i++) {
				EccLoadLogEntry entry = new EccLoadLogEntry();

				if (dateLoc >= 0) {
					entry.setDate("20" + details[i][dateLoc]);// prefix -
																	// 20
				}
				if (timeLoc >= 0) {
					entry.setTime(details[i][timeLoc]);
				}
				if (merchantLoc >= 0) {
					entry.setMerchant(details[i][merchantLoc]);
				}
				if (baseLoc >= 0 && basicLoc >= 0) {
					String baseAmtString = details[i][baseLoc];
					String basicAmtString = details[i][basicLoc];
					Double amt = Double.parseDouble(baseAmtString) * 100;
					Double oldAmt = Double.parseDouble(basicAmtString) * 100;
					// amount is the difference between the two values
					if (oldAmt >= amt) {
						entry.setAmount(String
								.format("%1.2f",
										(oldAmt.doubleValue() - amt) / 100));
					} else {
						entry.setAmount("-"
								+ String.format("%1.2f",
										(amt.doubleValue() - oldAmt) / 100));
					}
				}
				entries.add(entry);
			}
			eccLoadLogObj.setDetails(entries);
		}

		return eccLoadLogObj;
	}

	/**
	 * Read the PAN digits.
	 * 
	 * @return String - Concatenated digits of PAN
	 */
	public static String getPan() {
		return com.jaldelix.sebc.bridge.Transaction.getCardNumber(
				NfcEnv.media, null, null, null, true, true, 0, 0, (byte) 0x2A,
				false, true, 4, (byte) 0x20);
	}

	/**
	 * Examine the operation history.
	 * 
	 * @return CardLogObject
	 */
	public static CardLogObject getTransactionDetails() {
		String[][] details = com.jaldelix.sebc.bridge.Transaction
				.getReadableTransactionDetails(NfcEnv.media,
						null,
						TransDetailSetting.ENTRY_TAG_B_DEFAULT,
						TransDetailSetting.ENTRY_FORMAT_B_DEFAULT,
						TransDetailSetting.ENTRY_B_DEFAULT,
						(byte) 0,
						null,
						1,
						TransDetailSetting.TEMPLATE_DEFAULT_TRANSACTION_DETAILS,
						TransDetailSetting.TEMPLATE_DEFAULT_DELETED_TYPE,
						true, false, (byte) 0x00);// all details
		CardLogObject cardLogObj = new CardLogObject();
		String statusCode = details[0][0];
		cardLogObj.setStatus(statusCode);
		if (statusCode.equals("9000") || statusCode.equals("9001")) {
			int dateLoc = BasicUtil
					.findStringLocInArray("9A", details[1]);
			int timeLoc = BasicUtil.findStringLocInArray("9F21",
					details[1]);
			int amtLoc = BasicUtil.findStringLocInArray("9F02",
					details[1]);
			int cashUnitLoc = BasicUtil.findStringLocInArray("5F2A",
					details[1]);
			int txnTypeLoc = BasicUtil.findStringLocInArray("9C",
					details[1]);
			int txmLoc = BasicUtil.findStringLocInArray("9F4E",
					details[1]);

			List entries = new ArrayList();
			for (int i = 2; i < details.length; i++) {
				CardLogEntry entry = new CardLogEntry();

				if (dateLoc >= 0) {
					entry.setDate("20" + details[i][dateLoc]);// prefix -
																	// 20
				}
				if (timeLoc >= 0) {
					entry.setTime(details[i][timeLoc]);
				}
				if (amtLoc >= 0) {
					entry.setAmount(details[i][amtLoc]);
				}
				if (cashUnitLoc >= 0) {
					entry.setCurrency(details[i][cashUnitLoc]);
				}
				if (txnTypeLoc >= 0) {
					entry.setTransType(details[i][txnTypeLoc]);
				}
				if (txmLoc >= 0) {
					entry.setMerchant(details[i][txmLoc]);
				}

				entries.add(entry);
			}
			cardLogObj.setDetails(entries);
		}

		return cardLogObj;
	}

	/**
	 * Prepare the initial load request from the card. If status 9000 is
	 * returned, the load info, pan and pan sequence number are set; the host
	 * response is then passed to doEccLoad.
	 * 
	 * @param iniObj
	 *            - Object of EccLoadInitObject
	 * @return EccLoadUpObject
	 * @throws CardFailException
	 *             if any
	 */
	public static EccLoadUpObject initEccLoad(EccLoadInitObject iniObj)
			throws CardFailException {
		EccLoadUpObject upObj = new EccLoadUpObject();
		if (iniObj == null) {
			upObj.setStatus("FE01"); // null object
		} else {
			String transactionAmount = iniObj.getAmount();
			String dateTimeHex = iniObj.getDate();
			String timeHex = iniObj.getTime();
			String cashUnitHex = iniObj.getCurrencyCode();
			String countryCodeHex = iniObj.getCountryCode();
			String transTypeHex = iniObj.getTransType();
			String txmCodeHex = iniObj.getMerchant();
			String[] prepareData;
			try {
				prepareData = com.jaldelix.sebc.bridge.Transaction
						.requestCreditForLoad(NfcEnv.media,
								null, (byte) 0x00, null,
								transactionAmount, true, dateTimeHex, timeHex,
								txmCodeHex, transTypeHex, cashUnitHex,
								countryCodeHex);
			} catch (CardFailException e) {
				String statusCode = e.getMessageCode();
				upObj.setStatus(statusCode);
				throw e;
			}
			String statusCode = prepareData[0];
			upObj.setStatus(statusCode);
			if (statusCode.equals("9000")) {
				upObj.setLoadInfo(prepareData[1]);
				upObj.setPan(prepareData[2]);
				upObj.setPanSn(prepareData[3]);
			}
		}
		return upObj;
	}

}
