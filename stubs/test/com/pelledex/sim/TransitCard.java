package com.pelledex.sim;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in: a simulated transit e-purse card (AID A0000000038698 0701) answering from a card data
 * file: files 0x15/0x16, MF file 05 (deposit), balance, online counter, PIN and records. A load
 * is INITIALIZE FOR LOAD (MAC1) then CREDIT FOR LOAD checked against MAC2 (9302 when wrong); the
 * MACs come from the card's load key, shared with the trade server stand-in through {@link #mac}.
 */
public class TransitCard extends SimCard {
    public static final String AID = "A00000000386980701";
    public long balance;
    public int atc;
    public final List<String> records = new ArrayList<>();
    public final String loadKey;
    private boolean selected, mf, verified;
    private String pending; // amount(4) termId(6) rand(4) of the load in progress
    private final Map<Integer, String> proofs = new HashMap<>();

    public TransitCard() {
        this("transit.properties");
    }

    public TransitCard(String dataFile) {
        super(dataFile);
        balance = Long.parseLong(data.getProperty("balance"));
        atc = Integer.parseInt(data.getProperty("atc"));
        loadKey = data.getProperty("loadKey");
        records.addAll(records("records"));
    }

    /** The load MAC: the first 4 bytes of HMAC-SHA256 under the load key, in hex. */
    public static String mac(String keyHex, String dataHex) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(hex(keyHex), "HmacSHA256"));
            return hex(m.doFinal(hex(dataHex))).substring(0, 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** MAC1 over rand, counter, balance, amount and terminal. */
    public static String mac1(String key, String rand, int atc, long balance, long amount, String termId) {
        return mac(key, "01" + rand + h(atc, 2) + h(balance, 4) + h(amount, 4) + termId);
    }

    /** MAC2 over rand, counter, amount, terminal, date and time. */
    public static String mac2(String key, String rand, int atc, long amount, String termId, String date, String time) {
        return mac(key, "02" + rand + h(atc, 2) + h(amount, 4) + termId + date + time);
    }

    @Override
    protected String process(String a) {
        String data = a.length() > 10 ? a.substring(10) : "";
        if (a.startsWith("00A40400")) {
            selected = data.startsWith(AID);
            mf = false;
            verified = false;
            return selected ? tlv("6F", tlv("84", AID)) + "9000" : "6A82";
        }
        if (a.startsWith("00A40000") && data.startsWith("3F00")) {
            mf = true;
            selected = false;
            return "9000";
        }
        if (a.startsWith("00B0")) {
            String file = a.substring(4, 6);
            if (selected && file.equals("95")) return this.data.getProperty("file15") + "9000";
            if (selected && file.equals("96") && this.data.containsKey("file16")) return this.data.getProperty("file16") + "9000";
            if (mf && file.equals("85")) return this.data.getProperty("mf05") + "9000";
            return "6A82";
        }
        if (!selected) return "6985";
        if (a.startsWith("805C000204")) return h(balance, 4) + "9000";
        if (a.startsWith("0020000002")) {
            verified = data.equals(this.data.getProperty("pin"));
            return verified ? "9000" : "63C2";
        }
        if (a.startsWith("00B2") && a.substring(6, 8).equals("C4")) {
            int n = Integer.parseInt(a.substring(4, 6), 16);
            return verified && n >= 1 && n <= records.size() ? records.get(n - 1) + "9000" : "6A83";
        }
        if (a.startsWith("805000020B01")) {
            long amount = Long.parseLong(a.substring(12, 20), 16);
            String termId = a.substring(20, 32);
            String rand = h(new SecureRandom().nextInt() & 0xFFFFFFFFL, 4);
            pending = h(amount, 4) + termId + rand;
            return h(balance, 4) + h(atc, 2) + "0100" + rand + mac1(loadKey, rand, atc, balance, amount, termId) + "9000";
        }
        if (a.startsWith("805200000B")) {
            if (pending == null) return "6901";
            long amount = Long.parseLong(pending.substring(0, 8), 16);
            String termId = pending.substring(8, 20), rand = pending.substring(20, 28);
            String date = data.substring(0, 8), time = data.substring(8, 14);
            pending = null;
            if (!data.substring(14, 22).equals(mac2(loadKey, rand, atc, amount, termId, date, time))) return "9302";
            balance += amount;
            atc++;
            records.add(0, h(atc, 2) + "000000" + h(amount, 4) + "02" + termId + date + time);
            String tac = mac(loadKey, "03" + h(atc, 2) + h(amount, 4) + h(balance, 4) + date + time);
            proofs.put(atc, mac(loadKey, "04" + tac) + tac);
            return tac + "9000";
        }
        if (a.startsWith("805A000202")) {
            String proof = proofs.get(Integer.parseInt(data.substring(0, 4), 16));
            return proof == null ? "9403" : proof + "9000";
        }
        return "6D00";
    }
}
