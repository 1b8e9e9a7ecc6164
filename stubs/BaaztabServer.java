// Stand-in for the servers that the app's ApiManager talks to, for runs and tests on this machine:
// the app's API (api.php), its SMS verification service (verify.php) and the city news site's
// WordPress REST API (/wp-json/wp/v2/posts, reached through this server as an HTTP proxy).
// Users, addresses, work requests and SMS live in memory; error reports go to standard output; the
// site's content comes from the data file. Start: java stubs/BaaztabServer.java <port> <data file> (port 0 takes a free one).
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class BaaztabServer {
    static final Map<String, List<String[]>> tables = new HashMap<>();
    static final List<Map<String, Object>> users = new ArrayList<>();
    static final List<Map<String, Object>> addresses = new ArrayList<>();
    static final List<Map<String, Object>> works = new ArrayList<>();
    static final Map<String, Long> smsReceived = new HashMap<>();
    static final Random random = new Random();
    static int smsSent;

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] cols = line.split("\t", -1);
                tables.computeIfAbsent(cols[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(cols, 1, cols.length));
            }
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on port " + server.getLocalPort());
        while (true) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                serve(socket);
            } catch (IOException | RuntimeException e) {
                System.out.println("request failed: " + e);
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }

    static void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        while (!readLine(in).isEmpty()) {
            // headers are not needed
        }
        // The client may send spaces and UTF-8 raw, so the target is all between the first space and the last " HTTP/".
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, Math.max(requestLine.lastIndexOf(" HTTP/"), requestLine.indexOf(' ') + 1));
        // Given an absolute URI, a real HTTP proxy forwards the request to the named host; this
        // server drops the scheme and host and answers from its own data, so every host reaches
        // the same handlers, and a CONNECT tunnel request gets the 404 answer.
        if (target.startsWith("http://")) {
            target = target.substring(target.indexOf('/', 7));
        }
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : mark < 0 ? new String[0] : target.substring(mark + 1).split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        String name = query.isEmpty() ? "" : query.keySet().iterator().next();
        Object answer = answer(path, name, query);
        byte[] body = json(answer == null ? result(false) : answer).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(((answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: application/json; charset=utf-8"
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    // The answer to one request, or null for a request that this server does not know.
    static Object answer(String path, String name, Map<String, String> q) {
        if (path.endsWith("/verify.php")) {
            if (name.equals("sms_received")) {
                smsReceived.put(q.get("phone"), System.currentTimeMillis());
                return result(true);
            }
            Long at = smsReceived.get(q.get("phone"));
            return name.equals("request_smsver") ? result(at != null && System.currentTimeMillis() - at <= 3 * 60 * 1000) : null;
        }
        if (path.equals("/wp-json/wp/v2/posts")) {
            // The WordPress REST API returns at most per_page posts (10 by default) and adds
            // _embedded only when _embed is given; this server ignores every parameter but
            // categories and returns all matching posts, each with _embedded.
            return posts(q.get("categories"));
        }
        if (!path.endsWith("/api.php")) {
            return null;
        }
        Map<String, Object> user = find(users, "phone", q.get("phone"));
        switch (name) {
            case "request_sign_up":
                if (user != null) {
                    return result(false);
                }
                user = new HashMap<>();
                user.put("user_id", String.valueOf(users.size() + 1));
                users.add(user);
                setUser(user, q);
                return sendCode(user);
            case "request_remember_code":
                return user == null ? result(false) : sendCode(user);
            case "request_edit_user":
                if (user != null) {
                    setUser(user, q);
                }
                return result(user != null);
            case "request_sign_in":
                if (user == null || !Objects.equals(user.get("password"), q.get("password"))) {
                    return result(false);
                }
                Map<String, Object> signIn = result(true);
                signIn.put("user_id", user.get("user_id"));
                signIn.put("user_name", user.get("user_name"));
                signIn.put("e", user.get("edu"));
                signIn.put("c", user.get("city"));
                signIn.put("o", user.get("old"));
                signIn.put("s", user.get("sex"));
                return signIn;
            case "request_add_address":
                if (find(users, "user_id", q.get("user_id")) == null) {
                    return result(false);
                }
                Map<String, Object> address = new LinkedHashMap<>();
                address.put("address_id", String.valueOf(addresses.size() + 1));
                address.put("address_name", q.get("address_name"));
                address.put("phone", q.get("phone"));
                address.put("text", "");
                address.put("user_id", q.get("user_id"));
                addresses.add(address);
                Map<String, Object> added = result(true);
                added.put("id", address.get("address_id"));
                return added;
            case "upd_adderss":
                Map<String, Object> updated = find(addresses, "address_id", q.get("id"));
                if (updated != null) {
                    updated.put("text", q.get("text"));
                }
                return result(updated != null);
            case "request_get_address":
                List<Object> own = new ArrayList<>();
                for (Map<String, Object> row : addresses) {
                    if (row.get("user_id").equals(q.get("user_id"))) {
                        Map<String, Object> item = new LinkedHashMap<>(row);
                        item.remove("user_id");
                        own.add(item);
                    }
                }
                return own;
            case "request_city_services_list":
                List<Object> services = new ArrayList<>();
                for (String[] row : table("service")) {
                    if (row[0].equals(q.get(name))) {
                        services.add(Map.of("service_id", row[1], "service_name", row[2], "imageUrl", row[3]));
                    }
                }
                return services;
            case "request_add_work":
                Map<String, Object> at = find(addresses, "address_id", q.get("address_id"));
                String[] service = row("service", 1, q.get("service_id"));
                if (at == null || !at.get("user_id").equals(q.get("user_id")) || service == null) {
                    return result(false);
                }
                Map<String, Object> work = new LinkedHashMap<>();
                work.put("request_id", String.valueOf(works.size() + 1));
                work.put("name", service[2]);
                work.put("phone", at.get("phone"));
                work.put("status", "ثبت شده");
                work.put("user_id", q.get("user_id"));
                work.put("desc", q.get("desc"));
                works.add(work);
                return result(true);
            case "request_get_work":
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> row : works) {
                    if (row.get("user_id").equals(q.get("user_id"))) {
                        list.add(Map.of("request_id", row.get("request_id"), "name", row.get("name"), "phone", row.get("phone"), "status", row.get("status")));
                    }
                }
                return list;
            case "request_get_gallery":
                List<Object> gallery = new ArrayList<>();
                for (String[] row : table("gallery")) {
                    gallery.add(Map.of("pic_id", Integer.parseInt(row[0]), "pic_title", row[1], "pic_desc", row[2], "pic_url", row[3]));
                }
                return gallery;
            case "request_banner":
                return content("url", row("banner", 0, q.get("id")), 1);
            case "request_get_rule":
                return content("rule", row("rule", null, null), 0);
            case "request_get_text":
                return content("text", row("message", null, null), 0);
            case "request_get_update":
                String[] update = row("update", null, null);
                return Map.of("version", update[0], "link", update[1], "must", update[2]);
            case "request_send_error":
                System.out.println("error report from " + q.get("device") + ": " + q.get("part") + ": " + q.get("error"));
                return result(true);
            default:
                return null;
        }
    }

    static void setUser(Map<String, Object> user, Map<String, String> q) {
        for (String key : new String[]{"user_name", "password", "phone", "edu", "city", "old", "sex", "device"}) {
            user.put(key, q.get(key));
        }
    }

    // The SMS gateway's answer for a new confirmation code: this stand-in sends every message.
    static Map<String, Object> sendCode(Map<String, Object> user) {
        Map<String, Object> answer = result(true);
        answer.put("sms", "1-" + ++smsSent);
        answer.put("confirmCode", String.valueOf(1000 + random.nextInt(9000)));
        answer.put("useruserId", user.get("user_id"));
        return answer;
    }

    static List<Object> posts(String category) {
        List<String[]> rows = new ArrayList<>();
        for (String[] row : table("post")) {
            // WordPress takes a comma-separated list of category ids here; this server needs the
            // value to equal the row's category exactly, so "3,4" matches no post.
            if (row[1].equals(category)) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> b[2].compareTo(a[2]));
        List<Object> posts = new ArrayList<>();
        for (String[] row : rows) {
            Map<String, Object> embedded = new LinkedHashMap<>();
            if (!row[4].isEmpty()) {
                embedded.put("wp:featuredmedia", List.of(Map.of("source_url", row[4])));
            }
            posts.add(Map.of("id", Integer.parseInt(row[0]), "date", row[2], "title", Map.of("rendered", row[3]), "_embedded", embedded));
        }
        return posts;
    }

    static Map<String, Object> result(boolean success) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", success);
        return answer;
    }

    static Map<String, Object> content(String key, String[] row, int column) {
        Map<String, Object> answer = result(row != null);
        if (row != null) {
            answer.put(key, row[column]);
        }
        return answer;
    }

    static List<String[]> table(String name) {
        return tables.getOrDefault(name, List.of());
    }

    // The first row of a table whose column holds the value (any row when column is null).
    static String[] row(String table, Integer column, String value) {
        for (String[] row : table(table)) {
            if (column == null || row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

    static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
        for (Map<String, Object> row : rows) {
            if (Objects.equals(row.get(key), value)) {
                return row;
            }
        }
        return null;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }
}
