package com.pelledex.sim;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Stand-in: a simulated contactless card (host side). Subclasses answer APDUs from a card data file
 * and keep their state as a real card does. The card in the field is {@link #current}.
 */
public abstract class SimCard {
    public static volatile SimCard current;
    /** Set when the card leaves the field: every command then fails as a lost tag. */
    public volatile boolean removed;
    protected final Properties data = new Properties();

    protected SimCard(String dataFile) {
        try (InputStream in = SimCard.class.getResourceAsStream("/cards/" + dataFile)) {
            data.load(new java.io.InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The records a data-file entry lists, separated by ';'. */
    protected List<String> records(String key) {
        List<String> list = new ArrayList<>();
        for (String r : data.getProperty(key, "").split(";"))
            if (!r.isEmpty()) list.add(r);
        return list;
    }

    /** Answers one command APDU with response data and status word. */
    public byte[] transmit(byte[] apdu) {
        return hex(process(hex(apdu)));
    }

    /** Takes and gives upper-case hex; the answer ends with SW1SW2. */
    protected abstract String process(String apdu);

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String tlv(String tag, String value) {
        int n = value.length() / 2;
        String len = n < 0x80 ? String.format("%02X", n) : String.format("81%02X", n);
        return tag + len + value;
    }

    protected static String n(long value, int bytes) {
        return String.format(Locale.US, "%0" + (bytes * 2) + "d", value);
    }

    protected static String h(long value, int bytes) {
        return String.format("%0" + (bytes * 2) + "X", value);
    }
}
