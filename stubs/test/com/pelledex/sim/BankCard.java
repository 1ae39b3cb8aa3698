package com.pelledex.sim;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in: a simulated PBOC bank card with electronic cash, answering from a card data file:
 * SELECT (FCI with PDOL and log entries), GET PROCESSING OPTIONS (format 1), READ RECORD of the
 * application data and certificates, GET DATA (EC balance and limit, log formats), READ RECORD of the
 * transaction and load logs, GENERATE AC, EXTERNAL AUTHENTICATE and the issuer's PUT DATA script that
 * loads electronic cash. Its cryptograms come from its own issuer key ({@link #mac}); the issuer side
 * of a load uses {@link #arpc} and {@link #creditScript} with the same key.
 */
public class BankCard extends SimCard {
    public long ecBalance;
    public int atc;
    public final String issuerKey;
    public final List<String> log = new ArrayList<>();
    public final List<String> loadLog = new ArrayList<>();
    private boolean selected, issuerAuthenticated;
    private String lastArqc;
    private int arqcAtc;

    public BankCard() {
        this("bank.properties");
    }

    public BankCard(String dataFile) {
        super(dataFile);
        ecBalance = Long.parseLong(data.getProperty("ecBalance"));
        atc = Integer.parseInt(data.getProperty("atc"));
        issuerKey = data.getProperty("issuerKey");
        log.addAll(records("log"));
        loadLog.addAll(records("loadLog"));
    }

    /** The card's MAC: the first bytes of HMAC-SHA256 under its issuer key, in hex. */
    public static String mac(String keyHex, String dataHex, int bytes) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(hex(keyHex), "HmacSHA256"));
            return hex(m.doFinal(hex(dataHex))).substring(0, 2 * bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The issuer's answer to an ARQC: ARPC over the cryptogram and the authorisation response code. */
    public static String arpc(String key, String arqc, String arc) {
        return mac(key, "A1" + arqc + arc, 8);
    }

    /** The issuer script that sets the EC balance (fen), for the ARQC made at counter atc, as one 86 object. */
    public static String creditScript(String key, int atc, long newBalance) {
        String apdu = "04DA9F790A" + n(newBalance, 6) + mac(key, "A2" + h(atc, 2) + n(newBalance, 6), 4);
        return tlv("86", apdu);
    }

    protected String fci() {
        return tlv("6F", tlv("84", data.getProperty("aid")) + tlv("A5", tlv("9F38", data.getProperty("pdol"))
                + tlv("BF0C", tlv("9F4D", "0B0A") + tlv("DF4D", "0C0A"))));
    }

    protected String record(int n) {
        if (n == 2)
            return tlv("70", tlv("8F", data.getProperty("capki")) + tlv("90", data.getProperty("issuerPkCert"))
                    + tlv("92", data.getProperty("issuerPkRemainder")) + tlv("9F32", "03")
                    + tlv("9F46", data.getProperty("iccPkCert")) + tlv("9F47", "03")
                    + tlv("9F48", data.getProperty("iccPkRemainder")) + tlv("93", data.getProperty("sad")));
        if (n != 1) return null;
        String pan = data.getProperty("pan");
        if (pan.length() % 2 == 1) pan += "F";
        return tlv("70", tlv("5A", pan) + tlv("5F24", data.getProperty("expiry"))
                + tlv("5F25", data.getProperty("effective")) + tlv("5F34", data.getProperty("panSn"))
                + tlv("8C", data.getProperty("cdol1")) + tlv("8D", data.getProperty("cdol2")));
    }

    @Override
    protected String process(String a) {
        String body = a.length() > 10 ? a.substring(10, 10 + 2 * Integer.parseInt(a.substring(8, 10), 16)) : "";
        if (a.startsWith("00A40400")) {
            selected = data.getProperty("aid").startsWith(body);
            issuerAuthenticated = false;
            return selected ? fci() + "9000" : "6A82";
        }
        if (!selected) return "6985";
        if (a.startsWith("80A80000")) return tlv("80", "7C00" + "08010200") + "9000";
        if (a.startsWith("00B2")) {
            int n = Integer.parseInt(a.substring(4, 6), 16), p2 = Integer.parseInt(a.substring(6, 8), 16);
            List<String> file = p2 == (0x0B << 3 | 4) ? log : p2 == (0x0C << 3 | 4) ? loadLog : null;
            if (p2 == 0x0C) {
                String r = record(n);
                return r == null ? "6A83" : r + "9000";
            }
            if (file == null) return "6A82";
            return n >= 1 && n <= file.size() ? file.get(n - 1) + "9000" : "6A83";
        }
        if (a.startsWith("80CA9F79")) return tlv("9F79", n(ecBalance, 6)) + "9000";
        if (a.startsWith("80CA9F77")) return tlv("9F77", n(Long.parseLong(data.getProperty("ecLimit")), 6)) + "9000";
        if (a.startsWith("80CA9F4F")) return tlv("9F4F", data.getProperty("logFormat")) + "9000";
        if (a.startsWith("80CADF4F")) return tlv("DF4F", data.getProperty("loadLogFormat")) + "9000";
        if (a.startsWith("80AE")) {
            atc++;
            String cid = a.substring(4, 6);
            String ac = mac(issuerKey, "AC" + cid + h(atc, 2) + body, 8);
            if (cid.equals("80")) {
                lastArqc = ac;
                arqcAtc = atc;
            }
            return tlv("80", cid + h(atc, 2) + ac + "07010103A00000") + "9000";
        }
        if (a.startsWith("00820000")) {
            issuerAuthenticated = lastArqc != null && body.length() == 20
                    && body.substring(0, 16).equals(arpc(issuerKey, lastArqc, body.substring(16)));
            return issuerAuthenticated ? "9000" : "6300";
        }
        if (a.startsWith("04DA9F790A")) {
            long balance = Long.parseLong(body.substring(0, 12));
            if (!issuerAuthenticated || !body.substring(12).equals(mac(issuerKey, "A2" + h(arqcAtc, 2) + body.substring(0, 12), 4)))
                return "6988";
            String merchant = data.getProperty("merchant");
            loadLog.add(0, "9F79" + n(ecBalance, 6) + n(balance, 6) + new java.text.SimpleDateFormat("yyMMddHHmmss")
                    .format(new java.util.Date()) + "0156" + merchant + h(atc, 2));
            ecBalance = balance;
            return "9000";
        }
        return "6D00";
    }
}
