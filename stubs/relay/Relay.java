// Stand-in relay server for Aether tests and development (not the real relay): in-memory state only.
// Run: java stubs/relay/Relay.java [PORT]. Bodies are UTF-8 text, fields separated by \n (requests) or \t (replies).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Relay {
    record Dev(String id, String user, String name, String key, String token) {}
    static class Fail extends Exception { final int code; Fail(int c, String m) { super(m); code = c; } }

    static final Map<String, String> passwords = new LinkedHashMap<>();
    static final Map<String, List<Dev>> devices = new HashMap<>();
    static final Map<String, Dev> byToken = new HashMap<>();
    static final Map<String, String> invites = new HashMap<>();
    static final Map<String, List<String>> queues = new HashMap<>();
    static final Map<String, byte[]> blobs = new HashMap<>();
    static final SecureRandom rnd = new SecureRandom();

    public static void main(String[] a) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", a.length > 0 ? Integer.parseInt(a[0]) : 8080), 0);
        s.createContext("/", Relay::handle);
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        out("listening http://127.0.0.1:" + s.getAddress().getPort());
        out("invite " + newInvite(""));
    }

    static synchronized void out(String line) { System.out.println(line); System.out.flush(); }

    static String rand(int n, String abc) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(rnd.nextInt(abc.length())));
        return b.toString();
    }

    static String hex(int n) { return rand(n, "0123456789abcdef"); }

    static synchronized String newInvite(String phone) {
        String code = rand(10, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        invites.put(code, phone);
        return code;
    }

    static void handle(HttpExchange x) throws IOException {
        byte[] res; int code = 200;
        try (InputStream in = x.getRequestBody()) {
            res = route(x.getRequestMethod(), x.getRequestURI().getPath(), x.getRequestHeaders().getFirst("Authorization"), in.readAllBytes());
        } catch (Fail f) { code = f.code; res = f.getMessage().getBytes(UTF_8); }
        catch (RuntimeException e) { code = 400; res = ("bad request: " + e.getMessage()).getBytes(UTF_8); }
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(code, res.length == 0 ? -1 : res.length);
        try (OutputStream o = x.getResponseBody()) { o.write(res); }
    }

    static String[] fields(byte[] in, int n) throws Fail {
        String[] f = new String(in, UTF_8).split("\n", -1);
        if (f.length < n) throw new Fail(400, "expected " + n + " fields");
        return f;
    }

    static Dev auth(String token) throws Fail {
        Dev d = token == null ? null : byToken.get(token.trim());
        if (d == null) throw new Fail(401, "not authenticated");
        return d;
    }

    static void known(String user) throws Fail {
        if (!passwords.containsKey(user)) throw new Fail(404, "unknown user");
    }

    static byte[] enroll(String user, String name, String key) throws Fail {
        if (!key.matches("[A-Za-z0-9+/=]{1,200}")) throw new Fail(400, "bad device key");
        Dev d = new Dev(hex(16), user, name, key, hex(32));
        devices.get(user).add(d);
        byToken.put(d.token, d);
        queues.put(d.id, new ArrayList<>());
        return (d.id + "\t" + d.token).getBytes(UTF_8);
    }

    static synchronized byte[] route(String m, String p, String token, byte[] in) throws Fail {
        String[] f;
        switch (m + " " + p) {
            case "POST /register":
                f = fields(in, 5);
                if (!invites.containsKey(f[0])) throw new Fail(410, "invite already used or unknown");
                if (!f[1].matches("[^\\s/]{1,64}")) throw new Fail(400, "bad username (1-64 chars, no spaces)");
                if (passwords.containsKey(f[1])) throw new Fail(409, "username taken");
                invites.remove(f[0]);
                passwords.put(f[1], f[2]);
                devices.put(f[1], new ArrayList<>());
                return enroll(f[1], f[3], f[4]);
            case "POST /enroll":
                f = fields(in, 4);
                known(f[0]);
                if (!passwords.get(f[0]).equals(f[1])) throw new Fail(403, "wrong password");
                return enroll(f[0], f[2], f[3]);
            case "GET /users":
                return String.join("\n", passwords.keySet()).getBytes(UTF_8);
            case "POST /devices": {
                String u = new String(in, UTF_8);
                known(u);
                StringBuilder b = new StringBuilder();
                for (Dev d : devices.get(u)) b.append(d.id).append('\t').append(d.key).append('\n');
                return b.toString().getBytes(UTF_8);
            }
            case "POST /invite":
                auth(token);
                return newInvite(new String(in, UTF_8)).getBytes(UTF_8);
            case "POST /send": {
                Dev d = auth(token);
                f = fields(in, 2);
                if (!queues.containsKey(f[0])) throw new Fail(404, "unknown device");
                if (!f[1].matches("[A-Za-z0-9+/=]+")) throw new Fail(400, "body must be base64");
                queues.get(f[0]).add(d.id + "\t" + d.user + "\t" + f[1]);
                out("stored " + f[0] + " " + f[1]);
                return new byte[0];
            }
            case "POST /poll": {
                List<String> q = queues.get(auth(token).id);
                String r = String.join("\n", q);
                q.clear();
                return r.getBytes(UTF_8);
            }
        }
        if (p.matches("/blob/[0-9a-f]{16}")) {
            auth(token);
            String id = p.substring(6);
            if (m.equals("PUT")) {
                if (blobs.putIfAbsent(id, in) != null) throw new Fail(409, "blob exists");
                return new byte[0];
            }
            if (m.equals("GET") && blobs.containsKey(id)) return blobs.get(id);
            throw new Fail(404, "unknown blob");
        }
        throw new Fail(404, "no such endpoint: " + m + " " + p);
    }
}
