package com.jaldelix.sebc.pboc;

import com.jaldelix.sebc.media.Media;
import com.jaldelix.sebc.utility.BasicUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * PBOC electronic-cash sessions with a card: application selection, processing options, record reads,
 * GET DATA, logs, application cryptograms and the two-step EC load. Every call returns an inner status
 * first: the card's SW1SW2, or F809 when the card was lost, FC62 when the card refused the issuer's
 * authentication, FE01 when a load is completed without being started.
 */
public class SessionTrans {
	private static final String AID = "A0000003330101";
	private static final String LOST = "F809", MALICIOUS = "FC62", NO_SESSION = "FE01";

	/** The EC load in progress: its card, terminal data and card data. */
	private static Media loadMedia;
	private static Map<String, String> loadTerminal, loadCard;

	/** A card operation that ended with a status other than 9000. */
	private static class StatusException extends Exception {
		final String status;

		StatusException(String status) {
			this.status = status;
		}
	}

	private static String hex(byte[] b) {
		return BasicUtil.bytesToHexString(b, 0, b.length);
	}

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String lc(String data) {
		return String.format("%02X", data.length() / 2);
	}

	/** Sends an APDU, adds the TLV objects of the answer to tlv (when given) and returns its data. */
	private static String send(Media media, String apdu, Map<String, String> tlv) throws StatusException {
		byte[] r;
		try {
			r = media.transceive(bytes(apdu));
		} catch (IOException e) {
			throw new StatusException(LOST);
		}
		if (r == null || r.length < 2)
			throw new StatusException(LOST);
		String sw = BasicUtil.bytesToHexString(r, r.length - 2, 2);
		if (!sw.equals("9000"))
			throw new StatusException(sw);
		String data = BasicUtil.bytesToHexString(r, 0, r.length - 2);
		if (tlv != null)
			parse(bytes(data), 0, r.length - 2, tlv);
		return data;
	}

