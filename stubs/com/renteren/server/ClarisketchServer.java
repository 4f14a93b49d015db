// Stand-in for the Clarisketch server (the app's pref_serverShareAddress, a ".../data" base): a small HTTP server on
// 127.0.0.1 that keeps accounts (SHA-1 password hashes as the app sends them), auth tokens (401 for a stale one),
// uploaded sketches, push registrations, promo message sketches and support messages, in memory.
// getgift always refuses: no licence can be made without the private key of premium.License.
// Run: java com.renteren.server.ClarisketchServer [port]; tests: ClarisketchServer.start(0).url()
package com.renteren.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClarisketchServer {
    public final Map<String, String[]> users = new ConcurrentHashMap<>();      // email -> {userId, pwd sha1, first, last, type}
    public final Map<String, String> tokens = new ConcurrentHashMap<>();       // token -> email
    public final Map<String, byte[]> sketches = new ConcurrentHashMap<>();     // skid -> .clask bytes
    public final Map<String, String> owners = new ConcurrentHashMap<>();       // skid -> email
    public final Map<String, String[]> promos = new ConcurrentHashMap<>();     // message id -> {token, skid}
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();   // install id -> rgcmt json
    public final List<String> messages = new ArrayList<>();                    // sfedbmsg json
    private final HttpServer http;

    private ClarisketchServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/data/", this::handle);
        http.start();
    }

    public static ClarisketchServer start(int port) throws IOException {
        return new ClarisketchServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Clarisketch server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/data";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/data/".length());
        byte[] body = read(ex.getRequestBody());
        String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = ctype.startsWith("multipart/") ? new HashMap<String, String>()
                : parseForm(path.equals("serve-clask") ? ex.getRequestURI().getRawQuery() : new String(body, StandardCharsets.UTF_8));
        String json = new String(body, StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        synchronized (this) {
            if (path.equals("login")) {
                String[] u = users.get(lower(form.get("email")));
                answer = u == null || !u[1].equals(form.get("pwd")) ? "{\"error\":1}" : session(lower(form.get("email")), u);
            } else if (path.equals("register")) {
                String email = lower(form.get("email")), pwd = form.get("pwd"), first = form.get("firstname");
                if (email == null || !email.contains("@") || pwd == null || !pwd.matches("[0-9a-f]{40}") || first == null) answer = "{\"error\":3}";
                else if (users.containsKey(email)) answer = "{\"error\":2}";
                else {
                    users.put(email, new String[]{"u" + (users.size() + 1), pwd, first, form.get("lastname"), "com.renteren.clarisketch"});
                    answer = session(email, users.get(email));
                }
            } else if (path.equals("register-guser")) {
                String email = lower(form.get("email")), gtoken = form.get("gtoken");
                if (email == null || gtoken == null || !gtoken.startsWith("gtoken:" + email + ":")) answer = "{\"error\":1}";
                else {
                    if (!users.containsKey(email)) users.put(email, new String[]{form.get("id"), null, form.get("personname"), null, "Google"});
                    tokens.put(gtoken, email);
                    answer = "{\"error\":0}";
                }
            } else if (path.equals("getgift")) {
                String user = form.get("userdata");
                if (user != null && signedIn(field(user, "email"), field(user, "authtoken")) == null) status = 401;
                answer = "{\"error\":3}";
            } else if (path.equals("rgcmt")) {
                String ci = field(json, "ci");
                if (ci == null || field(json, "token") == null) answer = "{\"error\":1}";
                else { pushTokens.put(ci, json); answer = "{\"error\":0}"; }
            } else if (path.equals("sfedbmsg")) {
                if (field(json, "text") == null || field(json, "text").trim().isEmpty()) answer = "{\"error\":1}";
                else { messages.add(json); answer = "{\"error\":0}"; }
            } else if (path.equals("serve-clask")) {
                String[] promo = promos.get(String.valueOf(form.get("mid")));
                byte[] file = promo == null || !promo[0].equals(form.get("token")) ? null : sketches.get(promo[1]);
                reply(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            } else if (path.equals("removeSketches")) {
                String email = signedIn(null, ex.getRequestHeaders().getFirst("X-Clask-Auth-Token"));
                if (email == null) status = 401;
                else {
                    Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
                    while (m.find()) if (email.equals(owners.get(m.group(1)))) { owners.remove(m.group(1)); sketches.remove(m.group(1)); }
                }
                answer = "{\"error\":0}";
            } else if (path.startsWith("info/")) {
                String[] at = path.split("/");
                answer = "{\"exists\":" + (sketches.containsKey(at[1]) && revision(sketches.get(at[1])).equals(at[2])) + "}";
            } else if (path.equals("upload")) {
                Map<String, byte[]> parts = parseMultipart(body, ctype.replaceAll(".*boundary=", ""));
                String user = parts.containsKey("user") ? new String(parts.get("user"), StandardCharsets.UTF_8) : null;
                String email = user == null ? null : signedIn(field(user, "email"), field(user, "authtoken"));
                if (user != null && email == null) { status = 401; answer = "{\"error\":401}"; }
                else if (parts.containsKey("subsData")) answer = "{\"error\":5001}";
                else if (!parts.containsKey("claskfile")) answer = "{\"error\":1}";
                else {
                    String skid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                    sketches.put(skid, parts.get("claskfile"));
                    if (email != null) owners.put(skid, email);
                    answer = "{\"skid\":\"" + skid + "\"}";
                }
            } else {
                status = 404;
                answer = "{\"error\":404}";
            }
        }
        reply(ex, status, answer.getBytes(StandardCharsets.UTF_8));
    }

    // the revision that an uploaded .clask file carries in its info chunk
    private static String revision(byte[] clask) throws IOException {
        java.io.File file = java.io.File.createTempFile("upload", ".clask");
        try {
            java.nio.file.Files.write(file.toPath(), clask);
            com.renteren.storage.DocumentFile doc = new com.renteren.storage.DocumentFile(file.getPath());
            return String.valueOf(doc.getRevision());
        } catch (Exception notAClask) {
            return "";
        } finally {
            file.delete();
        }
    }

    private String session(String email, String[] u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return "{\"error\":0,\"authtoken\":\"" + token + "\",\"userId\":\"" + u[0] + "\",\"firstName\":\"" + u[2] + "\""
                + (u[3] == null ? "" : ",\"lastName\":\"" + u[3] + "\"") + "}";
    }

    // the account a token was issued to (and, when given, must belong to)
    private String signedIn(String email, String token) {
        String owner = token == null ? null : tokens.get(token);
        return owner != null && (email == null || owner.equalsIgnoreCase(email)) ? owner : null;
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : null;
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s != null) for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) parts.put(name.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", status == 200 && data.length > 0 && data[0] != '{' ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
