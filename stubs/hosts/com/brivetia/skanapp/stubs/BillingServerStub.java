package com.brivetia.skanapp.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the coupon and partner (billing) services the app reaches at
 * https://www.coupon-directory.example and https://www.server.example: an HTTPS server on loopback
 * with the test certificate stubs/hosts/billing-stub.p12 (password "skanapp-test"), the host names
 * pointed at 127.0.0.1 by stubs/hosts/hosts (jdk.net.hosts.file). It answers as the services do for
 * an unpaid user: the directory names this server as the API base, a coupon is redeemed only if it
 * was issued (none are, unless a test calls issueCoupon), a partner is registered as pending and
 * has no balance.
 */
public class BillingServerStub
{
    public static final String KEYSTORE = "stubs/hosts/billing-stub.p12";
    public static final char[] PASSWORD = "skanapp-test".toCharArray();

    private final HttpsServer mServer;
    private final Set<String> mIssuedCoupons = new HashSet<String>();
    private final Map<String, JsonObject> mPartners = new HashMap<String, JsonObject>();
    private final Set<String> mRedeemed = new HashSet<String>();

    public BillingServerStub(int port) throws Exception
    {
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext("/", this::handle);
    }

    static KeyStore keyStore(String keystore) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(keystore))) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /**
     * Server side uses the key; a client passing this context trusts the test certificate.
     */
    public static SSLContext sslContext() throws Exception
    {
        return sslContext(KEYSTORE);
    }

    static SSLContext sslContext(String keystore) throws Exception
    {
        KeyStore ks = keyStore(keystore);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    public void start() { mServer.start(); }

    public void stop() { mServer.stop(0); }

    public int getPort() { return mServer.getAddress().getPort(); }

    /** The one way to make a coupon valid. */
    public synchronized void issueCoupon(String coupon) { mIssuedCoupons.add(coupon); }

    private void handle(HttpExchange ex)
    {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/misc/cws.rhp")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') < 0) host = host + ":" + getPort();
                reply(ex, 200, "https://" + host + " 1");
            } else if (path.equals("/api/v1/doclaim")) {
                claim(ex, JsonParser.parseString(body).getAsJsonObject());
            } else if (path.startsWith("/api/v1/user/")) {
                partner(ex, path.substring("/api/v1/user/".length()), JsonParser.parseString(body).getAsJsonObject());
            } else {
                reply(ex, 404, "not found");
            }
        } catch (Exception e) {
            try { reply(ex, 400, "bad request"); } catch (Exception ignored) { }
        }
    }

    private synchronized void claim(HttpExchange ex, JsonObject req) throws Exception
    {
        String coupon = str(req, "coupon");
        if (!mIssuedCoupons.contains(coupon) || mRedeemed.contains(coupon)) {
            reply(ex, 403, "invalid coupon");
            return;
        }
        mRedeemed.add(coupon);
        reply(ex, 200, req.toString());
    }

    private synchronized void partner(HttpExchange ex, String func, JsonObject req) throws Exception
    {
        String email = str(req, "email");
        JsonObject user = mPartners.get(email);
        if (func.equals("add")) {
            if (user != null) {
                reply(ex, 409, "partner already registered");
                return;
            }
            user = req.deepCopy();
            user.remove("pwd");
            user.addProperty("id", mPartners.size() + 1);
            user.addProperty("coupon", UUID.randomUUID().toString().substring(0, 6));
            user.addProperty("status_id", 1);
            user.addProperty("message", "");
            mPartners.put(email, user);
        } else if (user == null) {
            reply(ex, 404, "unknown partner");
            return;
        } else if (func.equals("update")) {
            user.addProperty("name", str(req, "name"));
            user.addProperty("country", str(req, "country"));
            user.addProperty("country_code", str(req, "country_code"));
            user.add("min_balance", req.get("min_balance"));
        } else if (!func.equals("summary")) {
            reply(ex, 404, "not found");
            return;
        }
        JsonObject resp = user.deepCopy();
        for (String k : new String[]{"total_count", "paid_count", "unpaid_count", "total_amount", "paid_amount", "unpaid_amount"})
            resp.addProperty(k, 0);
        reply(ex, 200, resp.toString());
    }

    private static String str(JsonObject o, String k)
    {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static void reply(HttpExchange ex, int code, String text) throws Exception
    {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
