package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's web side on loopback HTTPS (the JDK's com.sun.net.httpserver): the
 * sign-in service (connection test, link key for a certificate token, OTP check, the KOTP check)
 * as a plain stand-in, and the result-upload server (/security/gspn/...) as a small working
 * replacement that keeps every request it receives. Point the session setting OTPLOGIN_URL at
 * url(). Its certificate, made with the JDK's keytool at start, names 127.0.0.1 and the service
 * host that the app's HTTPS requests accept; start() makes this JVM trust it, as a device would
 * once its certificate were installed.
 */
public class WebStandIn implements Closeable {
    /** One request as received: path, Authorization header and body. */
    public static class Request {
        public final String path;
        public final String authorization;
        public final String body;

        Request(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    private static final String HOST_NAME = "support-one.example";
    private static final char[] PASS = "standin".toCharArray();
    private static SSLContext sContext;
    private final HttpsServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final List<Request> mReceived = new ArrayList<>();
    private final Map<String, String> mOtps = new HashMap<>();
    /** The certificate token it accepts; the host passes it to the app as CERT_TOKEN. */
    public final String token;
    /** The AES link key it hands out for token. */
    public final byte[] key = new byte[16];
    /** Upload posts (/security/gspn/...) answered as failed before one is accepted. */
    public volatile int uploadFailures;

    public WebStandIn() throws Exception {
        mRandom.nextBytes(key);
        token = "Bearer " + Long.toHexString(mRandom.nextLong());
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context()));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Issues a six-digit OTP under otpId, as the service does when the PC asks for one. */
    public synchronized String issueOtp(String otpId) {
        String otp = String.format("%06d", mRandom.nextInt(1000000));
        mOtps.put(otpId, otp);
        return otp;
    }

    public List<Request> received(String path) {
        List<Request> list = new ArrayList<>();
        synchronized (mReceived) {
            for (Request r : mReceived) {
                if (r.path.equals(path)) list.add(r);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(body);
            }
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(path, exchange.getRequestHeaders().getFirst("Authorization"), body.toString("UTF-8"));
            synchronized (mReceived) {
                mReceived.add(request);
            }
            System.out.println("WEB <- " + path + " " + request.body);
            String answer = answer(request);
            byte[] out = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, answer.isEmpty() ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            System.out.println("WEB error " + e);
        } finally {
            exchange.close();
        }
    }

    private synchronized String answer(Request r) throws Exception {
        boolean authorized = token.equals(r.authorization);
        JSONObject sr = new JSONObject().put("result", "false").put("error_code", authorized ? "" : "401");
        if (r.path.equals("/security/util/connectTest")) {
            return new JSONObject().put("status", "Connected").toString();
        } else if (r.path.equals("/security/app/authentication/pcmobilesecretkey")) {
            if (authorized) {
                sr.put("result", "true").put("pcMobileSecretKey", Base64.getUrlEncoder().encodeToString(key));
            }
        } else if (r.path.equals("/security/app/otp/verify")) {
            JSONObject in = r.json();
            String otp = mOtps.get(in.optString("otpId"));
            if (authorized && otp != null && otp.equals(in.optString("otp"))) {
                mOtps.remove(in.optString("otpId"));
                sr.put("result", "true").put("gdParam", in.optString("deviceId"));
            }
        } else if (r.path.equals("/OTP_CheckAPI/2.0.0/OTP_CheckAPI")) {
            JSONObject in = r.json();
            String otp = mOtps.get(in.optString("made_no"));
            String cause = otp == null ? "E003" : otp.equals(in.optString("otp")) ? "" : "E002";
            return new JSONObject().put("result", cause.isEmpty() ? "Y" : "N").put("cause", cause).toString();
        } else if (r.path.startsWith("/security/gspn/")) {
            boolean accept = authorized && uploadFailures-- <= 0;
            sr.put("result", authorized ? "true" : "false");
            JSONObject gspn = new JSONObject().put("SUCCESS", accept ? "true" : "false");
            if (accept) {
                gspn.put("EV_SEQ", String.valueOf(received(r.path).size())).put("EV_TEMP_OBJECT_ID", "obj" + mReceived.size());
            }
            return new JSONObject().put("security_response", sr).put("gspn_response", gspn).toString();
        } else {
            return "";
        }
        return new JSONObject().put("security_response", sr).toString();
    }

    /** Makes a key pair and certificate once with keytool and lets this JVM's HTTPS trust it. */
    private static synchronized SSLContext context() throws Exception {
        if (sContext == null) {
            File store = File.createTempFile("webstandin", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:" + HOST_NAME,
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(System.out);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream is = new FileInputStream(store)) {
                ks.load(is, PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            sContext = context;
        }
        return sContext;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
