package com.jaldelix.sebc.bridge;

import com.jaldelix.sebc.pboc.TlvTag;

/**
 * Where the card logs are found and what of them is shown: log entry and log format tags (PBOC:
 * 9F4D/9F4F for transactions, DF4D/DF4F for electronic-cash loads), the default entry (SFI 0B, 10
 * records), the tags a readable row keeps and the transaction types left out.
 */
public class TransDetailSetting {
	public static final byte[] ENTRY_TAG_B_DEFAULT = TlvTag.TAG_B_9F4D;
	public static final byte[] ENTRY_FORMAT_B_DEFAULT = TlvTag.TAG_B_9F4F;
	public static final byte[] ENTRY_B_DEFAULT = new byte[] { 0x0B, 0x0A };
	public static final byte[] ENTRY_TAG_B_LOAD_DEFAULT = TlvTag.TAG_B_DF4D;
	public static final byte[] ENTRY_FORMAT_B_LOAD_DEFAULT = TlvTag.TAG_B_DF4F;

	public static final String[] TEMPLATE_DEFAULT_TRANSACTION_DETAILS = { "9A", "9F21", "9F02", "9F03", "9F1A", "5F2A",
			"9F4E", "9C", "9F36" };
	/** Balance inquiries (31) are not transactions. */
	public static final String[] TEMPLATE_DEFAULT_DELETED_TYPE = { "31" };
	/** A load record: put-data tag (01, 02), balance before (03) and after (04), then its format's tags. */
	public static final String[] TEMPLATE_LOAD_DEFAULT_TRANSACTION_DETAILS = { "03", "04", "9A", "9F21", "9F1A",
			"9F4E", "9F36" };
	public static final String[] TEMPLATE_LOAD_DEFAULT_DELETED_TYPE = {};
}
