/*
 * Holds shared constants for building and reading EMV-style BER-TLV data in PBOC card
 * transactions: tag identifiers as raw bytes and as uppercase hex text, tag-plus-length prefixes,
 * and default values for terminal-supplied fields. The class has only static fields and no
 * methods, so callers pick the raw-byte or hex-text form they need. Where a tag has both a length
 * prefix and a default, the default has exactly the byte length the prefix declares, so the two
 * can be concatenated into one complete TLV element.
 */
package com.jaldelix.sebc.pboc;

public final class TlvTag {
    // ---------- 单字节 TLV Tag（byte[]） ----------
    public static final byte[] TAG_B_8A = new byte[]{(byte) 0x8A};      // 授权响应码
    /**
     * Single-byte tags: in BER-TLV the low five bits of the first tag byte are not all ones (0x8F
     * & 0x1F = 0x0F), so no further tag byte follows.
     */
    public static final byte[] TAG_B_8F = new byte[]{(byte) 0x8F};      // CA 公钥索引 
    public static final byte[] TAG_B_90 = new byte[]{(byte) 0x90};      // 发卡行公钥证书 
    public static final byte[] TAG_B_92 = new byte[]{(byte) 0x92};      // 发卡行公钥余项 
    public static final byte[] TAG_B_95 = new byte[]{(byte) 0x95};      // 终端验证结果 
    public static final byte[] TAG_B_91 = new byte[]{(byte) 0x91};      // 发卡行认证数据 
    public static final byte[] TAG_B_9A = new byte[]{(byte) 0x9A};      // 交易日期 
    public static final byte[] TAG_B_9C = new byte[]{(byte) 0x9C};      // 交易类型 
    public static final byte[] TAG_B_AIP = new byte[]{(byte) 0x82};     // 应用交互特征 
    public static final byte[] TAG_B_CDOL1 = new byte[]{(byte) 0x8C};   // CDOL1 
    public static final byte[] TAG_B_CDOL2 = new byte[]{(byte) 0x8D};   // CDOL2
    public static final byte[] TAG_B_TRACK2 = new byte[]{(byte) 0x57};  // 第二磁道等效数据 

    // ---------- 双字节 Tag （byte[]）----------
    public static final byte[] TAG_B_5F24 = new byte[]{(byte) 0x5F, (byte) 0x24}; // 应用失效日期
    /**
     * Two-byte tags: 0x5F, 0x9F and 0xDF all have the low five bits set (0x9F & 0x1F = 0x1F),
     * which means the tag continues into the next byte; the second byte has its high bit clear
     * (0x24 < 0x80), so the tag ends there.
     */
    public static final byte[] TAG_B_5F25 = new byte[]{(byte) 0x5F, (byte) 0x25}; // 应用生效日期
    public static final byte[] TAG_B_5F2A = new byte[]{(byte) 0x5F, (byte) 0x2A}; // 交易货币代码
    public static final byte[] TAG_B_5F34 = new byte[]{(byte) 0x5F, (byte) 0x34}; // PAN 序列号

    public static final byte[] TAG_B_9F02 = new byte[]{(byte) 0x9F, (byte) 0x02};
    public static final byte[] TAG_B_9F03 = new byte[]{(byte) 0x9F, (byte) 0x03};
    public static final byte[] TAG_B_9F10 = new byte[]{(byte) 0x9F, (byte) 0x10}; // 发卡行应用数据 IAD
    public static final byte[] TAG_B_9F1A = new byte[]{(byte) 0x9F, (byte) 0x1A}; // 终端国家代码 
    public static final byte[] TAG_B_9F21 = new byte[]{(byte) 0x9F, (byte) 0x21}; // 交易时间 
    public static final byte[] TAG_B_9F26 = new byte[]{(byte) 0x9F, (byte) 0x26}; // 应用密文 AC
    public static final byte[] TAG_B_9F27 = new byte[]{(byte) 0x9F, (byte) 0x27}; // CID
    public static final byte[] TAG_B_9F32 = new byte[]{(byte) 0x9F, (byte) 0x32}; // 发卡行公钥指数 
    public static final byte[] TAG_B_9F36 = new byte[]{(byte) 0x9F, (byte) 0x36}; // ATC 
    public static final byte[] TAG_B_9F37 = new byte[]{(byte) 0x9F, (byte) 0x37}; // 不可预知数 
    public static final byte[] TAG_B_9F46 = new byte[]{(byte) 0x9F, (byte) 0x46}; // ICC 公钥证书 
    public static final byte[] TAG_B_9F47 = new byte[]{(byte) 0x9F, (byte) 0x47}; // ICC 公钥指数 
    public static final byte[] TAG_B_9F48 = new byte[]{(byte) 0x9F, (byte) 0x48}; // ICC 公钥余项 

    public static final byte[] TAG_B_9F4A = new byte[]{(byte) 0x9F, (byte) 0x4A}; // SDA 标签 
    public static final byte[] TAG_B_9F4D = new byte[]{(byte) 0x9F, (byte) 0x4D}; // 日志入口 
    public static final byte[] TAG_B_9F4E = new byte[]{(byte) 0x9F, (byte) 0x4E}; // （商户名）
    public static final byte[] TAG_B_9F4F = new byte[]{(byte) 0x9F, (byte) 0x4F}; // 日志格式

    public static final byte[] TAG_B_9F66 = new byte[]{(byte) 0x9F, (byte) 0x66}; // TTQ
    public static final byte[] TAG_B_9F77 = new byte[]{(byte) 0x9F, (byte) 0x77};
    public static final byte[] TAG_B_9F79 = new byte[]{(byte) 0x9F, (byte) 0x79};