	/** BER-TLV objects into tag -> value hex; constructed objects are opened. */
	private static void parse(byte[] b, int off, int end, Map<String, String> out) {
		while (off < end) {
			int start = off;
			if ((b[off++] & 0x1F) == 0x1F)
				while ((b[off++] & 0x80) != 0)
					;
			String tag = BasicUtil.bytesToHexString(b, start, off - start);
			int len = b[off++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int i = 0; i < n; i++)
					len = len << 8 | (b[off++] & 0xFF);
			}
			if ((b[start] & 0x20) != 0)
				parse(b, off, off + len, out);
			else
				out.put(tag, BasicUtil.bytesToHexString(b, off, len));
			off += len;
		}
	}

	/** Tag and length pairs of a data object list. */
	private static List<String[]> dolEntries(String dol) {
		List<String[]> list = new ArrayList<String[]>();
		byte[] b = bytes(dol);
		int off = 0;
		while (off < b.length) {
			int start = off;
			if ((b[off++] & 0x1F) == 0x1F)
				while ((b[off++] & 0x80) != 0)
					;
			list.add(new String[] { BasicUtil.bytesToHexString(b, start, off - start), String.valueOf(b[off++] & 0xFF) });
		}
		return list;
	}

	/** The values a data object list asks for, from the terminal's and then the card's data. */
	private static String dolData(String dol, Map<String, String> terminal, Map<String, String> card) {
		StringBuilder sb = new StringBuilder();
		for (String[] e : dolEntries(dol)) {
			int len = Integer.parseInt(e[1]) * 2;
			String v = terminal.containsKey(e[0]) ? terminal.get(e[0]) : card.get(e[0]);
			if (v == null)
				v = "";
			v = v.length() > len ? v.substring(0, len) : v;
			while (v.length() < len)
				v += "0";
			sb.append(v);
		}
		return sb.toString();
	}

	private static String random(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		return hex(b);
	}

	private static Map<String, String> terminal(String amount, String un) {
		Map<String, String> t = new HashMap<String, String>();
		t.put("9F66", "40000000");
		t.put("9F02", amount == null ? "000000000000" : amount);
		t.put("9F03", "000000000000");
		t.put("9F1A", "0156");
		t.put("5F2A", "0156");
		t.put("95", "0000000000");
		t.put("9A", new java.text.SimpleDateFormat("yyMMdd", Locale.US).format(new java.util.Date()));
		t.put("9F21", new java.text.SimpleDateFormat("HHmmss", Locale.US).format(new java.util.Date()));
		t.put("9C", "00");
		t.put("9F37", un == null ? random(4) : un);
		t.put("9F7A", "01");
		return t;
	}

	/** SELECT, GET PROCESSING OPTIONS and READ RECORD of the AFL: the card's data. */
	private static Map<String, String> open(Media media, Map<String, String> terminal) throws StatusException {
		Map<String, String> card = new HashMap<String, String>();
		send(media, "00A40400" + lc(AID) + AID + "00", card);
		String pdolData = dolData(card.get("9F38") == null ? "" : card.get("9F38"), terminal, card);
		String gpo = send(media, "80A80000" + lc("83" + lc(pdolData) + pdolData) + "83" + lc(pdolData) + pdolData + "00", card);
		String aipAfl = gpo.startsWith("80") ? gpo.substring(4) : card.get("82") + card.get("94");
		card.put("82", aipAfl.substring(0, 4));
		String afl = aipAfl.substring(4);
		for (int i = 0; i + 8 <= afl.length(); i += 8) {
			int sfi = Integer.parseInt(afl.substring(i, i + 2), 16) | 4;
			int first = Integer.parseInt(afl.substring(i + 2, i + 4), 16), last = Integer.parseInt(afl.substring(i + 4, i + 6), 16);
			for (int r = first; r <= last; r++)
				send(media, String.format("00B2%02X%02X00", r, sfi), card);
		}
		return card;
	}

	/** GENERATE AC; the answer (format 1 or 2) is added to card as 9F27, 9F36, 9F26, 9F10. */
	private static void generateAc(Media media, String p1, String data, Map<String, String> card) throws StatusException {
		String r = send(media, "80AE" + p1 + "00" + lc(data) + data + "00", card);
		if (r.startsWith("80")) {
			card.put("9F27", r.substring(4, 6));
			card.put("9F36", r.substring(6, 10));
			card.put("9F26", r.substring(10, 26));
			card.put("9F10", r.substring(26));
		}
	}

	private static String pan(Map<String, String> card) {
		return card.get("5A").replaceAll("[fF]", "");
	}

	private static String yuan(String n12) {
		return String.format(Locale.US, "%.2f", Long.parseLong(n12) / 100.0);
	}

	public static String getCardNumber(Media media, byte[] ats, String into, String outof, boolean multipleDate,
			boolean multipleLatest, int depth, int numDays, byte maskChar, boolean pinRequired, boolean plaintext,
			int groupSize, byte separator) {
		try {
			String pan = pan(open(media, terminal(null, null)));
			if (!plaintext) {
				StringBuilder m = new StringBuilder(pan.substring(0, 6));
				for (int i = 6; i < pan.length() - 4; i++)
					m.append((char) maskChar);
				pan = m + pan.substring(pan.length() - 4);
			}
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < pan.length(); i += groupSize)
				out.append(i == 0 ? "" : String.valueOf((char) separator)).append(pan, i, Math.min(pan.length(), i + groupSize));
			return "9000" + out;
		} catch (StatusException e) {
			return e.status;
		}
	}

	private static String getData(Media media, String tag) {
		try {
			Map<String, String> card = new HashMap<String, String>();
			send(media, "00A40400" + lc(AID) + AID + "00", card);
			send(media, "80CA" + tag + "00", card);
			return "9000" + yuan(card.get(tag));
		} catch (StatusException e) {
			return e.status;
		}
	}

	public static String getEccBalance(Media media, byte[] atr) {
		return getData(media, "9F79");
	}

	public static String getEccBalanceLimit(Media media, byte[] atr) {
		return getData(media, "9F77");
	}

	/**
	 * A card log as rows: [0][0] status (9000, or 9001 for an empty log), [1] the tag names kept, then
	 * one row of readable values per record (amounts in yuan, the merchant as text). A load log record
	 * starts with the put-data tag (01, 02) and the balance before (03) and after (04) the load.
	 */
	public static String[][] getReadableTransactionDetails(Media media, byte[] atrInside, byte[] entryTag,
			byte[] formatTag, byte[] entryDefault, byte mode, String tac, int maxSize, String[] keptTags,
			String[] deletedTypes, boolean plaintext, boolean multipleFiles, byte toolbox) {
		try {
			Map<String, String> card = new HashMap<String, String>();
			send(media, "00A40400" + lc(AID) + AID + "00", card);
			String entry = card.containsKey(hex(entryTag)) ? card.get(hex(entryTag)) : entryDefault == null ? null : hex(entryDefault);
			if (entry == null)
				return new String[][] { { "6A88" } };
			send(media, "80CA" + hex(formatTag) + "00", card);
			List<String[]> columns = dolEntries(card.get(hex(formatTag)));
			boolean load = hex(formatTag).equals("DF4F");
			if (load) {
				columns.add(0, new String[] { "04", "6" });
				columns.add(0, new String[] { "03", "6" });
				columns.add(0, new String[] { "02", "1" });
				columns.add(0, new String[] { "01", "1" });
			}
			List<String> header = new ArrayList<String>();
			for (String[] c : columns)
				if (keptTags == null || BasicUtil.findStringLocInArray(c[0], keptTags) >= 0)
					header.add(c[0]);
			List<String[]> rows = new ArrayList<String[]>();
			int sfi = Integer.parseInt(entry.substring(0, 2), 16), count = Integer.parseInt(entry.substring(2, 4), 16);
			for (int r = 1; r <= count; r++) {
				String record;
				try {
					record = send(media, String.format("00B2%02X%02X00", r, sfi << 3 | 4), null);
				} catch (StatusException e) {
					if (e.status.equals(LOST))
						throw e;
					break;
				}
				Map<String, String> values = new HashMap<String, String>();
				int off = 0;
				for (String[] c : columns) {
					int len = Integer.parseInt(c[1]) * 2;
					values.put(c[0], record.substring(off, Math.min(record.length(), off + len)));
					off += len;
				}
				if (deletedTypes != null && BasicUtil.findStringLocInArray(values.get("9C"), deletedTypes) >= 0)
					continue;
				String[] row = new String[header.size()];
				for (int i = 0; i < row.length; i++) {
					String tag = header.get(i), v = values.get(tag);
					if (tag.equals("9F02") || tag.equals("9F03") || tag.equals("03") || tag.equals("04"))
						v = yuan(v);
					else if (tag.equals("9F4E"))
						v = new String(bytes(v), Charset.forName("GBK")).trim();
					row[i] = v;
				}
				rows.add(row);
			}
			String[][] out = new String[2 + rows.size()][];
			out[0] = new String[] { rows.isEmpty() ? "9001" : "9000" };
			out[1] = header.toArray(new String[0]);
			for (int i = 0; i < rows.size(); i++)
				out[2 + i] = rows.get(i);
			return out;
		} catch (StatusException e) {
			return new String[][] { { e.status } };
		}
	}

	/**
	 * A cryptogram of the card over the transaction: type 0 a dynamic password (8 digits), 1 a digital
	 * stamp (the cryptogram), 2 an enhanced stamp with the card's certificate data.
	 */
	public static String[] getDigitalStamp(Media media, byte[] atr, byte type, byte prekeyID, String operatorID,
			String txDetails, boolean hasTx, String un) {
		try {
			Map<String, String> terminal = terminal(null, un);
			if (hasTx && txDetails != null)
				parse(bytes(txDetails), 0, txDetails.length() / 2, terminal);
			Map<String, String> card = open(media, terminal);
			generateAc(media, "80", dolData(card.get("8C"), terminal, card), card);
			String ac = card.get("9F26");
			if (type == 0)
				return new String[] { "9000", String.format("%08d", Long.parseLong(ac.substring(8), 16) % 100000000L),
						pan(card), card.get("5F34"), card.get("82") };
			if (type == 1)
				return new String[] { "9000", ac, pan(card), card.get("5F34"), card.get("82") };
			return new String[] { "9000", ac, AID.substring(0, 10), card.get("8F"), card.get("90"), card.get("92"),
					card.get("9F32"), card.get("9F46"), card.get("9F48"), card.get("9F47"), card.get("93"), card.get("5F34") };
		} catch (StatusException e) {
			return new String[] { e.status };
		}
	}

	/**
	 * First half of an EC load: an ARQC over the load, and the data the issuer needs (field 55 tags).
	 * The session is kept for {@link #performCreditForLoad}.
	 */
	public static String[] requestCreditForLoad(Media media, byte[] atr, byte sector, String infoExtension,
			String amount, boolean intoEcc, String date, String time, String merchant, String transType,
			String currency, String country) {
		try {
			Map<String, String> terminal = terminal(String.format("%12s", amount).replace(' ', '0'), null);
			terminal.put("9A", date);
			terminal.put("9F21", time);
			terminal.put("9F4E", merchant);
			terminal.put("9C", transType);
			terminal.put("5F2A", currency);
			terminal.put("9F1A", country);
			Map<String, String> card = open(media, terminal);
			generateAc(media, "80", dolData(card.get("8C"), terminal, card), card);
			StringBuilder info = new StringBuilder();
			for (String tag : new String[] { "9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A",
					"82", "9F1A", "9F03", "84" }) {
				String v = terminal.containsKey(tag) ? terminal.get(tag) : card.get(tag);
				if (v != null)
					info.append(tag).append(lc(v)).append(v);
			}
			loadMedia = media;
			loadTerminal = terminal;
			loadCard = card;
			return new String[] { "9000", info.toString(), pan(card), card.get("5F34") };
		} catch (StatusException e) {
			return new String[] { e.status };
		}
	}

	/**
	 * Second half of an EC load: the issuer's authentication (ARPC and authorisation code), the second
	 * GENERATE AC, then the issuer script (86 objects, each one command) that credits the card.
	 */
	public static String performCreditForLoad(byte[] atr, byte sector, String proceedings, String arpc,
			String authCode, String script, int limit) {
		Media media = loadMedia;
		if (media == null)
			return NO_SESSION;
		loadMedia = null;
		try {
			try {
				send(media, "00820000" + lc(arpc + authCode) + arpc + authCode, null);
			} catch (StatusException e) {
				return e.status.startsWith("63") ? MALICIOUS : e.status;
			}
			loadTerminal.put("8A", authCode);
			generateAc(media, "40", dolData(loadCard.get("8D"), loadTerminal, loadCard), loadCard);
			byte[] s = bytes(script);
			for (int off = 0; off < s.length;) {
				int len = s[off + 1] & 0xFF;
				send(media, BasicUtil.bytesToHexString(s, off + 2, len), null);
				off += 2 + len;
			}
			return "9000" + loadCard.get("9F26");
		} catch (StatusException e) {
			return e.status;
		}
	}
}
