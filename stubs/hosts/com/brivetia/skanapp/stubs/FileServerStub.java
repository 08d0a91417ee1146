package com.brivetia.skanapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the download host the app fetches its OCR language data (tessdata
 * <code>.traineddata</code> files) and remote texts from, https://downloads.example/wp-content/pm/:
 * an HTTPS server on loopback serving the files of a folder, a request path naming the file under
 * that folder (GET and HEAD; 404 for anything else). It uses the test certificate
 * stubs/hosts/ocr-data-stub.p12 (password "skanapp-test"); stubs/hosts/hosts (jdk.net.hosts.file)
 * points downloads.example at 127.0.0.1.
 */
public class FileServerStub
{
    public static final String KEYSTORE = "stubs/hosts/ocr-data-stub.p12";
    public static final char[] PASSWORD = "skanapp-test".toCharArray();

    private final HttpsServer mServer;
    private final File mRoot;

    public FileServerStub(int port, File root) throws Exception
    {
        mRoot = root.getCanonicalFile();
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext("/", this::handle);
    }

    /**
     * Server side uses the key; a client passing this context trusts the test certificate.
     */
    public static SSLContext sslContext() throws Exception
    {
        return BillingServerStub.sslContext(KEYSTORE);
    }

    public void start() { mServer.start(); }

    public void stop() { mServer.stop(0); }

    private void handle(HttpExchange ex)
    {
        try {
            File file = new File(mRoot, ex.getRequestURI().getPath()).getCanonicalFile();
            String method = ex.getRequestMethod();
            if (!file.toPath().startsWith(mRoot.toPath()) || !file.isFile()
                    || !(method.equals("GET") || method.equals("HEAD"))) {
                ex.sendResponseHeaders(404, -1);
            } else if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream os = ex.getResponseBody()) {
                    Files.copy(file.toPath(), os);
                }
            }
        } catch (Exception e) {
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** By hand: java ... FileServerStub FOLDER [PORT] (443 by default). */
    public static void main(String[] args) throws Exception
    {
        new FileServerStub(args.length > 1 ? Integer.parseInt(args[1]) : 443, new File(args[0])).start();
    }
}
