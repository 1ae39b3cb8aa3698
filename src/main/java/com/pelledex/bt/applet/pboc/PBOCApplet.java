/*
 * Runs a PBOC/EMV-style card transaction over an Iso7816_ble.Tag link. It selects the application,
 * sends GET PROCESSING OPTIONS, reads the records named by the AFL, then issues GENERATE AC
 * commands whose data is built by walking the card's PDOL and CDOL tag lists. Card and terminal
 * values are pooled in the shared diMap, keyed by hex tag, and that map is also what the public
 * entry points return. So order matters: startTrade must fill diMap before the CDOL and GENERATE
 * AC steps read from it, and getMapForHostTradeResponse relies on the state left by
 * getMapForOnlineStartTrade. getCardOffLineInfo reuses the same selection path for balances,
 * holder data and a formatted transaction log.
 */
package com.pelledex.bt.applet.pboc;

import com.pelledex.nfc.applet.pboc.LogTitle;
import com.pelledex.bt.btdrive.Iso7816_ble;
import com.pelledex.util.def.CardDef;
import com.pelledex.util.def.CardManagerUtil;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class PBOCApplet {

    /**
     * Application identifier used by startTrade, getData and getOfflineLog. Nothing in this class
     * assigns it, so it must be set before those calls, because select reads its length.
     */
    protected String  m_szAID;
    /**
     * These fixed hex strings are the terminal values supplied when the card's PDOL or CDOL lists
     * a tag of the same name. Each must already have exactly the byte length the card lists, or
     * GetTAL rejects the whole list.
     */
    protected static final String  m_sz5F2A      = "0156";
    protected static final String m_sz9F1A       = "0156";
    protected static final String m_sz9F33       = "604000";
    protected static final String m_sz9F66       = "40000000";
    protected static final String m_szDF60       = "00";
    protected static final String m_sz9F7A       = "01";
    protected static final String  m_szDF69      = "00";
    protected static final String m_sz9F03       = "000000000000";
    protected static final String m_sz95         = "0080040800";
    protected static final String  SAID          = "A0000003330101";
    protected static final int SWOK        = 0x9000;
    /**
     * Values for tag 9C. startTrade picks one from the leading parameter digit, and parseLog turns
     * them back into text labels.
     */
    private static final String QUERYPRIMARYBALANCE_STRING = "31";
    private static final String PURCHASE                   = "00";
    private static final String LOAD                       = "60";
    /**
     * Static, so it is shared by all instances. Every constructor call re-puts the same
     * tag-to-title entries. parseLog uses it to replace log tag names with readable titles.
     */
    protected static HashMap<String, String> m_tagTitle = new HashMap<String, String>();//获取圈存日志标题

    protected final byte[] CUP_RID = new byte[]{(byte) 0xA0,0x00,0x00,0x03,0x33,0x01,0x01};
    /**
     * Maps the full application name read from tag 84 to the card-kind label returned for query
     * type 7.
     */
    protected HashMap<String, String> APP_PBOC_MAP=new HashMap<String, String>();
    protected String   m_sz9F02    = null;
    protected String   m_szPDOL    = null;
    protected String   m_szCDOL1   = null;
    protected String   m_szCDOL2   = null;
    protected String m_sz9F36    = null;
    protected String m_sz9F26    = null;
    protected String m_szAIP     = null;
    /**
     * Default merchant-name value, 20 bytes as hex. startTrade replaces it when the parameters
     * carry tag 9F4E.
     */
    protected String m_sz9F4E    = "E58D97E4BAACE993B6E8A18C0000000000000000";
    protected String m_sz9C                         = LOAD;//交易类型
    private String m_sz9A        = null;
    private String m_sz9F21      = null;//交易时间
    /**
     * Holds 8 hex characters (4 bytes), chosen by get9F37.
     */
    private String m_sz9F37      = null;//9f37 随机数4-8
    private String m_sz9F27      = null;//9f27
    private String m_sz9F10      = null; //9f10
    protected String      m_sz84 = null;
    /**
     * Central store for every parsed TLV value and every terminal value. It is handed back to
     * callers as the result map, so its contents are part of the output.
     */
    protected HashMap<String, String> diMap = new HashMap<String, String>();

    /**
     * The body is empty, so every logging call in this class produces no output.
     */
    private static void logPbocApplet(String szData) {

    }

    protected PBOCApplet() {

        APP_PBOC_MAP.put("A000000333010101", "借记卡");
        APP_PBOC_MAP.put("A000000333010102", "贷记卡");
        APP_PBOC_MAP.put("A000000333010103", "准贷记卡");
        APP_PBOC_MAP.put("A000000333010106", "纯电子现金卡");
        m_tagTitle.put("9A","交易日期");
        m_tagTitle.put("9F21","交易时间");
        m_tagTitle.put("9F03","其他金额");
        m_tagTitle.put("9F02","交易金额");
        m_tagTitle.put("9F1A","终端国家代码");
        m_tagTitle.put("5F2A","交易货币代码");
        m_tagTitle.put("9F4E","商户名称");
        m_tagTitle.put("9C","交易类型");
        m_tagTitle.put("9F36","交易序号");
        diMap.clear();
    }

    /**
     * Handles the host's reply after the first GENERATE AC. It merges the host TLVs into the diMap
     * left by getMapForOnlineStartTrade, optionally runs EXTERNAL AUTHENTICATE with tag 91, sends
     * the second GENERATE AC built from CDOL2 (tag 8D), and then sends the script in tag 86. DF31
     * reports the script status: "2000000000" once the script succeeds, "0000000000" when the
     * second GENERATE AC fails while a script was pending. A 9F27 of "00" marks a failed
     * authentication or second GENERATE AC.
     */
    protected HashMap<String, String> getMapForHostTradeResponse(Iso7816_ble.Tag tag, String sLoadInfo) throws IOException {
        // Drops any script left over from an earlier reply, so a reply without tag 86 never
        // re-sends an old one.
        diMap.remove("86");
        if(null == sLoadInfo || sLoadInfo.equals("") || sLoadInfo.length() % 2 != 0) {
            return CardManagerUtil.getHashMapError("主机响应错误");
        }

        // The reply must be non-empty hex of even length, since it is split into bytes and parsed
        // as BER-TLV on top of the existing transaction values.
        byte[] loadData = JWBaseUtil.hex2byte(sLoadInfo);
        getDGIValue(loadData);

        // Tag 91 (issuer authentication data) is optional. Without it the flow goes straight to
        // the second GENERATE AC.
        String sExterAuthString = diMap.get("91");
        int rv;
        if(null != sExterAuthString) {
            rv = externAuth(tag, sExterAuthString);
            if(SWOK != rv) {
                diMap.put("9F27", "00");
                String sPutdataString = diMap.get("86");
                if(null != sPutdataString) {
                    return CardManagerUtil.getHashMapError("未执行脚本");
                }
                return diMap;
            }
        }

        // CDOL2 comes from tag 8D, which the card supplied during the record reads in startTrade,
        // so this fails if diMap was cleared since then.
        if(!GetCDOL(false)) {
            return CardManagerUtil.getHashMapError("CDOL获取失败，请确认银行卡");
        }
        rv = GenerateAC(tag, false);
        if(SWOK != rv) {
            diMap.put("9F27", "00");
            String sPutdataString = diMap.get("86");
            if(null != sPutdataString) {
                diMap.put("DF31", "0000000000");
            }
            return diMap;
        }
        String szResult = parseGacResponse(tag);
        if(!szResult.equals("STR_OK")) {
            return CardManagerUtil.getHashMapError(szResult);
        }
        // Only one script is sent. If the reply carried several 86 tags, getDGIValue kept just the
        // last one, because diMap.put overwrites.
        String sPutdataString = diMap.get("86");
        if(null != sPutdataString) {
            rv = doScript(tag, sPutdataString);
            if(SWOK == rv) {
                diMap.put("DF31", "2000000000");
            } else {
                return CardManagerUtil.getHashMapError("执行脚本出错");
            }
        }
        return diMap;
    }

    /**
     * Expects parameters of the form "type&hexTLV". It runs the card up to the record reads, then
     * sends the first GENERATE AC with CDOL1 (tag 8C). The returned diMap holds both the card's
     * cryptogram data and the terminal values a host needs for authorisation.
     */
    protected HashMap<String, String> getMapForOnlineStartTrade(Iso7816_ble.Tag tag, String szParames) throws IOException {
        logPbocApplet("begingetMapForOnlineStartTrade");
        String szResp = startTrade(tag,szParames);
        // startTrade returns either the literal "STR_OK" or one of the error texts checked here.
        if(CardDef.ERR_STRARRAY.contains(szResp)) {
            return CardManagerUtil.getHashMapError(szResp);
        }
        if(!GetCDOL(true)) {
            logPbocApplet("GCDOL Failed");
            return CardManagerUtil.getHashMapError("CDOL获取失败，请确认银行卡");
        }
        logPbocApplet("8C " + m_szCDOL1);
        int nRet = GenerateAC(tag, true);
        if(SWOK != nRet) {
            logPbocApplet("GAC1 Failed,ret=" + Integer.toHexString(nRet));
            return CardManagerUtil.getHashMapError("银行卡GAC1处理失败");
        }
        String szResult = parseGacResponse(tag);
        if(!szResult.equals("STR_OK")) {
            return CardManagerUtil.getHashMapError(szResult);
        }
        return diMap;
    }

    /**
     * Parses the request and then talks to the card. With getAPPInfo's parameters, the type "1"
     * selects LOAD and the TLV part yields 9F4E of 20 zero bytes, 9F02 of 6 zero bytes, and 9A and
     * 9F21 of 3 zero bytes each. 9F02 must be exactly 12 hex characters, and 9A and 9F21 must both
     * be present.
     */
    private String startTrade(Iso7816_ble.Tag tag,String szParames) throws IOException {
        if(!tag.isOpen()) {
            return "NFC功能初始化失败";
        }
        String[] strarray = szParames.split("&");
        if(strarray.length < 2) {
            return "错误的参数值";
        }
        //解析交易类型
        if(strarray[0].equals("1")) {
            m_sz9C = LOAD;
        } else if(strarray[0].equals("2")) {
            m_sz9C = PURCHASE;
        } else if(strarray[0].equals("3")) {
            m_sz9C = QUERYPRIMARYBALANCE_STRING;
        } else {
            return "错误的参数值";
        }
        // Clearing before the parameters are parsed keeps values from a previous transaction out
        // of this request.
        diMap.clear();
        getDGIValue(JWBaseUtil.hex2byte(strarray[1]));
        m_sz9F02 = diMap.get("9F02");
        if(null == m_sz9F02 || m_sz9F02.length() != 12) {
            return "错误的参数值";
        }
        logPbocApplet("parames 9f02 ok");
        //解析交易商户名称
        if(null != diMap.get("9F4E")) {
            m_sz9F4E = diMap.get("9F4E");
        }
        // get9F37 reads diMap, so a 9F37 sent in the parameters is used as is. Otherwise a random
        // value is made.
        m_sz9F37 = get9F37();
        //解析交易时间
        logPbocApplet(m_sz9F4E);
        m_sz9A = diMap.get("9A");
        m_sz9F21 = diMap.get("9F21");
        logPbocApplet("datatime:" + m_sz9A + m_sz9F21);
        if(null == m_sz9A || null == m_sz9F21 || null == m_sz9F37) {
            return "错误的参数值";
        }

        int nRet = select(tag,m_szAID);
        if(SWOK != nRet) {
            return "选择应用失败，请确认您的卡片";
        }
        // The parameter TLVs have been copied into fields, so the map is cleared again to hold
        // only card data. GetPDOLData puts the terminal values back.
        diMap.clear();
        // The SELECT response supplies the PDOL (9F38) and tag 84, which GetPDOL reads next.
        getDGIValue(tag.getResponse());
        nRet = GetProcessOption(tag);
        if(SWOK != nRet) {
            logPbocApplet("GPO Failed,ret=" + Integer.toHexString(nRet));
            return "银行卡GPO处理异常";
        }
        // The GPO reply is read as tag byte, one length byte, a 2-byte AIP and then the AFL. For
        // example, "800E7C00" followed by AFL entries gives AIP "7C00" and the AFL from character
        // 8 onward.
        if(tag.getRes().length() < 8) {
            logPbocApplet("Get AIP failed," + tag.getRes());
            return "银行卡GPO处理异常";
        }
        m_szAIP = tag.getRes().substring(4, 8);
        logPbocApplet("AIP " + m_szAIP);
        String sAFL = tag.getRes().substring(8);
        logPbocApplet("GPO success,then readcord");

        // A failed record read aborts the trade, even though ReadAFL still tries the remaining
        // records.
        if(!ReadAFL(tag, sAFL)) {
            logPbocApplet("Read Record failed");
            return "银行卡读AFL异常";
        }
        logPbocApplet("realafl ok");
        return "STR_OK";
    }

    /**
     * Splits a GENERATE AC reply: a length byte at characters 2-3, then 9F27 (1 byte), 9F36 (2
     * bytes), 9F26 (8 bytes), and the rest as 9F10. For example, a length of 0x1B (27) leaves 27 -
     * 11 = 16 bytes, so 9F10 must be 32 hex characters. A reply shorter than 26 characters makes
     * substring throw before any check.
     */
    private String parseGacResponse(Iso7816_ble.Tag tag) {
        int nLen = Integer.parseInt(tag.getRes().substring(2, 4), 16);
        m_sz9F27 = tag.getRes().substring(4, 6);
        m_sz9F36 = tag.getRes().substring(6, 10);
        m_sz9F26 = tag.getRes().substring(10, 26);
        m_sz9F10 = tag.getRes().substring(26);
        if(null == m_sz9F27 || null == m_sz9F36 || null == m_sz9F26 || null == m_sz9F10 || (m_sz9F27.length() / 2) != 1 || (m_sz9F36.length() / 2) != 2 || (m_sz9F26.length() / 2) != 8) {
            return "银行卡GAC1处理异常";
        }
        if((m_sz9F27.length() / 2 + m_sz9F36.length() / 2 + m_sz9F26.length() / 2 + m_sz9F10.length()/2) != nLen) {
            return "银行卡GAC1处理异常";
        }
        //Interface  结构体
        diMap.put("9F26", m_sz9F26);
        diMap.put("9F27", m_sz9F27);
        diMap.put("9F10", m_sz9F10);
        diMap.put("9F37", m_sz9F37);
        diMap.put("9F36", m_sz9F36);

        // Tag and value pairs for the host message. Some values can be null, for example m_sz84
        // when the card gave no tag 84, and HashMap stores those nulls as they are.
        String[] interfaceData = new String[]{"9F26",m_sz9F26,
                "9F27",m_sz9F27,
                "9F10",m_sz9F10,
                "9F37",m_sz9F37,
                "9F36",m_sz9F36,
                "95",m_sz95,
                "9A",m_sz9A,
                "9C",m_sz9C,
                "9F02",m_sz9F02,
                "5F2A",m_sz5F2A,
                "82",m_szAIP,
                "9F1A",m_sz9F1A,
                "9F03",m_sz9F03,
                "9F33",m_sz9F33,
                "84",m_sz84};


        HashMap<String, String> ddict = new HashMap<String, String>();

        // Copies each even-index tag with the following value into the map, overwriting any card
        // value for the same tag.
        for(int i = 0; i < interfaceData.length/2; ++i) {
            ddict.put(interfaceData[i*2], interfaceData[i*2+1]);
        }
        diMap.putAll(ddict);
        return "STR_OK";
    }

    /**
     * SELECT by name, with Lc equal to half the hex length. For example, "A000000333010101" (16
     * characters) gives "00A4040008A000000333010101".
     */
    protected int select(Iso7816_ble.Tag tag,String szAID) throws IOException {

        String sCmd = "00A40400";
        sCmd += String.format("%1$02X", szAID.length()/2);
        sCmd += szAID;
        return tag.sendAPDU(sCmd);
    }


    /**
     * P2 puts the plain SFI in the top five bits plus 0x04. For example, SFI 0x0B gives 0x58 |
     * 0x04 = 0x5C. This suits the bare SFI taken from 9F4D.
     */
    private static int readRecord(Iso7816_ble.Tag tag,byte bSFI, byte bRecNo) throws IOException {
        byte[] bCmd = new byte[]{0x00, (byte) 0xB2, bRecNo, (byte) ((bSFI << 3) | 0x04)};
        String sCmd = JWBaseUtil.byte2hex(bCmd);
        return tag.sendAPDU(sCmd);
    }

    /**
     * No shift here, because an AFL's first byte already carries the SFI in its top five bits. For
     * example, AFL byte 0x08 gives P2 0x0C.
     */
    private static int readSFI(Iso7816_ble.Tag tag,byte bSFI, byte bRecNo) throws InterruptedException, IOException {
        byte[] bCmd = new byte[]{0x00, (byte) 0xB2, bRecNo, (byte) (bSFI | 0x04)};
        String sCmd = JWBaseUtil.byte2hex(bCmd);
        return tag.sendAPDU(sCmd);
    }

    /**
     * Lc is half the hex length of tag 91. If formatting throws, the exception is swallowed and
     * the header is sent without data.
     */
    private static int externAuth(Iso7816_ble.Tag tag, String sExAuth) throws IOException {
        String sCmd = "00820000";
        try {
            sCmd += String.format("%1$02X", sExAuth.length() / 2);
            sCmd += sExAuth;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return tag.sendAPDU(sCmd);
    }

    /**
     * The tag 86 value is sent unchanged as a complete command APDU, so it must already contain
     * its own header and length.
     */
    private static int doScript(Iso7816_ble.Tag tag, String sPutData) throws IOException {

        return tag.sendAPDU(sPutData);

    }

    /**
     * P1 0x80 requests the first cryptogram and 0x40 the second, as in EMV GENERATE AC. The data
     * is the CDOL1 or CDOL2 concatenation.
     */
    private int GenerateAC(Iso7816_ble.Tag tag, boolean bFirst) throws IOException {
        String cmdHeader;
        cmdHeader = bFirst ? "80AE8000" : "80AE4000";

        String sCDOLData = GetCDOLData(bFirst);
        logPbocApplet("cdol:" + sCDOLData);
        // A DOL-walk error returns -1, which never equals SWOK, so callers treat it like a card
        // error.
        if(CardDef.ERR_STRARRAY.contains(sCDOLData)) {
            return -1;
        }

        String sCmd = cmdHeader + String.format("%02X", sCDOLData.length() / 2); //len
        sCmd += sCDOLData;
        return tag.sendAPDU(sCmd);
    }

    /**
     * Builds "80A80000", then Lc, then "83", then the data length and the PDOL data. For example,
     * 20 data bytes give Lc 0x16 and "80A800001683" followed by "14" and the data. It returns -1
     * without sending anything when the card gave no PDOL.
     */
    private int GetProcessOption(Iso7816_ble.Tag tag) throws IOException {

        int nRet = -1;
        if(GetPDOL()) {
            String sPDOLData = GetPDOLData();
            int nPDOLDataLen = sPDOLData.length() / 2;
            if(nPDOLDataLen != 1 && !CardDef.ERR_STRARRAY.contains(sPDOLData)) {

                String sCmd = String.format("80A80000%1$02X83%2$02X",  nPDOLDataLen + 2, nPDOLDataLen);
                sCmd += sPDOLData;
                nRet = tag.sendAPDU(sCmd);
            }
        }

        return nRet;
    }

    /**
     * Walks a data object list (tag and length, no values) and concatenates the diMap value for
     * each tag in list order. For example, a list "9F0206 9A03" gives the 12-character 9F02 value
     * followed by the 6-character 9A value. A missing value, or one whose byte length differs from
     * the listed length, replaces the result with an error text and stops the walk. An empty list
     * gives "".
     */
    private String GetTAL(byte[] TagAndLen) {

        String sResult = "";
        while(TagAndLen.length > 0) {
            int nOffset = 0;
            byte[] bTag = JWBaseUtil.subBytes(TagAndLen, nOffset++, 1);
            // A first byte whose low five bits are all set marks a two-byte tag, such as 9F02.
            // Longer tags are not recognised.
            if((JWBaseUtil.bytes2Int(bTag) & 0x1F) == 0x1F) {
                nOffset++;
            }

            bTag = JWBaseUtil.subBytes(TagAndLen, 0, nOffset);
            //已经获得TAG，计算长度，考虑如果不够0x81？
            int nLen = JWBaseUtil.bytes2Int(JWBaseUtil.subBytes(TagAndLen, nOffset, nOffset + 1));
            nOffset += 1;
            // A length byte above 0x80 gives the count of the length bytes that follow. For
            // example, 0x81 means one more byte holds the length.
            if(nLen > 0x80) {
                int nLenLen = nLen - 0x80;
                byte[] lendata = JWBaseUtil.subBytes(TagAndLen, nOffset, nOffset + nLenLen);
                nLen = JWBaseUtil.bytes2Int(lendata);
                nOffset += nLenLen;
            }

            String sTagValue = diMap.get(JWBaseUtil.byte2hex(bTag));
            if(null == sTagValue || sTagValue.length() / 2 != nLen) {
                logPbocApplet("ERRORTAG" + JWBaseUtil.byte2hex(bTag) + "VALUE" + sTagValue);
                sResult = "TLV错误，卡片有误";
                break;
            }
            sResult += sTagValue;
            TagAndLen = JWBaseUtil.subBytes(TagAndLen, nOffset, TagAndLen.length);
        }
        return sResult;
    }

    /**
     * Parses BER-TLV into diMap. Constructed tags (bit 0x20 of the first byte) are not stored
     * themselves: their value is parsed recursively. For example, "7005 9F36020001" recurses into
     * 0x70 and stores "9F36" = "0001". Duplicate tags overwrite. On any exception it returns -1,
     * but entries already stored stay in the map.
     */
    protected int getDGIValue(byte[] DGIValue) {
        try {
            boolean bRecursion;
            while(DGIValue.length > 0) {
                int nOffset = 0;
                byte[] bTag = JWBaseUtil.subBytes(DGIValue, nOffset++, 1);
                bRecursion = JWBaseUtil.convertIntToBoolean(JWBaseUtil.bytes2Int(bTag) & 0x20);
                if((JWBaseUtil.bytes2Int(bTag) & 0x1F) == 0x1F) {
                    nOffset++;
                }
                bTag = JWBaseUtil.subBytes(DGIValue, 0, nOffset);
                //已经获得TAG，计算长度，考虑如果不够0x81？
                int nLen = JWBaseUtil.bytes2Int(JWBaseUtil.subBytes(DGIValue, nOffset, nOffset + 1));
                nOffset += 1;
                if(nLen > 0x80) {
                    int nLenLen = nLen - 0x80;
                    byte[] lendata = JWBaseUtil.subBytes(DGIValue, nOffset, nOffset + nLenLen);
                    nLen = JWBaseUtil.bytes2Int(lendata);
                    nOffset += nLenLen;
                }
                byte[] bValue = JWBaseUtil.subBytes(DGIValue, nOffset, nOffset + nLen);
                nOffset += nLen;
                // The remaining input is trimmed before any recursion, so the loop continues with
                // the next sibling tag.
                DGIValue = JWBaseUtil.subBytes(DGIValue, nOffset, DGIValue.length);
                if(bRecursion) {
                    getDGIValue(bValue);
                } else {
                    String strDicKey = JWBaseUtil.toHexString(bTag, 0, bTag.length);
                    String strDicVal = JWBaseUtil.toHexString(bValue, 0, bValue.length);
                    diMap.put(strDicKey, strDicVal);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Each 8-character AFL entry holds the SFI byte, the first record, the last record and a
     * fourth byte, which is ignored. For example, "08010200" reads records 1 to 2 with P2 0x0C.
     * Trailing characters shorter than 8 are ignored.
     */
    private boolean ReadAFL(Iso7816_ble.Tag tag, String sAFL) throws IOException {
        int nFileNum = sAFL.length() / 8;
        boolean isComplete = true;
        for(int i = 0; i < nFileNum; i++) {
            String aflEntry = sAFL.substring(i * 8, (i * 8) + 8);
            int nSfi = Integer.parseInt(aflEntry.substring(0, 2), 16);
            String fromHex = aflEntry.substring(2, 4);
            String endHex = aflEntry.substring(4, 6);
            int nFrom = Integer.parseInt(fromHex, 16);
            int nEnd = Integer.parseInt(endHex, 16);
            for(int j = nFrom; j <= nEnd; j++) {
                int rec = -1;
                try {
                    rec = readSFI(tag, (byte) nSfi, (byte) j);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                    isComplete = false;
                    // This break only leaves the inner record loop. Later AFL entries are still
                    // read.
                    break;
                }
                // a failed record marks the read incomplete but the remaining records are still read
                if(SWOK == rec) {
                    getDGIValue(tag.getResponse());
                } else {
                    isComplete = false;
                }
            }
        }
        return isComplete;
    }

    /**
     * Also keeps tag 84 from the SELECT response for the host interface data built in
     * parseGacResponse.
     */
    private boolean GetPDOL() {
        m_szPDOL = diMap.get("9F38");
        m_sz84 = diMap.get("84");
        return null != m_szPDOL;
    }

    /**
     * The terminal values must be in diMap before the walk so GetTAL can find them. They stay
     * there for the CDOL walks and overwrite any card values under the same tags.
     */
    private String GetPDOLData() {

        diMap.put("9F66",m_sz9F66);
        diMap.put("9F02",m_sz9F02);
        diMap.put("9F03",m_sz9F03);
        diMap.put("9F1A",m_sz9F1A);
        diMap.put("95",m_sz95);
        diMap.put("5F2A",m_sz5F2A);
        diMap.put("9A",m_sz9A);
        diMap.put("9C",m_sz9C);
        diMap.put("9F7A",m_sz9F7A);
        diMap.put("9F37",m_sz9F37);
        diMap.put("DF69",m_szDF69);
        diMap.put("DF60", m_szDF60);
        diMap.put("9F21",m_sz9F21);
        diMap.put("9F4E",m_sz9F4E);

        return GetTAL(JWBaseUtil.hex2byte(m_szPDOL));
    }

    /**
     * CDOL1 is tag 8C and CDOL2 is tag 8D, both read from records during startTrade.
     */
    private boolean GetCDOL(boolean bFirst) {
        if(bFirst) {
            m_szCDOL1 = diMap.get("8C");
        } else {
            m_szCDOL2 = diMap.get("8D");
        }

        return (bFirst ? m_szCDOL1 : m_szCDOL2) != null;
    }

    private String GetCDOLData(boolean bFirst) {
        return bFirst ?  GetTAL(JWBaseUtil.hex2byte(m_szCDOL1))
                : GetTAL(JWBaseUtil.hex2byte(m_szCDOL2));
    }

    /**
     * Parses a decimal string, so leading zeros are dropped: "000000000100" becomes "100".
     * Non-digits, or values above Integer.MAX_VALUE, throw NumberFormatException.
     */
    protected String parseBalance(String szBalance) {

        return String.valueOf((Integer.valueOf(szBalance)));

    }

    /**
     * Shuffles the 16 hex digits and takes characters 1 to 8, which gives 4 bytes with no repeated
     * digit. Arrays.asList is backed by the array, so shuffling in place works.
     */
    private String get9F37() {
        String result;
        if(null == diMap.get("9F37")) {
            String beforeShuffle[] = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
            List<String> list = Arrays.asList(beforeShuffle);
            Collections.shuffle(list, new SecureRandom());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
            }
            String afterShuffle = sb.toString();
            result = afterShuffle.substring(1, 9);
        } else {
            result = diMap.get("9F37");
        }
        return result;
    }
    /**
     * Answers a query selected by nType. If the PAN (5A) is not cached, a full read is run first
     * through getAPPInfo. Balance types 1, 8 and 9 send GET DATA and return whole minor units
     * without a decimal point. Type 10 returns the formatted log. The other types read cached
     * tags.
     */
    protected String getCardOffLineInfo(Iso7816_ble.Tag tag,int nType) throws IOException {
        String szResString;
        if(null == diMap.get("5A")) {
            String szRes = getAPPInfo(tag, m_szAID);
            // The identity comparison works because getAPPInfo returns the interned literal
            // "STR_OK" on success.
            if(szRes != "STR_OK") {
                return szRes;
            }
        }
        switch (nType) {
            case 11:
                szResString = diMap.get("5F34");
                break;
            case 1:
                szResString = getData(tag,(byte)0x9F, (byte)0x79,m_szAID);
                if(!CardDef.ERR_STRARRAY.contains(szResString)) {
                    // substring(6) skips the two-byte tag and the length byte. For example,
                    // "9F7906000000001000" becomes "000000001000" and then "1000".
                    szResString = parseBalance(szResString.substring(6)); //返回9F79020000000000

                }
                break;
            case 8:
                szResString = getData(tag,(byte)0xDF, (byte)0x62,m_szAID);
                if(!CardDef.ERR_STRARRAY.contains(szResString)) {
                    szResString = parseBalance(szResString.substring(6));
                }
                break;
            case 9:
                szResString = getData(tag,(byte)0x9F, (byte)0x77,m_szAID);
                if(!CardDef.ERR_STRARRAY.contains(szResString)) {
                    szResString = parseBalance(szResString.substring(6));
                }
                break;
            case 10:
                szResString = getOfflineLog(tag,m_szAID);
                break;
            case 2:
                // Strips the F padding from the PAN.
                szResString = diMap.get("5A").replaceAll("f|F","");
                break;
            case 3:
                // Prefixes "20" to each two-digit year of tags 5F25 and 5F24.
                szResString = "20" + diMap.get("5F25") + "20" + diMap.get("5F24");
                break;
            case 4: {
                String szCertType = diMap.get("9F62");
                if (null == szCertType) {
                    return "NFC功能异常";
                } else {
                    if(szCertType.equals("00")) {
                        return "身份证";
                    }else if(szCertType.equals("01")) {
                        return "军官证";
                    }else if(szCertType.equals("02")) {
                        return "护照";
                    }else if(szCertType.equals("03")) {
                        return "入境";
                    }else if(szCertType.equals("04")) {
                        return "临时身份证";
                    }else if(szCertType.equals("05")) {
                        return "其他证件";
                    }else {
                        return szCertType;
                    }
                }
            }
            case 5: {
                String szCertId = diMap.get("9F61");
                if (null == szCertId) {
                    return "NFC功能异常";
                } else {
                    // Decodes the ID bytes with the platform default charset.
                    return new String(JWBaseUtil.hex2byte(szCertId));
                }
            }
            case 6: {
                String szName   = diMap.get("5F20");
                if(null == szName) {
                    return "NFC功能异常";
                }
                byte[] hex5f20 = JWBaseUtil.hex2byte(szName);
                try {
                   szResString = new String(hex5f20,"GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return "NFC功能异常";
                }
            }
            break;
            case 7: {
                String sz84 = diMap.get("84");
                if(APP_PBOC_MAP.containsKey(sz84)) {
                   szResString = APP_PBOC_MAP.get(sz84);
                } else {
                    return "错误的卡片类型，请确认您的卡片";
                }
            }
            break;
            default:
                szResString = "错误的参数类型，请确认请求";
                break;
        }
        return szResString;
    }

    /**
     * Reads the card's transaction log. The SFI is the first byte of 9F4D from the SELECT
     * response, or 0x0B when 9F4D is absent. GET DATA 9F4F supplies the record format. Records 1
     * to 10 are read until the first failure.
     */
    private String getOfflineLog(Iso7816_ble.Tag tag,String szAid) throws IOException {
        if (!tag.isOpen()) {
            return "NFC功能不能连接";
        }

        int rv = select(tag, szAid);
        if(SWOK != rv) {
            return "选择应用失败，请确认您的卡片";
        }
        int nSFI;
        diMap.clear();
        getDGIValue(tag.getResponse());
        String s9F4D = diMap.get("9F4D");
        if (null == s9F4D) {
            nSFI = 0x0B;
        } else {
            nSFI = Integer.parseInt(s9F4D.substring(0, 2),16);
        }
        rv =tag.getData((byte) 0x9F, (byte) 0x4F);
        if(SWOK == rv) {
            getDGIValue(tag.getResponse());
            String sz9F4F = diMap.get("9F4F");
            ArrayList<String> logList = new ArrayList<String>();
            for (byte i = 1; i < 0x0B; i++) {
                int nRet = readRecord(tag, (byte) nSFI, i);
                if (nRet == SWOK) {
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
        return "卡片处理失败";
    }

    /**
     * First turns the 9F4F format into (tag, length) pairs, with no values. Then it slices each
     * record in that order and writes "title:value" pairs joined by '|', with records joined by
     * '&'. For example, 9F02 "000000000100" becomes "1.00元". A record too short for the format
     * makes the whole result an error text.
     */
    private String parseLog(byte[] by9F4F, ArrayList<String> logList) {
        StringBuilder szLogBuilder = new StringBuilder();
        ArrayList<LogTitle> logTitleList = new ArrayList<LogTitle>();
        while(by9F4F.length > 0) {
            int nOffset = 0;
            byte[] bTag = JWBaseUtil.subBytes(by9F4F, nOffset++, 1);
            if((JWBaseUtil.bytes2Int(bTag) & 0x1F) == 0x1F) {
                nOffset++;
            }
            bTag = JWBaseUtil.subBytes(by9F4F, 0, nOffset);
            //已经获得TAG，计算长度，考虑如果不够0x81？
            int nLen = JWBaseUtil.bytes2Int(JWBaseUtil.subBytes(by9F4F, nOffset, nOffset + 1));
            nOffset += 1;
            if(nLen > 0x80) {
                int nLenLen = nLen - 0x80;
                byte[] lendata = JWBaseUtil.subBytes(by9F4F, nOffset, nOffset + nLenLen);
                nLen = JWBaseUtil.bytes2Int(lendata);
                nOffset += nLenLen;
            }
            String sTag = JWBaseUtil.byte2hex(bTag);
            logTitleList.add(new LogTitle (sTag, nLen));
            by9F4F = JWBaseUtil.subBytes(by9F4F, nOffset, by9F4F.length);
        }
        for (int i = 0; i < logList.size(); ++i) {
            StringBuilder oneLogStringBuilder = new StringBuilder();
            oneLogStringBuilder.append( logList.get(i) );
            for (int j = 0; j < logTitleList.size(); ++j) {
                LogTitle titleIndex = logTitleList.get(j);
                if(oneLogStringBuilder.length() < (titleIndex.m_nLen) * 2) {
                    return "无法获取日志";
                }
                String szData = oneLogStringBuilder.substring(0,(titleIndex.m_nLen) * 2);
                oneLogStringBuilder.delete(0 ,(titleIndex.m_nLen) * 2);
                String szTitle;
                if(m_tagTitle.containsKey(titleIndex.m_szTitle)) {
                    szTitle = m_tagTitle.get(titleIndex.m_szTitle);
                } else {
                    szTitle = titleIndex.m_szTitle;
                }

                szLogBuilder.append( szTitle);
                szLogBuilder.append(':');
                if(szTitle.equals("交易金额") || szTitle.equals("其他金额")) {
                    //余额数据结构解析
                    szData = getBalanceOutString(szData);
                } else if(szTitle.equals("交易日期")) {
                    szData = "20" + szData;
                } else if(szTitle.equals("商户名称")) {
                    byte[] byData = JWBaseUtil.hex2byte(szData);
                    try {
                        szData = new String(byData,"GBK");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return "NFC功能异常";
                    }
                } else if(szTitle.equals("交易序号")) {
                    //8位16进制解析为10进制
                    szData = String.valueOf(Integer.valueOf(szData,16));
                } else if(szTitle.equals("交易类型")) {
                    // 9C codes other than these three are left as raw hex.
                    if(szData.equals(LOAD)) {
                        szData = "圈存";
                    } else if(szData.equals(PURCHASE)) {
                        szData = "联机账户消费";
                    } else if(szData.equals(QUERYPRIMARYBALANCE_STRING)) {
                        szData = "主账户查询";
                    }
                }
                szLogBuilder.append( szData);
                if(j < logTitleList.size() - 1) {
                    szLogBuilder.append('|');
                }
            }
            if(i < logList.size() - 1) {
                szLogBuilder.append('&');
            }
        }
        return szLogBuilder.toString();
    }

    /**
     * Inserts a decimal point two digits from the right. For example, "5" gives "0.05元", "50"
     * gives "0.50元", "12345" gives "123.45元", and "0" gives "0.00元".
     */
    private String getBalanceOutString(String szData) {

        String szOut  = parseBalance(szData);
        if(szOut.length() == 2) {
            return "0." + szOut + "元";
        } else if(szOut.length() == 1){
            return  "0.0" + szOut + "元";
        } else {
            return szOut.substring(0,szOut.length() - 2) + "." + szOut.substring(szOut.length() - 2, szOut.length() ) + "元";
        }
    }

    /**
     * Selects the application again before every GET DATA. It returns the raw response hex from
     * getRes, or an error text.
     */
    protected String getData(Iso7816_ble.Tag tag,byte p1, byte p2,String szAid) throws IOException {
        if (!tag.isOpen()) {
            return "NFC功能不能连接";
        }
        int rv = select(tag, szAid);
        if(SWOK != rv) {
            return "选择应用失败，请确认您的卡片";
        }
        rv =tag.getData(p1, p2);
        if(SWOK == rv) {
            return tag.getRes();
        } else {
            return "卡片参数请求错误";
        }
    }

    /**
     * Runs startTrade with fixed zero-valued LOAD parameters, which selects, sends GPO and reads
     * records into diMap without any GENERATE AC. The card used is m_szAID.
     */
    protected String getAPPInfo(Iso7816_ble.Tag tag,String szAid) throws IOException {
        String szParames = "1&9F4E1400000000000000000000000000000000000000009F02060000000000009A030000009F2103000000";
        String szResp = startTrade(tag,szParames);
        if(CardDef.ERR_STRARRAY.contains(szResp)) {
            return szResp;
        }
        return "STR_OK";
    }

    /**
     * With diMap empty, the next getCardOffLineInfo call finds no 5A and reads the card again.
     */
    protected void initCache() {
        diMap.clear();
    }
}
