package com.pelledex.sim;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in: a small local HTTPS trade server answering ArteryPreClient (applyOrder, payInit,
 * queryPayStatus, merchantDo doLoad / loadConfirm). It keeps orders; an order is paid only when
 * the payment side says so ({@link Order#paid}, set by test code alone). doLoad checks MAC1 and
 * answers the CREDIT FOR LOAD script with MAC2 under the load key it shares with the simulated
 * transit card. Its key and certificate (stubs/data/trade/server.p12) match the app's assets.
 */
public class TradeServer {
    public static class Order {
        public final String tradeId, termId;
        public final long amount;
        public volatile boolean paid;
        public volatile String loadResult, tac;
        int polls;

        Order(String tradeId, String termId, long amount) {
            this.tradeId = tradeId;
            this.termId = termId;
            this.amount = amount;
        }
    }

    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final String loadKey;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    public TradeServer() throws Exception {
        Properties card = new Properties();
        try (InputStream in = TradeServer.class.getResourceAsStream("/cards/transit.properties")) {
            card.load(in);
        }
        loadKey = card.getProperty("loadKey");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = TradeServer.class.getResourceAsStream("/trade/server.p12")) {
            ks.load(in, "111111".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "111111".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> msg = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        Map<String, Object> p = (Map<String, Object>) msg.get("parames");
        Map<String, Object> pre = (Map<String, Object>) msg.get("pre");
        Map<String, Object> r;
        try {
            r = answer((String) msg.get("msgType"), p, pre);
        } catch (RuntimeException e) {
            r = fail(99, "请求报文有误");
        }
        byte[] body = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> fail(int code, String desc) {
        Map<String, Object> r = new HashMap<>();
        r.put("result", code);
        r.put("resultDesc", desc);
        return r;
    }

    private static Map<String, Object> ok() {
        return fail(0, "成功");
    }

    private Map<String, Object> answer(String type, Map<String, Object> p, Map<String, Object> pre) {
        if ("applyOrder".equals(type)) {
            long amount = Long.parseLong((String) p.get("tradeAmount"));
            if (amount <= 0) return fail(1, "订单金额错误");
            String id = String.format("%d%04d", System.currentTimeMillis(), random.nextInt(10000));
            Order o = new Order(id, SimCard.h(random.nextLong() & 0xFFFFFFFFFFFFL, 6), amount);
            orders.put(id, o);
            Map<String, Object> r = ok();
            r.put("tradeId", id);
            r.put("termId", o.termId);
            r.put("tradeTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            r.put("payList", "100002");
            return r;
        }
        Order o = orders.get((String) p.get("tradeId"));
        if (o == null) return fail(2, "订单不存在");
        if ("payInit".equals(type)) {
            Map<String, Object> r = ok();
            r.put("payTN", String.format("%012d", random.nextLong() & 0xFFFFFFFFFFL));
            return r;
        }
        if ("queryPayStatus".equals(type)) {
            Map<String, Object> r = ok();
            if (o.paid) {
                r.put("payResult", "success");
            } else if (++o.polls < 3) {
                r.put("payResult", "suspensive");
                r.put("interval", "1");
                r.put("retryTime", String.valueOf(3 - o.polls));
            } else {
                r.put("payResult", "failed");
            }
            return r;
        }
        if ("merchantDo".equals(type) && "doLoad".equals(pre.get("method"))) {
            if (!o.paid) return fail(3, "订单未支付");
            long amount = Long.parseLong((String) p.get("tradeAmount"));
            int atc = Integer.parseInt((String) p.get("cardAtc"));
            String rand = (String) p.get("cardRand");
            if (amount != o.amount || !TransitCard.mac1(loadKey, rand, atc, Long.parseLong((String) p.get("srcBal")),
                    amount, o.termId).equals(p.get("mac1")))
                return fail(4, "MAC1校验失败");
            String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String date = now.substring(0, 8), time = now.substring(8);
            Map<String, Object> r = ok();
            r.put("script", "805200000B" + date + time + TransitCard.mac2(loadKey, rand, atc, amount, o.termId, date, time));
            return r;
        }
        if ("merchantDo".equals(type) && "loadConfirm".equals(pre.get("method"))) {
            o.loadResult = (String) p.get("loadResult");
            o.tac = (String) p.get("tac");
            return ok();
        }
        return fail(98, "不支持的请求");
    }
}