    /**
     * A leading 0xDF has its top two bits set, the BER-TLV private class, with the constructed bit
     * clear, so these are primitive private-class tags.
     */
    public static final byte[] TAG_B_DF4D = new byte[]{(byte) 0xDF, (byte) 0x4D};
    public static final byte[] TAG_B_DF4F = new byte[]{(byte) 0xDF, (byte) 0x4F};

    // --- 数据对象列表字段（常用）---
    public static final byte[] TAG_B_DDOL = new byte[]{(byte) 0x9F, (byte) 0x49}; // DDOL（动态数据认证数据对象列表）
    /**
     * A data object list's value is a run of tag-plus-length pairs with no values, the same shape
     * as the TAG_LEN_ strings below.
     */
    public static final byte[] TAG_B_PDOL = new byte[]{(byte) 0x9F, (byte) 0x38}; // PDOL（处理选项数据对象列表）

    // ---------- Tag（String） ----------
    public static final String TAG_5F2A = "5F2A";
    /**
     * The same tags as uppercase hex text with no separators; TAG_9F02 is the text of the bytes in
     * TAG_B_9F02, and String.equals comparisons are case-sensitive.
     */
    public static final String TAG_95 = "95";
    public static final String TAG_9A = "9A";
    public static final String TAG_9C = "9C";
    public static final String TAG_9F02 = "9F02";
    public static final String TAG_9F03 = "9F03";
    public static final String TAG_9F10 = "9F10";
    public static final String TAG_9F1A = "9F1A";
    public static final String TAG_9F21 = "9F21";
    public static final String TAG_9F36 = "9F36";
    public static final String TAG_9F4E = "9F4E";
    public static final String TAG_AIP = "82";

    // ---------- Tag + 默认长度（String） ----------
    public static final String TAG_LEN_AIP = "8202";      // 82
    public static final String TAG_LEN_9F1A = "9F1A02";   // 9F1A
    public static final String TAG_LEN_5F2A = "5F2A02";   // 5F2A
    public static final String TAG_LEN_9A = "9A03";
    public static final String TAG_LEN_9F37 = "9F3704";
    public static final String TAG_LEN_9F26 = "9F2608";
    public static final String TAG_LEN_9F02 = "9F0206";
    public static final String TAG_LEN_9F03 = "9F0306";  // 常用
    public static final String TAG_LEN_95 = "9505";       // TVR 长度 5 字节
    public static final String TAG_LEN_9C = "9C01";       // 交易类型 1 字节
    public static final String TAG_LEN_9F36 = "9F3602";   // ATC 2 字节
    public static final String TAG_LEN_9F27 = "9F2701";   // CID 1 字节
    public static final String TAG_LEN_9F33 = "9F3303";   // 终端能力 3 字节 (常见)

    // ---------- 默认值（String） ----------
    public static final String VAL_D_5F34 = "00";               // PAN 序列号默认 0
    /**
     * Codes are held as BCD, not binary: decimal 156 padded to four digits gives 0156, two digits
     * per byte, which is bytes 0x01 0x56 rather than 0x9C.
     */
    public static final String VAL_D_5F2A = "0156";            // 156
    public static final String VAL_D_9F1A = "0156";             // 中国 156
    public static final String VAL_D_9F37 = "01020304";         // 默认 UN
    public static final String VAL_D_9C = "28";                 // 消费默认
    /**
     * Callers choose between this value and VAL_D_9C by transaction kind; both are one byte, as
     * TAG_LEN_9C declares.
     */
    public static final String VAL_D_9C_LOAD = "60";            // 圈存交易默认
    public static final String VAL_D_95 = "0000000000";        // TVR 默认 5 字节全 0
    /**
     * 12 hex characters = 6 bytes, matching the 06 in TAG_LEN_9F02 and TAG_LEN_9F03.
     */
    public static final String VAL_D_9F02 = "000000000000";    // 9F02 授权金额默认
    public static final String VAL_D_9F03 = "000000000000";    // 9F03 其他金额默认
    public static final String VAL_D_9F33 = "200880";          // 终端能力

    // ---------- 默认值（byte[]） ----------
    public static final byte[] VAL_B_D_5F34 = new byte[1];           // PAN 序列号默认 0
    /**
     * Byte forms of the string defaults above; these bytes are VAL_D_5F2A "0156" parsed two hex
     * characters per byte.
     */
    public static final byte[] VAL_B_D_5F2A = new byte[]{(byte) 0x01, (byte) 0x56}; // 156
    public static final byte[] VAL_B_D_9F1A = new byte[]{(byte) 0x01, (byte) 0x56}; // 156
    public static final byte[] VAL_B_D_9F37 = new byte[]{(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04};
    public static final byte[] VAL_B_D_9C = new byte[]{(byte) 0x28};
    public static final byte[] VAL_B_D_9C_LOAD = new byte[]{(byte) 0x60};
    /**
     * new byte[5] relies on Java zero-filling new arrays, giving the same five zero bytes as
     * VAL_D_95; VAL_B_D_5F34 and the 6-byte amounts work the same way.
     */
    public static final byte[] VAL_B_D_95 = new byte[5];              // 默认 5 字节全0
    public static final byte[] VAL_B_D_9F02 = new byte[6];
    public static final byte[] VAL_B_D_9F03 = new byte[6];
    /**
     * Four bytes; only this byte form of the 9F66 default is defined in this class.
     */
    public static final byte[] VAL_B_D_9F66 = new byte[]{(byte) 0x48, (byte) 0x00, (byte) 0x00, (byte) 0x00};
}
