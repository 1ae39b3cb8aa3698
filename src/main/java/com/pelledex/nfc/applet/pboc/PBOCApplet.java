/*
 * Runs a PBOC/EMV contactless card transaction and card queries over an NFC tag by sending ISO
 * 7816 APDUs. startTrade reconnects, parses the caller's "type&TLV" parameters, selects the
 * application, runs GET PROCESSING OPTIONS and reads the AFL records. getMapForOnlineStartTrade
 * then issues the first GENERATE AC and returns the data for the host. getMapForHostTradeResponse
 * must follow on the same instance and connection: it applies the host reply, runs the second
 * GENERATE AC and any issuer script. Every step reads and writes the shared tag cache diMap and
 * the per-transaction fields, and the offline query methods reuse the same selection and
 * record-reading path.
 */
package com.pelledex.nfc.applet.pboc;

import android.util.Log;

import com.pelledex.nfc.nfcdrive.Iso7816_nfc;
import com.pelledex.util.def.CardDef;
import com.pelledex.util.def.CardManagerUtil;
import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class PBOCApplet {

    protected static final String SAID = "A0000003330101";

    private static final String TAG = "PBOCApplet";

    /**
     * Trade type codes written to tag 9C. startTrade picks one from the first parameter field, and
     * parseLog maps them back to text.
     */
    private static final String LOAD = "60";
    private static final String PURCHASE = "00";
    private static final String QUERYPRIMARYBALANCE_STRING = "31";

    /**
     * Fixed terminal values. GetPDOLData and parseGacResponse put them into diMap so that DOL
     * building and the host map can find them under their tags.
     */
    protected static final String m_sz5F2A = "0156";
    protected static final String m_sz9F1A = "0156";

    protected static final String m_sz9F33 = "604000";
    private static final String m_sz9F7A = "01";
    private static final String m_sz9F66 = "40000000";
    protected static final String m_sz95 = "0080040800";
    protected static final String m_sz9F03 = "000000000000";
    protected static final String m_szDF60 = "00";
    protected static final String m_szDF69 = "00";

    /**
     * Status word 9000, compared against every sendAPDU and getData return value.
     */
    private static final int SWOK = 0x9000;

    /**
     * One shared generator, used only by get9F37 to make the unpredictable number when the caller
     * supplies none.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    protected final byte[] CUP_RID = { (byte) 0xA0, 0x00, 0x00, 0x03, 0x33,
                                       0x01, 0x01 };

    /**
     * Field initializers run before this body, so both maps already exist here. parseLog compares
     * the titles stored in m_tagTitle literally, so editing a title text also changes which
     * formatting branch that tag gets.
     */
    protected PBOCApplet() {
        APP_PBOC_MAP.put("A000000333010101", "借记卡");
        APP_PBOC_MAP.put("A000000333010102", "贷记卡");
        APP_PBOC_MAP.put("A000000333010103", "准贷记卡");
        APP_PBOC_MAP.put("A000000333010106", "纯电子现金卡");
        m_tagTitle.put("9A", "交易日期");
        m_tagTitle.put("9F21", "交易时间");
        m_tagTitle.put("9F03", "其他金额");
        m_tagTitle.put("9F02", "交易金额");
        m_tagTitle.put("9F1A", "终端国家代码");
        m_tagTitle.put("5F2A", "交易货币代码");
        m_tagTitle.put("9F4E", "商户名称");
        m_tagTitle.put("9C", "交易类型");
        m_tagTitle.put("9F36", "交易序号");
        diMap.clear();
    }

    /**
     * Never assigned in this class. select calls szAID.length(), so it must be set before any
     * trade or query runs.
     */
    protected String m_szAID;
    private HashMap<String, String> APP_PBOC_MAP = new HashMap<String, String>();

    /**
     * These fields carry one transaction's state between startTrade, GPO, GENERATE AC and
     * parseGacResponse. They persist across calls, so the host-response step relies on the values
     * left behind by the online start.
     */
    protected String m_sz9F02 = null;
    protected String m_szPDOL = null;
    protected String m_szCDOL1 = null;
    protected String m_szCDOL2 = null;
    protected String m_sz9F36 = null;
    protected String m_sz9F26 = null;
    protected String m_szAIP = null;

    /**
     * Default merchant name value, placed under 9F4E for the PDOL when the caller's parameters
     * carry no 9F4E.
     */
    protected String m_sz9F4E = "E58D97E4BAACE993B6E8A18C0000000000000000";
    /**
     * Holds LOAD until startTrade parses a trade type.
     */
    private String m_sz9C = LOAD;
    private String m_sz9A = null;
    private String m_sz9F21 = null;
    private String m_sz9F37 = null;
    private String m_sz9F27 = null;
    private String m_sz9F10 = null;
    private String m_sz84 = null;

    /**
     * Flat cache of tag hex to value hex, filled by getDGIValue from caller TLVs, card responses
     * and host replies. It is returned to callers by reference. It is cleared in startTrade,
     * getOfflineLog and initCache.
     */
    protected HashMap<String, String> diMap = new HashMap<String, String>();

    protected HashMap<String, String> m_tagTitle = new HashMap<String, String>();

    private static void logPbocApplet(String szData) {
        Log.i(TAG, szData);
    }


    /**
     * Second half of an online trade: merges the host reply TLV into diMap, runs EXTERNAL
     * AUTHENTICATE for tag 91, then GENERATE AC 2 using CDOL2, then the tag 86 script. It depends
     * on state left by getMapForOnlineStartTrade and does not reconnect.
     */
    protected HashMap<String, String> getMapForHostTradeResponse(Iso7816_nfc.Tag tag,
            String sLoadInfo) throws DeviceTransException {
        // Removes 86 first, so a script left over from an earlier reply is not run again when this
        // reply carries none.
        diMap.remove("86");
        // hex2byte needs whole byte pairs, so an empty or odd-length reply is rejected before
        // parsing.
        if (sLoadInfo == null || sLoadInfo.equals("") || sLoadInfo.length()%2 != 0) {
            tag.close();
            return CardManagerUtil.getHashMapError("主机响应错误");
        }
        byte[] byLoadInfo = JWBaseUtil.hex2byte(sLoadInfo);
        getDGIValue(byLoadInfo);
        int ret;
        String sExterAuthString = diMap.get("91");
        if (sExterAuthString != null) {
            ret = externAuth(tag, sExterAuthString);
            // On authentication failure, 9F27 is forced to "00". If a script is pending, an error
            // map is returned instead of diMap, because the script is never run.
            if (SWOK != ret) {
                diMap.put("9F27", "00");
                String sPutdataString = diMap.get("86");
                if (sPutdataString != null) {
                    return CardManagerUtil.getHashMapError("未执行脚本");
                }
                return diMap;
            }
        }
        // CDOL2 comes from tag 8D, which was read from the card records during startTrade.
        if (false == GetCDOL(false)) {
            return CardManagerUtil
                    .getHashMapError("CDOL获取失败，请确认银行卡");
        }
        // generateAC
        ret = GenerateAC(tag, false);
        if (SWOK != ret) {
            diMap.put("9F27", "00");
            String sPutdataString = diMap.get("86");
            if (sPutdataString != null) {
                // On a failed GENERATE AC 2 with a pending script, DF31 is set to "0000000000". A
                // successful script sets "2000000000" below.
                diMap.put("DF31", "0000000000");
            }
            return diMap;
        } else {
            // parseGacResponse overwrites the first cryptogram's 9F26, 9F27, 9F36 and 9F10 in
            // diMap with the second one's.
            String szResult = parseGacResponse(tag);
            if (!szResult.equals("STR_OK")) {
                return CardManagerUtil.getHashMapError(szResult);
            } else {
                String sPutdataString = diMap.get("86");
                if (sPutdataString != null) {
                    // The whole tag 86 value is sent as a single APDU.
                    ret = doScript(tag, sPutdataString);
                    if (SWOK != ret) {
                        return CardManagerUtil
                                .getHashMapError("执行脚本出错");
                    } else {
                        diMap.put("DF31", "2000000000");
                    }
                }
                tag.close();
                return diMap;
            }
        }
    }

    /**
     * First half of an online trade: prepares the card with startTrade, then sends GENERATE AC 1
     * built from CDOL1. On success it returns diMap with the card, terminal and cryptogram tags.
     * The tag is left open so getMapForHostTradeResponse can continue the session.
     */
    protected HashMap<String, String> getMapForOnlineStartTrade(Iso7816_nfc.Tag tag,
            String szParames) throws DeviceTransException,
            DeviceConnectException {
        logPbocApplet("begingetMapForOnlineStartTrade");
        String szResp = startTrade(tag, szParames);
        // startTrade returns "STR_OK" or a message. Failure is detected by membership in
        // CardDef.ERR_STRARRAY.
        if (CardDef.ERR_STRARRAY.contains(szResp)) {
            tag.close();
            return CardManagerUtil.getHashMapError(szResp);
        }

        // getCDOL
        if (false == GetCDOL(true)) {
            logPbocApplet("GCDOL Failed");
            tag.close();
            return CardManagerUtil
                    .getHashMapError("CDOL获取失败，请确认银行卡");
        }
        logPbocApplet("8C " + m_szCDOL1);

        // generateAc
        int nRet = GenerateAC(tag, true);
        if (SWOK != nRet) {
            logPbocApplet("GAC1 Failed,ret=" + Integer.toHexString(nRet));
            tag.close();
            return CardManagerUtil
                    .getHashMapError("银行卡GAC1处理失败");
        } else {
            String szResult = parseGacResponse(tag);
            if (!szResult.equals("STR_OK")) {
                return CardManagerUtil.getHashMapError(szResult);
            }
        }
        return diMap;
    }

    /**
     * Shared card preparation. It returns "STR_OK" when select, GPO and all AFL reads succeed, or
     * a message naming the failed step.
     */
    private String startTrade(Iso7816_nfc.Tag tag, String szParames)
            throws DeviceTransException, DeviceConnectException {
        // Closing before connecting starts a fresh card session, so no application stays selected
        // from an earlier call.
        tag.close();
        tag.connect();
        // Expected form is "type&TLVhex". For example, "2&9F0206000000000100..." selects PURCHASE
        // and supplies 9F02.
        String[] strarray = szParames.split("&");
        // both the trade type and the TLV data are required
        if (strarray.length < 2) {
            return "错误的参数值";
        }
        if (strarray[0].equals("1")) {
            m_sz9C = LOAD; // 圈存
        } else if (strarray[0].equals("2")) {
            m_sz9C = PURCHASE; // 消费
        } else if (strarray[0].equals("3")) {
            m_sz9C = QUERYPRIMARYBALANCE_STRING; // 主账户查询
        } else {
            return "错误的参数值";
        }

        byte[] byLoadInfo = JWBaseUtil.hex2byte(strarray[1]);
        // Cleared before parsing, so parameters from a previous call cannot satisfy the checks
        // below.
        diMap.clear();
        getDGIValue(byLoadInfo);

        m_sz9F02 = diMap.get("9F02");
        // The amount must be exactly 6 bytes (12 hex digits). For example, "000000000100" passes.
        if (m_sz9F02 == null || m_sz9F02.length() != 12) {
            return "错误的参数值";
        }
        logPbocApplet("parames 9f02 ok");

        if (diMap.get("9F4E") != null) {
            m_sz9F4E = diMap.get("9F4E");
        }
        // Called after the parameters are parsed, so a 9F37 supplied by the caller takes
        // precedence over a random one.
        m_sz9F37 = get9F37();
        logPbocApplet(m_sz9F4E);
        m_sz9A = diMap.get("9A");
        m_sz9F21 = diMap.get("9F21");
        logPbocApplet("datatime:" + m_sz9A + m_sz9F21);
        if (m_sz9A == null || m_sz9F21 == null || m_sz9F37 == null) {
            tag.close();
            return "错误的参数值";
        }

        int nRet = select(tag, m_szAID);
        if (SWOK != nRet) {
            return "选择应用失败，请确认您的卡片";
        }
        // Cleared again so that only the FCI and record tags remain in diMap. The caller's
        // transaction values survive in fields and are put back by GetPDOLData.
        diMap.clear();
        getDGIValue(tag.getResponse());

        // GPO
        nRet = GetProcessOption(tag);
        if (SWOK != nRet) {
            logPbocApplet("GPO Failed,ret=" + Integer.toHexString(nRet));
            tag.close();
            return "银行卡GPO处理异常";
        } else {
            // The response is read as tag 80, a length byte, a 2-byte AIP and then the AFL. For
            // example, "800E7C00..." gives AIP "7C00" and the AFL from hex offset 8.
            if (tag.getRes().length() < 8) {
                logPbocApplet("Get AIP failed," + tag.getRes());
                tag.close();
                return "银行卡GPO处理异常";
            }
            m_szAIP = tag.getRes().substring(4, 8);
            logPbocApplet("AIP " + m_szAIP);
            // GPO return AFL
            String sAFL = tag.getRes().substring(8);

            logPbocApplet("GPO success,then readcord");
            if (false == ReadAFL(tag, sAFL)) {
                logPbocApplet("Read Record failed");
                tag.close();
                return "银行卡读AFL异常";
            }
            logPbocApplet("realafl ok");
        }

        return "STR_OK";
    }

    /**
     * Splits a GENERATE AC response that starts with tag 80 into fixed-size fields. It then fills
     * diMap with the cryptogram plus the terminal values the host needs.
     */
    private String parseGacResponse(Iso7816_nfc.Tag tag) {
        // Layout: hex 2–4 is the length, then 9F27 (1 byte), 9F36 (2 bytes), 9F26 (8 bytes), and
        // 9F10 taking the rest.
        int nLen = Integer.parseInt(tag.getRes().substring(2, 4), 16);
        m_sz9F27 = tag.getRes().substring(4, 6);
        m_sz9F36 = tag.getRes().substring(6, 10);
        m_sz9F26 = tag.getRes().substring(10, 26);
        m_sz9F10 = tag.getRes().substring(26);

        if (m_sz9F27 == null || m_sz9F36 == null || m_sz9F26 == null
                || m_sz9F10 == null) {
            tag.close();
            return "银行卡GAC1处理异常";
        }
        if (m_sz9F27.length() / 2 != 0x01 || m_sz9F36.length() / 2 != 0x02
                || m_sz9F26.length() / 2 != 0x08) {
            tag.close();
            return "银行卡GAC1处理异常";
        }
        // The field sizes must sum to the length byte. For example, length 0x13 = 19 = 1 + 2 + 8 +
        // 8 when 9F10 is 8 bytes.
        if ((m_sz9F27.length() / 2 + m_sz9F36.length() / 2
                + m_sz9F26.length() / 2 + m_sz9F10.length() / 2) != nLen) {
            tag.close();
            return "银行卡GAC1处理异常";
        }

        diMap.put("9F26", m_sz9F26);
        diMap.put("9F27", m_sz9F27);
        diMap.put("9F10", m_sz9F10);
        diMap.put("9F37", m_sz9F37);
        diMap.put("9F36", m_sz9F36);

        diMap.put("95", m_sz95);
        diMap.put("9A", m_sz9A);
        diMap.put("9C", m_sz9C);
        diMap.put("9F02", m_sz9F02);

        diMap.put("5F2A", m_sz5F2A);
        diMap.put("82", m_szAIP);
        diMap.put("9F1A", m_sz9F1A);
        diMap.put("9F03", m_sz9F03);
        diMap.put("9F33", m_sz9F33);

        // 84 was saved by GetPDOL from the select response.
        diMap.put("84", m_sz84);

        return "STR_OK";
    }

    /**
     * Builds SELECT by name with Lc taken from the AID length. For example, "A0000003330101" (7
     * bytes) gives "00A4040007A0000003330101".
     */
    protected int select(Iso7816_nfc.Tag tag, String szAID) throws DeviceTransException {
        String sCmd = "00A40400";
        sCmd += String.format("%1$02X", szAID.length() / 2);
        sCmd += szAID;
        return tag.sendAPDU(sCmd);
    }

    /**
     * READ RECORD with P2 = SFI << 3 | 4. For example, SFI 0x0B and record 1 give "00B2015C".
     */
    private static int readRecord(Iso7816_nfc.Tag tag, byte bSFI, byte bRecNo)
            throws DeviceTransException {
        byte[] bCmd = { (byte) 0x00, (byte) 0xB2, bRecNo, 0 };
        bCmd[3] = (byte) ((bSFI << 3) | (byte) 0x04);
        String sCmd = JWBaseUtil.byte2hex(bCmd);
        return tag.sendAPDU(sCmd);
    }

    /**
     * Unlike readRecord, the SFI byte is used unshifted, as the AFL's first byte already holds it.
     * For example, AFL byte 0x08 gives P2 0x0C.
     */
    private static int readSFI(Iso7816_nfc.Tag tag, byte bSFI, byte bRecNo)
            throws InterruptedException, DeviceTransException {
        byte[] bCmd = { (byte) 0x00, (byte) 0xB2, bRecNo, 0 };
        bCmd[3] = (byte) (bSFI | (byte) 0x04);
        String sCmd = JWBaseUtil.byte2hex(bCmd);
        return tag.sendAPDU(sCmd);
    }

    /**
     * EXTERNAL AUTHENTICATE with Lc from the data length. For example, 10 bytes of data give
     * "008200000A" followed by the data.
     */
    private static int externAuth(Iso7816_nfc.Tag tag, String sExAuth)
            throws DeviceTransException {
        String sCmd = "00820000";
        try {
            sCmd += String.format("%1$02X", sExAuth.length() / 2);
            sCmd += sExAuth;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tag.sendAPDU(sCmd);
    }

    private static int doScript(Iso7816_nfc.Tag tag, String sPutData)
            throws DeviceTransException {
        return tag.sendAPDU(sPutData);
    }

    /**
     * Sends GENERATE AC with P1 0x80 for the first call and 0x40 for the second. It returns -1
     * without sending when the DOL data is in CardDef.ERR_STRARRAY.
     */
    private int GenerateAC(Iso7816_nfc.Tag tag, boolean bFirst) throws DeviceTransException {
        String s = "";
        if (bFirst) {
            s = "80AE8000";
        } else {
            s = "80AE4000";
        }
        String sCDOLData = GetCDOLData(bFirst);
        logPbocApplet("cdol:" + sCDOLData);
        if (CardDef.ERR_STRARRAY.contains(sCDOLData)) {
            return -1;
        }
        s += String.format("%02X", sCDOLData.length() / 2);
        s += sCDOLData;
        return tag.sendAPDU(s);
    }

    /**
     * Sends GPO only when the card returned a PDOL (9F38). Otherwise it returns -1. The data is
     * wrapped in template 83.
     */
    private int GetProcessOption(Iso7816_nfc.Tag tag) throws DeviceTransException {
        int nRet = -1;
        if (true == GetPDOL()) {
            String sPDOLData = GetPDOLData();
            int nPDOLDataLen = sPDOLData.length() / 2;

            if (CardDef.ERR_STRARRAY.contains(sPDOLData)) {
                nRet = -1;
            } else if (nPDOLDataLen != 1) {
                String sCmd = String.format("80A80000%1$02X83%2$02X", nPDOLDataLen + 2,
                        nPDOLDataLen);
                sCmd += sPDOLData;
                nRet = tag.sendAPDU(sCmd);
            } else {
                nRet = -1;
            }
        }
        return nRet;
    }

    /**
     * Walks a DOL (tag and length pairs without values) and concatenates the matching values from
     * diMap. For example, "9F02069F3704" yields 9F02's 12 hex digits followed by 9F37's 8.
     */
    private String GetTAL(byte[] TagAndLen) {
        byte[] bTag;
        String sResult = "";

        while (TagAndLen.length > 0) {
            // 获取Tag
            int nOffset = 0;
            int nLen;
            int nTag;
            bTag = JWBaseUtil.subBytes(TagAndLen, nOffset, 1);
            nTag = JWBaseUtil.bytes2Int(bTag);
            nOffset += 1;
            // Low five bits all set means the tag has a second byte.
            if ((nTag & 0x1F) == 0x1F) {
                nOffset += 1;
            }
            bTag = JWBaseUtil.subBytes(TagAndLen, 0, nOffset);
            nLen = JWBaseUtil.bytes2Int(JWBaseUtil.subBytes(TagAndLen,
                    nOffset, nOffset + 1));
            nOffset += 1;
            // A long-form length such as 0x81 means the next (nLen - 128) bytes hold the real
            // length.
            if (nLen > 128) {
                int nLenLen = nLen - 128;
                byte[] lendata = JWBaseUtil.subBytes(TagAndLen,
                        nOffset, nOffset + nLenLen);
                nLen = JWBaseUtil.bytes2Int(lendata);
                nOffset += nLenLen;
            }

            String sTagValue = diMap.get(JWBaseUtil.byte2hex(bTag));
            // Every listed tag must be present with exactly the requested length. The first
            // mismatch discards the partial result and returns an error text.
            if (sTagValue == null || sTagValue.length() / 2 != nLen) {
                logPbocApplet("ERRORTAG" + JWBaseUtil.byte2hex(bTag)
                        + "VALUE" + sTagValue);

                sResult = "TLV错误，卡片有误";
                break;
            }
            sResult += sTagValue;
            TagAndLen = JWBaseUtil.subBytes(TagAndLen, nOffset, TagAndLen.length);
        }
        return sResult;
    }

    /**
     * Parses BER-TLV bytes into diMap, keyed by tag hex. Constructed tags are descended into and
     * not stored themselves, so nested tags land flat in one map. A later occurrence overwrites an
     * earlier one.
     */
    protected int getDGIValue(byte[] DGIValue) {
        try {
            while (DGIValue.length > 0) {
                // 获取Tag
                byte[] bTag;
                int nOffset = 0;
                int nLen, nTag;
                boolean bRecursion = false;
                bTag = JWBaseUtil.subBytes(DGIValue, nOffset, 1);
                nTag = JWBaseUtil.bytes2Int(bTag);
                // Bit 0x20 of the first tag byte marks a constructed tag, whose value is itself
                // TLV.
                bRecursion = JWBaseUtil.convertIntToBoolean(nTag & 0x20);
                nOffset += 1;
                if ((nTag & 0x1F) == 0x1F) {
                    nOffset += 1;
                }
                bTag = JWBaseUtil.subBytes(DGIValue, 0, nOffset);

                // 获取Len
                nLen = JWBaseUtil.bytes2Int(JWBaseUtil.subBytes(DGIValue,
                        nOffset, nOffset + 1));
                nOffset += 1;
                if (nLen > 128) {
                    int nLenLen = nLen - 128;
                    byte[] lendata = JWBaseUtil.subBytes(DGIValue,
                            nOffset, nOffset + nLenLen);
                    nLen = JWBaseUtil.bytes2Int(lendata);
                    nOffset += nLenLen;
                }

                byte[] bValue = JWBaseUtil.subBytes(DGIValue, nOffset, nOffset
                        + nLen);
                nOffset += nLen;
                if (bRecursion) {
                    getDGIValue(bValue);
                } else {
                    String strDicKey = JWBaseUtil.toHexString(bTag, 0, bTag.length);
                    String strDicVal = JWBaseUtil.toHexString(bValue, 0, bValue.length);
                    diMap.put(strDicKey, strDicVal);
                }
                DGIValue = JWBaseUtil.subBytes(DGIValue, nOffset, DGIValue.length);
            }
        } catch (Exception e) {
            // On a parse exception it returns -1, and entries stored before the failure stay in
            // diMap. The callers shown ignore the return value.
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Reads every record named in the AFL and merges each response into diMap. It returns false if
     * any read failed.
     */
    private boolean ReadAFL(Iso7816_nfc.Tag tag, String sAFL) throws DeviceTransException {
        boolean isComplete = true;
        // Each AFL entry is 4 bytes (8 hex digits): SFI, first record, last record and a byte
        // ignored here. A trailing partial entry is skipped.
        int nFileNum = sAFL.length() / 8;
        for (int i = 0; i < nFileNum; i++) {
            String safl = sAFL.substring(i * 8, i * 8 + 8);
            // SFI
            int nP2 = Integer.parseInt(safl.substring(0, 2), 16);
            String strFrom = safl.substring(2, 4);
            String strEnd = safl.substring(4, 6);
            // IntStartRec
            int nFrom = Integer.parseInt(strFrom, 16);

            // IntEndRec
            int nEnd = Integer.parseInt(strEnd, 16);
            // The range is inclusive, and a failed read does not stop the remaining reads.
            for (int j = nFrom; j <= nEnd; j++) {
                int rev;
                byte bSfi = (byte) nP2;
                byte bRecNo = (byte) j;
                try {
                    rev = readSFI(tag, bSfi, bRecNo);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isComplete = false;
                    break;
                }

                if (SWOK == rev) {
                    getDGIValue(tag.getResponse());
                } else {
                    isComplete = false;
                }
            }
        }
        return isComplete;
    }

    /**
     * Reads 9F38 and 84 from the select response still in diMap. It must run before diMap is
     * altered by GetPDOLData.
     */
    private boolean GetPDOL() {
        m_szPDOL = diMap.get("9F38");
        m_sz84 = diMap.get("84");
        return m_szPDOL != null;
    }

    /**
     * Puts the terminal values into diMap so GetTAL can find them, then builds the PDOL data.
     */
    private String GetPDOLData() {
        diMap.put("9F66", m_sz9F66);
        diMap.put("9F02", m_sz9F02);
        diMap.put("9F03", m_sz9F03);
        diMap.put("9F1A", m_sz9F1A);
        diMap.put("95", m_sz95);
        diMap.put("5F2A", m_sz5F2A);
        diMap.put("9A", m_sz9A);
        diMap.put("9C", m_sz9C);
        diMap.put("9F7A", m_sz9F7A);
        diMap.put("9F37", m_sz9F37);
        diMap.put("DF69", m_szDF69);
        diMap.put("DF60", m_szDF60);
        diMap.put("9F21", m_sz9F21);
        diMap.put("9F4E", m_sz9F4E);

        return GetTAL(JWBaseUtil.hex2byte(m_szPDOL));
    }

    /**
     * Reads CDOL1 (8C) or CDOL2 (8D) from diMap and reports whether it was found.
     */
    private boolean GetCDOL(boolean bFirst) {
        if (bFirst) {
            m_szCDOL1 = diMap.get("8C");
        } else {
            m_szCDOL2 = diMap.get("8D");
        }
        return (bFirst ? m_szCDOL1 : m_szCDOL2) != null;
    }

    private String GetCDOLData(boolean bFirst) {
        if (bFirst) {
            return GetTAL(JWBaseUtil.hex2byte(m_szCDOL1));
        } else {
            return GetTAL(JWBaseUtil.hex2byte(m_szCDOL2));
        }
    }

    /**
     * Parses decimal digits and drops leading zeros. For example, "000000001234" becomes "1234".
     */
    protected String parseBalance(String szBalance) {
        return String.valueOf(Integer.valueOf(szBalance));
    }

    /**
     * Returns the caller's 9F37 if present. Otherwise it returns 4 random bytes as 8 uppercase hex
     * digits, for example "1A2B3C4D".
     */
    private String get9F37() {
        String result = "";
        if (diMap.get("9F37") == null) {
            byte[] unpredictable = new byte[4];
            RANDOM.nextBytes(unpredictable);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < unpredictable.length; i++) {
                sb.append(String.format("%02X", unpredictable[i] & 0xFF));
            }
            result = sb.toString();
        } else {
            result = diMap.get("9F37");
        }
        return result;
    }



    /**
     * Answers one query selected by nType (1 to 11). It reuses card data cached in diMap, and
     * otherwise reads the card via getAPPInfo. Balance types issue a fresh GET DATA each time.
     */
    protected String getCardOffLineInfo(Iso7816_nfc.Tag tag, int nType)
            throws DeviceTransException, DeviceConnectException {

        String szResString = "";
        // A missing 5A is taken to mean the card has not been read yet. getAPPInfo then runs a
        // zero-amount preparation to fill diMap.
        if (diMap.get("5A") == null) {
            String szRes = getAPPInfo(tag, m_szAID);
            if (szRes != "STR_OK") {
                return szRes;
            }
        }

        switch (nType) {
            case 1:
                szResString = getData(tag, (byte) 0x9F, (byte) 0x79, m_szAID);
                if (!CardDef.ERR_STRARRAY.contains(szResString)) {
                    // substring(6) skips the 2-byte tag and 1-byte length of the GET DATA reply.
                    // For example, "9F7906000000001234" becomes "1234".
                    szResString = szResString.substring(6);
                    szResString = parseBalance(szResString);
                }

                break;
            case 2: {
                szResString = diMap.get("5A");
                // Removes the F padding nibbles from the 5A value.
                szResString = szResString.replaceAll("f|F", "");
            }
                break;
            case 3:
                // Prefixes "20" to each of 5F25 and 5F24.
                szResString = "20" + diMap.get("5F25") + "20" + diMap.get("5F24");
                break;
            case 4: {
                String szCertType = diMap.get("9F62");
                if (szCertType == null) {
                    szResString = "NFC功能异常";
                } else if (szCertType.equals("00")) {
                    szResString = "身份证";
                } else if (szCertType.equals("01")) {
                    szResString = "军官证";
                } else if (szCertType.equals("02")) {
                    szResString = "护照";
                } else if (szCertType.equals("03")) {
                    szResString = "入境";
                } else if (szCertType.equals("04")) {
                    szResString = "临时身份证";
                } else if (szCertType.equals("05")) {
                    szResString = "其他证件";
                } else {
                    szResString = szCertType;
                }
            }
            break;
            case 5: {
                String szCertId = diMap.get("9F61");
                if (szCertId == null) {
                    szResString = "NFC功能异常";
                } else {
                    // The 9F61 bytes are decoded with the platform default charset.
                    szResString = new String(JWBaseUtil.hex2byte(szCertId));
                }
            }
            break;
            case 6: {
                String szName = diMap.get("5F20");
                if (szName == null) {
                    szResString = "NFC功能异常";
                    break;
                }
                byte[] hex5f20 = JWBaseUtil.hex2byte(szName);
                try {
                    // The 5F20 bytes are decoded as GBK.
                    szName = new String(hex5f20, "GBK");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    szName = "NFC功能异常";
                }
                szResString = szName;
            }
            break;
            case 7:
                String sz84 = diMap.get("84");
                // Maps the selected application name (84) to the card type text through
                // APP_PBOC_MAP.
                if (APP_PBOC_MAP.containsKey(sz84)) {
                    szResString = APP_PBOC_MAP.get(sz84);
                } else {
                    szResString = "错误的卡片类型，请确认您的卡片";
                }
                break;
            case 8:
                szResString = getData(tag, (byte) 0xDF, (byte) 0x62,
                        m_szAID);
                if (!CardDef.ERR_STRARRAY.contains(szResString)) {
                    szResString = szResString.substring(6);
                    szResString = parseBalance(szResString);
                }
                break;
            case 9:
                szResString = getData(tag, (byte) 0x9F, (byte) 0x77, m_szAID);
                if (!CardDef.ERR_STRARRAY.contains(szResString)) {
                    szResString = szResString.substring(6);
                    szResString = parseBalance(szResString);
                }
                break;
            case 10:
                szResString = getOfflineLog(tag, m_szAID);
                break;
            case 11:
                szResString = diMap.get("5F34");
                break;
            default:
                szResString = "错误的参数类型，请确认请求";
                break;
        }

        return szResString;
    }

    /**
     * Reconnects, selects the application, reads the log format 9F4F and up to ten log records,
     * then formats them with parseLog.
     */
    private String getOfflineLog(Iso7816_nfc.Tag tag, String szAid) throws DeviceTransException, DeviceConnectException {
        tag.close();
        tag.connect();

        int rv = select(tag, szAid);
        if (rv != SWOK) {
            return "选择应用失败，请确认您的卡片";
        }
        diMap.clear();
        getDGIValue(tag.getResponse());

        String s9F4D = diMap.get("9F4D");
        int nSFI;
        if (s9F4D == null) {
            // The first byte of 9F4D is the log SFI. 0x0B is used when the card returns no 9F4D.
            nSFI = 0x0B;
        } else {
            nSFI = Integer.parseInt(s9F4D.substring(0, 2), 16);
        }

        rv = tag.getData((byte) 0x9F, (byte) 0x4F);
        if (rv != SWOK) {
            return "卡片处理失败";
        }
        getDGIValue(tag.getResponse());
        String sz9F4F = diMap.get("9F4F");

        ArrayList<String> logList = new ArrayList<String>();
        int nLogIn = 1;
        // Reads records 1 to 10 and stops at the first non-9000 status. A card with fewer records
        // simply yields a shorter list.
        for (byte i = (byte) nLogIn; i < 11; i++) {
            rv = readRecord(tag, (byte) nSFI, i);
            if (rv == SWOK) {
                logList.add(tag.getRes());
            } else {
                break;
            }
        }
        if (logList.size() == 0) {
            return "获取余额失败";
        }
        return parseLog(JWBaseUtil.hex2byte(sz9F4F), logList);
    }

    /**
     * Uses the 9F4F tag and length list to slice each record into fields. Output is "title:value"
     * pairs joined by '|', with records joined by '&'.
     */
    private String parseLog(byte[] by9F4F, ArrayList<String> logList) {
        StringBuilder szLogBuilder = new StringBuilder();
        ArrayList<LogTitle> logTitleList = new ArrayList<LogTitle>();

        //Parse 9F4F tlv format
        while(by9F4F.length > 0){
            // 获取Tag
            byte[] bTag;
            int nOffset = 0;
            int nLen;
            bTag = JWBaseUtil.subBytes(by9F4F, nOffset,1);
            int nTag = JWBaseUtil.bytes2Int(bTag);
            nOffset += 1;
            if((nTag & 0x1F) == 0x1F){
                nOffset += 1;
            }
            bTag = JWBaseUtil.subBytes(by9F4F, 0,nOffset);

            // 获取Len
            nLen = JWBaseUtil.bytes2Int(JWBaseUtil.subBytes(by9F4F, nOffset, nOffset + 1));
            nOffset += 1;
            if (nLen > 128) {
                int nLenLen = nLen - 128;
                byte[] lendata = JWBaseUtil.subBytes(by9F4F, nOffset, nOffset + nLenLen);
                nLen = JWBaseUtil.bytes2Int(lendata);
                nOffset += nLenLen;
            }
            String sTag = JWBaseUtil.byte2hex(bTag);
            // Only tags and lengths are kept. The log format carries no values.
            logTitleList.add(new LogTitle(sTag, nLen));

            by9F4F = JWBaseUtil.subBytes(by9F4F, nOffset,by9F4F.length);
        }

        //parse all data
        for(int i = 0, size = logList.size(); i < size;++i){
            StringBuilder oneLogStringBuilder = new StringBuilder();
            oneLogStringBuilder.append(logList.get(i));
            for(int j = 0, csize = logTitleList.size(); j < csize; ++j){
                //为每项获取内容
                LogTitle titleIndex = logTitleList.get(j);
                // A record shorter than the format describes aborts the whole result.
                if(oneLogStringBuilder.length() < titleIndex.m_nLen * 2){
                    return "无法获取日志";
                }
                String szData = oneLogStringBuilder.substring(0, titleIndex.m_nLen * 2);
                oneLogStringBuilder.delete(0, titleIndex.m_nLen*2);

                //根据不同的标签转化内容
                String szTitle;
                if(m_tagTitle.containsKey(titleIndex.m_szTitle)){
                    szTitle = m_tagTitle.get(titleIndex.m_szTitle);
                }else{
                    szTitle = titleIndex.m_szTitle;
                }
                szLogBuilder.append(szTitle);
                szLogBuilder.append(':');
                // Formatting is chosen by the title text from m_tagTitle. Unknown tags keep their
                // raw hex.
                if(szTitle.equals("交易金额") || szTitle.equals("其他金额")){
                    szData = getBalanceOutString(szData);

                }else if(szTitle.equals("交易日期")){
                    szData = "20" + szData;
                }else if(szTitle.equals("商户名称")){
                    byte[] byData = JWBaseUtil.hex2byte(szData);
                    try {
                        szData = new String(byData,"GBK");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return "NFC功能异常";
                    }
                }else if(szTitle.equals("交易序号")){
                    // The sequence number is hex converted to decimal. For example, "0012" becomes
                    // "18".
                    szData = String.valueOf(Integer.valueOf(szData,16));
                }else if(szTitle.equals("交易类型")){
                    if(szData.equals("60")){
                        szData = "圈存";
                    }else if(szData.equals("00")){
                        szData = "联机账户消费";
                    }else if(szData.equals("31")){
                        szData = "主账户查询";
                    }
                }
                //内容填入
                szLogBuilder.append(szData);
                if(j < csize - 1){
                    szLogBuilder.append('|');
                }
            }
            if(i < size - 1){
                szLogBuilder.append('&');
            }
        }
        return szLogBuilder.toString();
    }

    /**
     * Treats the amount as minor units and inserts a decimal point before the last two digits. For
     * example, "000000001234" becomes "12.34元", "12" becomes "0.12元" and "5" becomes "0.05元".
     */
    private String getBalanceOutString(String szData) {
        String szOut = parseBalance(szData);
        if(szOut.length() == 2){
            szOut = "0." + szOut+"元";
        }else if(szOut.length() == 1){
            szOut = "0.0" + szOut+"元";
        }else{
            szOut = szOut.substring(0, szOut.length()-2) + "."+
                    szOut.substring(szOut.length()-2, szOut.length())+ "元";
        }
        return szOut;
    }

    /**
     * Reconnects, selects szAid and issues GET DATA for tag1 tag2. It returns the raw reply hex,
     * including the tag and length, or a message.
     */
    protected String getData(Iso7816_nfc.Tag tag, byte tag1, byte tag2, String szAid)
            throws DeviceConnectException, DeviceTransException {
        tag.close();
        tag.connect();

        int rv = select(tag, szAid);
        if (rv != SWOK) {
            return "选择应用失败，请确认您的卡片";
        }
        rv = tag.getData(tag1, tag2);
        if (rv != SWOK)
            return "卡片参数请求错误";
        else {
            return tag.getRes();
        }
    }

    /**
     * Prepares the card with a fixed load-type parameter string whose amount, date and time values
     * are zero. This fills diMap without generating a cryptogram.
     */
    protected String getAPPInfo(Iso7816_nfc.Tag tag, String szAid)
            throws DeviceTransException, DeviceConnectException {
        String szParames = "1&9F4E1400000000000000000000000000000000000000009F02060000000000009A030000009F2103000000";
        String szResp = startTrade(tag, szParames);
        if (!CardDef.ERR_STRARRAY.contains(szResp)) {
            szResp = "STR_OK";
        }
        return szResp;
    }

    /**
     * Clearing diMap removes 5A, so the next getCardOffLineInfo reads the card again.
     */
    protected void initCache() {
        diMap.clear();
    }
}
