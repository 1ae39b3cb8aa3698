package com.pelledex.sim;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: a simulated PBOC bank card with electronic cash, answering from a card data file:
 * SELECT (FCI with PDOL and log entry), GET PROCESSING OPTIONS (format 1), READ RECORD of the
 * application data, GET DATA of the EC balance, limit and log format, and READ RECORD of the log.
 */
public class BankCard extends SimCard {
    public long ecBalance;
    public final List<String> log = new ArrayList<>();
    private boolean selected;

    public BankCard() {
        this("bank.properties");
    }

    public BankCard(String dataFile) {
        super(dataFile);
        ecBalance = Long.parseLong(data.getProperty("ecBalance"));
        for (String r : data.getProperty("log", "").split(";"))
            if (!r.isEmpty()) log.add(r);
    }

    protected String fci() {
        return tlv("6F", tlv("84", data.getProperty("aid"))
                + tlv("A5", tlv("9F38", data.getProperty("pdol")) + tlv("BF0C", tlv("9F4D", "0B0A"))));
    }

    protected String record(int n) {
        if (n != 1) return null;
        String pan = data.getProperty("pan");
        if (pan.length() % 2 == 1) pan += "F";
        return tlv("70", tlv("5A", pan) + tlv("5F24", data.getProperty("expiry"))
                + tlv("5F25", data.getProperty("effective")) + tlv("5F34", data.getProperty("panSn")));
    }

    @Override
    protected String process(String a) {
        String body = a.length() > 10 ? a.substring(10) : "";
        if (a.startsWith("00A40400")) {
            selected = data.getProperty("aid").startsWith(body.substring(0, 2 * Integer.parseInt(a.substring(8, 10), 16)));
            return selected ? fci() + "9000" : "6A82";
        }
        if (!selected) return "6985";
        if (a.startsWith("80A80000")) return tlv("80", "7C00" + "08010100") + "9000";
        if (a.startsWith("00B2")) {
            int n = Integer.parseInt(a.substring(4, 6), 16), p2 = Integer.parseInt(a.substring(6, 8), 16);
            if (p2 == 0x0C) {
                String r = record(n);
                return r == null ? "6A83" : r + "9000";
            }
            if (p2 == (0x0B << 3 | 4)) return n >= 1 && n <= log.size() ? log.get(n - 1) + "9000" : "6A83";
            return "6A82";
        }
        if (a.startsWith("80CA9F79")) return tlv("9F79", n(ecBalance, 6)) + "9000";
        if (a.startsWith("80CA9F77")) return tlv("9F77", n(Long.parseLong(data.getProperty("ecLimit")), 6)) + "9000";
        if (a.startsWith("80CA9F4F")) return tlv("9F4F", data.getProperty("logFormat")) + "9000";
        return "6D00";
    }
}
