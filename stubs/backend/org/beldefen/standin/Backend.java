/*
 * Stand-in for the app's backend (the https://*.example hosts that org.beldefen.Classes.WebService
 * and the app's screens call), used by the tests and the start command. JDK and org.json only.
 *
 * ensureStarted() binds an HTTP proxy on 127.0.0.1 at https.proxyPort, or at a free port that it
 * then sets as https.proxyPort and http.proxyPort (so that test runs side by side don't clash).
 * "CONNECT host:443" is
 * answered "200 Connection established" and tunnelled to a local HttpsServer (key: standin.p12);
 * any other request (absolute-form "GET http://host/path") goes as is to a local plain HttpServer.
 * Both dispatch by path only, whatever the host. All state is JDK maps and lists of Strings in
 * one object in System.getProperties() ("standin.state"), because every Robolectric sandbox loads
 * this class again; records(table) reads it from any sandbox (tables: see TABLES).
 *
 * Replies are JSON; where the app reads status_code, "1" is success. The app drops any reply
 * containing the text "false", so values are all strings (no JSON booleans).
 *
 * Pictures: each /images/... path that the data names is served as a PNG of one colour.
 *
 * Payment page: GET /ordermanagement/makepayment/<orderid> shows the order and a Pay button.
 * The button's script makes exactly one request, POST /ordermanagement/recordpayment/<orderid>
 * (empty body), whose reply {"status_code":"1","status_message":"Payment of GHS <amount> for
 * <product> was successful"} it passes to Android.showToast(status_message). An outright order is
 * paid in one go; an installment order in four equal parts.
 */
package org.beldefen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the app's requests from in-memory tables, serving JSON replies, HTML pages and pictures,
 * and a local proxy sends the JVM's HTTP and HTTPS traffic to it. ensureStarted fills the tables
 * from the data file, starts the servers on a daemon thread and publishes the proxy port. Each
 * request then goes through handle, which reads the body as JSON and calls route while holding the
 * lock on the shared state map, so requests are handled one at a time. Records are maps of
 * strings, and json, array and status turn them into replies.
 */
public final class Backend {
    private static final String STARTED = "standin.started";
    private static final String STATE = "standin.state";
    private static final String[] TABLES = {"users", "clients", "orders", "payments", "refunds",
            "messages", "mails", "images", "agents", "lands", "houses", "studentlands"};

    private Backend() {
    }

    /** Starts the stand-in once per JVM; later calls, from any sandbox, return at once. */
    public static void ensureStarted() {
        // Properties' own methods lock this object too, so only this thread writes properties.
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            // A one-slot holder through which the daemon thread hands back either the proxy port
            // (an Integer) or the exception it hit; anything other than an Integer ends in
            // IllegalStateException.
            Object[] result = new Object[1];
            try {
                Map<String, List<Map<String, String>>> state = new HashMap<>();
                for (String t : TABLES) state.put(t, new ArrayList<>());
                loadData(state);
                System.getProperties().put(STATE, state);
                // Started from a daemon thread so that the servers' own threads are daemons too.
                daemon(() -> {
                    try {
                        result[0] = start();
                    } catch (Exception e) {
                        result[0] = e;
                    }
                }).join();
            } catch (Exception e) {
                result[0] = e;
            }
            if (!(result[0] instanceof Integer)) throw new IllegalStateException("stand-in backend did not start", (Exception) result[0]);
            String port = result[0].toString();
            // Only when no proxy port was preset: start() then bound a free port, and the JVM's
            // proxy settings are pointed at it. A preset https.proxyPort was already used as the
            // bind port and is left as it is.
            if (Integer.getInteger("https.proxyPort") == null) {
                for (String p : new String[]{"https", "http"}) {
                    System.setProperty(p + ".proxyHost", "127.0.0.1");
                    System.setProperty(p + ".proxyPort", port);
                }
            }
            System.setProperty(STARTED, port);
        }
    }

    /** A copy of what the stand-in holds in one table (see TABLES), in insertion order. */
    public static List<Map<String, String>> records(String table) {
        Map<String, List<Map<String, String>>> state = state();
        List<Map<String, String>> out = new ArrayList<>();
        if (state == null || !state.containsKey(table)) return out;
        // Copies under the same lock that handle holds, so a request cannot change the table
        // halfway through the copy.
        synchronized (state) {
            for (Map<String, String> r : state.get(table)) out.add(new LinkedHashMap<>(r));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<Map<String, String>>> state() {
        return (Map<String, List<Map<String, String>>>) System.getProperties().get(STATE);
    }

    // ---- servers and proxy ----

    /** Starts both servers and the proxy; answers the proxy's port. */
    private static int start() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", Backend::handle);
            s.setExecutor(pool);
            s.start();
        }
        int httpsPort = https.getAddress().getPort(), httpPort = http.getAddress().getPort();

        // Binds the preset https.proxyPort if there is one, otherwise port 0, which lets the
        // system pick a free port.
        ServerSocket proxy = new ServerSocket(Integer.getInteger("https.proxyPort", 0), 50, local);
        daemon(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client, local, httpsPort, httpPort));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return proxy.getLocalPort();
    }

    private static void tunnel(Socket client, InetAddress local, int httpsPort, int httpPort) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, last = 0;
            // Reads one byte at a time until the last four bytes are CR LF CR LF, or until 64 KiB
            // or end of stream. last packs the latest four bytes into an int, so after the head's
            // blank line it equals 0x0D0A0D0A. Reading byte by byte leaves whatever follows the
            // head in the stream for pipe.
            while (last != 0x0D0A0D0A && head.size() < 65536 && (b = in.read()) != -1) {
                head.write(b);
                last = (last << 8) | b;
            }
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            try (Socket server = new Socket(local, connect ? httpsPort : httpPort)) {
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    // The head of a plain request has already been consumed, so it is forwarded
                    // first. For CONNECT the head is dropped, and the TLS bytes that follow go
                    // straight through.
                    server.getOutputStream().write(head.toByteArray());
                }
                // A separate thread copies from the client to the server while this thread copies
                // replies back. Leaving the try closes both sockets once the server side ends.
                daemon(() -> pipe(in, server));
                pipe(server.getInputStream(), c);
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            // Half-closes the socket, so the far side sees end of stream while the other direction
            // can still finish.
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static SSLContext sslContext() throws Exception {
        // The key store is opened with the trust store's password, or with changeit when none is
        // set.
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = open("standin.p12")) {
            ks.load(in, pw);
        }
        // The JDK's own TLS, even if another provider (Conscrypt) was put first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A file of stubs/backend: from the class path, else next to the trust store, else from stubs/backend. */
    private static InputStream open(String name) throws IOException {
        InputStream in = Backend.class.getResourceAsStream("/" + name);
        if (in != null) return in;
        String store = System.getProperty("javax.net.ssl.trustStore");
        File f = store == null ? null : new File(new File(store).getAbsoluteFile().getParentFile(), name);
        return new FileInputStream(f != null && f.isFile() ? f : new File("stubs/backend", name));
    }

    private static void loadData(Map<String, List<Map<String, String>>> state) throws Exception {
        StringBuilder text = new StringBuilder();
        try (InputStream in = open("standin-data.json")) {
            // Drops lines whose first non-blank character is #, so the data file can hold comments
            // that JSON itself does not allow.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().startsWith("#")) text.append(line).append('\n');
            }
        }
        JSONObject data = new JSONObject(text.toString());
        for (String table : new String[]{"agents", "lands", "houses", "studentlands"}) {
            JSONArray rows = data.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Map<String, String> r = new LinkedHashMap<>();
                for (Iterator<String> k = row.keys(); k.hasNext(); ) {
                    String key = k.next();
                    r.put(key, row.optString(key));
                }
                state.get(table).add(r);
            }
        }
    }

    // ---- requests ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject in;
            try {
                in = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception notJson) {
                in = new JSONObject();
            }
            Map<String, List<Map<String, String>>> state = state();
            synchronized (state) {
                route(ex, state, ex.getRequestURI().getPath(), in);
            }
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8", status("0", "Server error: " + e).toString());
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex, Map<String, List<Map<String, String>>> db, String path, JSONObject in) throws Exception {
        if (path.startsWith("/admin/")) {
            admin(ex, db, path.substring("/admin/".length()));
            return;
        }
        if (path.startsWith("/images/") && named(db, path)) {
            send(ex, 200, "image/png", placeholder(path));
            return;
        }
        // "/section/action/argument", the argument being the rest of the path (may hold '/')
        String[] p = path.substring(1).split("/", 3);
        // Example: /ordermanagement/getorders/ama gives the route ordermanagement/getorders and
        // the argument ama. A one-segment path such as /x keeps its leading slash as the route, so
        // it falls through to default.
        String route = p.length < 2 ? path : p[0] + "/" + p[1];
        String arg = p.length < 3 ? "" : p[2].trim();
        String now = LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        List<Map<String, String>> users = db.get("users"), clients = db.get("clients"), orders = db.get("orders");
        Object reply;
        switch (route) {
            case "usermanagement/createuser": {
                String username = field(in, "username");
                if (username.isEmpty() || field(in, "password").isEmpty()) {
                    reply = status("0", "Enter a username and a password");
                } else if (find(users, "username", username) != null) {
                    reply = status("0", "The username " + username + " is already taken");
                } else {
                    users.add(rec("fullname", field(in, "fullname"), "username", username,
                            "password", field(in, "password"), "usertype", field(in, "usertype"), "created", now));
                    reply = status("1", "success");
                }
                break;
            }
            case "usermanagement/validateuser": {
                Map<String, String> user = find(users, "username", field(in, "username"));
                if (user == null) reply = status("0", "No account found for " + field(in, "username"));
                else if (!user.get("password").equals(field(in, "password"))) reply = status("0", "Wrong password for " + user.get("username"));
                else reply = status("1", json(user, "fullname", "username", "usertype").toString());
                break;
            }
            case "usermanagement/forgotpassword": {
                if (find(users, "username", arg) == null) {
                    reply = status("0", "No account found for " + arg);
                } else {
                    db.get("mails").add(rec("send_to", arg, "subject", "Password reset",
                            "message", "A password reset was requested for your account.", "sent", now));
                    reply = status("1", "Password reset instructions have been sent to " + arg);
                }
                break;
            }
            case "usermanagement/resetpassword": {
                Map<String, String> user = find(users, "username", field(in, "username"));
                if (user == null) reply = status("0", "No account found for " + field(in, "username"));
                else if (!user.get("password").equals(field(in, "oldpassword"))) reply = status("0", "The old password is not correct");
                else if (field(in, "newpassword").isEmpty()) reply = status("0", "Enter a new password");
                else {
                    user.put("password", field(in, "newpassword"));
                    reply = status("1", "Your password has been changed");
                }
                break;
            }
            case "usermanagement/validateagent": {
                Map<String, String> agent = find(db.get("agents"), "id", arg);
                reply = agent == null ? status("0", "No agent with ID " + arg)
                        : status("1", json(agent, "fullname", "phone", "email", "image").toString());
                break;
            }
            case "propertymanagement/getall_lands":
            case "propertymanagement/getall_houses":
            case "propertymanagement/getall_studentlands":
                // p[1] without its getall_ prefix names the table; for example,
                // getall_studentlands reads studentlands.
                reply = array(db.get(p[1].substring("getall_".length())));
                break;
            case "clientmanagement/queryclient": {
                Map<String, String> client = find(clients, "username", arg);
                reply = client == null ? status("0", "No client record for " + arg) : json(client);
                break;
            }
            case "clientmanagement/registerclient":
            case "clientmanagement/registerstudent": {
                String username = field(in, "username");
                if (username.isEmpty()) reply = status("0", "A username is required");
                else if (find(clients, "username", username) != null) reply = status("0", "Client " + username + " already exists");
                else {
                    Map<String, String> client = new LinkedHashMap<>();
                    for (Iterator<String> k = in.keys(); k.hasNext(); ) {
                        String key = k.next();
                        if (!key.equals("OS")) client.put(key, field(in, key));
                    }
                    client.put("client_type", p[1].equals("registerstudent") ? "student" : "client");
                    client.put("id_image", "");
                    client.put("profile_pic", "");
                    client.put("registered", now);
                    clients.add(client);
                    reply = status("1", "Client " + username + " registered");
                }
                break;
            }
            case "clientmanagement/uploadprofilepic":
            case "clientmanagement/uploadidimage": {
                boolean profile = p[1].equals("uploadprofilepic");
                String username = field(in, "username");
                Map<String, String> client = find(clients, "username", username);
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(field(in, "image"));
                } catch (IllegalArgumentException e) {
                    bytes = new byte[0];
                }
                if (client == null) reply = status("0", "No client record for " + username + "; register first");
                else if (bytes.length == 0) reply = status("0", "The picture could not be read");
                else {
                    // The first four bytes decide the extension: the PNG signature gives .png, and
                    // anything else is stored as .jpg.
                    boolean png = bytes.length > 3 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
                    String stored = "components/uploads/user/" + username.replaceAll("[^A-Za-z0-9._-]", "_")
                            + (profile ? "_profile" : "_id") + (png ? ".png" : ".jpg");
                    // A new upload of the same kind for the same user gets the same stored path,
                    // so it replaces the earlier picture.
                    db.get("images").removeIf(r -> r.get("path").equals(stored));
                    db.get("images").add(rec("path", stored, "type", png ? "image/png" : "image/jpeg",
                            "data", Base64.getEncoder().encodeToString(bytes), "uploaded", now));
                    client.put(profile ? "profile_pic" : "id_image", stored);
                    reply = status("1", (profile ? "Profile picture" : "ID picture") + " uploaded").put("client", json(client));
                }
                break;
            }
            case "ordermanagement/createorder":
                reply = createOrder(db, in, now);
                break;
            case "ordermanagement/getorders": {
                JSONArray list = new JSONArray();
                for (Map<String, String> o : orders) {
                    if (o.get("username").equals(arg)) {
                        list.put(json(o, "orderid", "product_name", "quantity", "payment_plan", "status",
                                "currency", "amount_due", "amount_paid", "agent_number", "order_date"));
                    }
                }
                reply = list;
                break;
            }
            case "ordermanagement/makepayment": {
                Map<String, String> order = find(orders, "orderid", arg);
                if (order == null) send(ex, 404, "text/html; charset=utf-8", page("Payment", "<p>No order " + esc(arg) + ".</p>"));
                else send(ex, 200, "text/html; charset=utf-8", paymentPage(order));
                return;
            }
            case "ordermanagement/recordpayment": {
                Map<String, String> order = find(orders, "orderid", arg);
                BigDecimal amount = order == null ? BigDecimal.ZERO : toPay(order);
                if (order == null) reply = status("0", "No order " + arg);
                else if (amount.signum() == 0) reply = status("0", "Order " + arg + " is paid in full");
                else {
                    db.get("payments").add(rec("orderid", arg, "username", order.get("username"), "product_name", order.get("product_name"),
                            "payment_date", now, "currency", order.get("currency"), "amount", amount.toPlainString()));
                    BigDecimal paid = new BigDecimal(order.get("amount_paid")).add(amount);
                    order.put("amount_paid", paid.toPlainString());
                    order.put("status", paid.compareTo(new BigDecimal(order.get("amount_due"))) >= 0 ? "paid" : "part paid");
                    reply = status("1", "Payment of " + order.get("currency") + " " + amount.toPlainString()
                            + " for " + order.get("product_name") + " was successful");
                }
                break;
            }
            case "ordermanagement/getpayments": {
                JSONArray list = new JSONArray();
                for (Map<String, String> pay : db.get("payments")) {
                    if (pay.get("orderid").equals(arg)) list.put(json(pay, "payment_date", "currency", "amount"));
                }
                reply = list;
                break;
            }
            case "ordermanagement/gettransactions": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Map<String, String> pay : db.get("payments")) {
                    if (pay.get("username").equals(arg)) {
                        list.add(rec("transaction_date", pay.get("payment_date"), "description", "Payment of " + pay.get("currency")
                                + " " + pay.get("amount") + " for " + pay.get("product_name") + " (order " + pay.get("orderid") + ")"));
                    }
                }
                for (Map<String, String> r : db.get("refunds")) {
                    if (r.get("username").equals(arg)) {
                        list.add(rec("transaction_date", r.get("request_date"), "description",
                                "Refund requested for " + r.get("product_name") + " (order " + r.get("orderid") + ")"));
                    }
                }
                list.sort((a, b) -> a.get("transaction_date").compareTo(b.get("transaction_date")));
                reply = array(list);
                break;
            }
            case "clientmanagement/requestrefund": {
                String id = field(in, "orderid");
                Map<String, String> order = find(orders, "orderid", id);
                if (order == null) reply = status("0", "No order " + id);
                else if (!field(in, "send_to").isEmpty() && !field(in, "send_to").equals(order.get("username"))) reply = status("0", "Order " + id + " is not yours");
                else if (order.get("status").equals("refund requested")) reply = status("0", "A refund for order " + id + " was already requested");
                else {
                    db.get("refunds").add(rec("orderid", id, "username", order.get("username"), "product_name", order.get("product_name"),
                            "subject", field(in, "subject"), "message", field(in, "message"), "request_date", now));
                    order.put("status", "refund requested");
                    reply = status("1", "Your refund request for order " + id + " has been received");
                }
                break;
            }
            case "clientmanagement/createmessage": {
                if (field(in, "message").isEmpty()) reply = status("0", "Type a message first");
                else {
                    db.get("messages").add(rec("send_to_user", field(in, "send_to_user"), "send_from_user", field(in, "send_from_user"),
                            "title", field(in, "title"), "message", field(in, "message"), "timestamp", now, "reply", ""));
                    reply = status("1", "Your message has been sent");
                }
                break;
            }
            case "clientmanagement/querymessages": {
                JSONArray list = new JSONArray();
                for (Map<String, String> m : db.get("messages")) {
                    if (m.get("send_to_user").equals(arg) || m.get("send_from_user").equals(arg)) {
                        list.put(json(m, "title", "message", "timestamp", "reply"));
                    }
                }
                reply = list;
                break;
            }
            case "clientmanagement/sendemail": {
                if (field(in, "send_to").isEmpty()) reply = status("0", "No recipient");
                else {
                    db.get("mails").add(rec("send_to", field(in, "send_to"), "subject", field(in, "subject"),
                            "message", field(in, "message"), "sent", now));
                    reply = status("1", "Your request has been sent");
                }
                break;
            }
            default:
                send(ex, 404, "application/json; charset=utf-8", status("0", "Not found: " + path).toString());
                return;
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString());
    }

    private static JSONObject createOrder(Map<String, List<Map<String, String>>> db, JSONObject in, String now) throws Exception {
        String name = field(in, "product_name"), plan = field(in, "payment_plan").toLowerCase();
        Map<String, String> product = null;
        for (String t : new String[]{"lands", "houses", "studentlands"}) {
            if (product == null) product = find(db.get(t), "name", name);
        }
        int quantity;
        try {
            quantity = Integer.parseInt(field(in, "quantity"));
        } catch (NumberFormatException e) {
            quantity = 0;
        }
        if (field(in, "username").isEmpty()) return status("0", "A username is required");
        if (product == null) return status("0", "Unknown property: " + name);
        if (quantity < 1) return status("0", "The quantity must be a whole number above 0");
        if (!plan.equals("outright") && !plan.equals("installment")) return status("0", "Choose a payment plan: outright or installment");
        // Commas are stripped before parsing. Example: an installment_price of 1,200.50 with
        // quantity 3 gives 3601.50. A price with more than two decimals makes setScale throw, and
        // handle answers that with a 500 reply.
        BigDecimal total = new BigDecimal(product.get(plan + "_price").replace(",", "")).multiply(BigDecimal.valueOf(quantity));
        List<Map<String, String>> orders = db.get("orders");
        // Ids follow the count of orders: with 2 orders already stored, the new one is ORD1003.
        String id = "ORD" + (1001 + orders.size());
        orders.add(rec("orderid", id, "username", field(in, "username"), "product_name", name, "quantity", String.valueOf(quantity),
                "payment_plan", plan, "agent_number", field(in, "agent_number"), "currency", product.get("currency"),
                "amount_due", total.setScale(2, RoundingMode.UNNECESSARY).toPlainString(), "amount_paid", "0.00",
                "status", "pending payment", "order_date", now));
        return status("1", "Order " + id + " for " + name + " has been placed");
    }

    /** What the next payment of this order is: the balance, or a quarter of the total for installments. */
    private static BigDecimal toPay(Map<String, String> order) {
        BigDecimal due = new BigDecimal(order.get("amount_due"));
        BigDecimal balance = due.subtract(new BigDecimal(order.get("amount_paid"))).max(BigDecimal.ZERO);
        if (!order.get("payment_plan").equals("installment")) return balance;
        // Example: with amount_due 1000.00 and 750.00 paid, a quarter is 250.00 and the balance is
        // 250.00, so 250.00 is due. For 1000.01, a quarter rounds up to 250.01, so the last part
        // is whatever balance is left.
        return due.divide(BigDecimal.valueOf(4), 2, RoundingMode.UP).min(balance);
    }

    private static String paymentPage(Map<String, String> order) {
        BigDecimal amount = toPay(order);
        String id = order.get("orderid");
        String what = "<p>Order " + esc(id) + ": " + esc(order.get("product_name")) + " x " + esc(order.get("quantity"))
                + " (" + esc(order.get("payment_plan")) + ")</p><p>Paid so far: " + esc(order.get("currency")) + " "
                + esc(order.get("amount_paid")) + " of " + esc(order.get("amount_due")) + "</p>";
        if (amount.signum() == 0) return page("Payment", what + "<p>This order is paid in full.</p>");
        return page("Payment", what
                + "<p>Amount to pay now: <b>" + esc(order.get("currency")) + " " + amount.toPlainString() + "</b></p>"
                + "<button id='pay' onclick='pay()'>Pay</button><p id='msg'></p>"
                + "<script>function pay(){document.getElementById('pay').disabled=true;"
                + "var x=new XMLHttpRequest();x.open('POST','/ordermanagement/recordpayment/" + id + "');"
                + "x.onload=function(){var m=JSON.parse(x.responseText).status_message;"
                + "document.getElementById('msg').textContent=m;if(window.Android){Android.showToast(m);}};"
                + "x.send('');}</script>");
    }

    private static void admin(HttpExchange ex, Map<String, List<Map<String, String>>> db, String name) throws IOException {
        Map<String, String> image = find(db.get("images"), "path", name);
        if (image != null) {
            send(ex, 200, image.get("type"), Base64.getDecoder().decode(image.get("data")));
        } else if (name.equals("terms.html")) {
            send(ex, 200, "text/html; charset=utf-8", page("Terms of use", "<p>Orders are confirmed once the first payment is received."
                    + " Refunds are requested from the orders screen and handled by an agent.</p>"));
        } else if (name.equals("policy.html")) {
            send(ex, 200, "text/html; charset=utf-8", page("Privacy policy", "<p>Your account and client details are used only"
                    + " to process your orders and are not shared with others.</p>"));
        } else {
            send(ex, 404, "text/html; charset=utf-8", page("Not found", "<p>" + esc(name) + "</p>"));
        }
    }

    /** Whether an agent, land, house or student land names this picture. */
    private static boolean named(Map<String, List<Map<String, String>>> db, String path) {
        for (String table : new String[]{"agents", "lands", "houses", "studentlands"}) {
            for (Map<String, String> r : db.get(table)) {
                String images = r.containsKey("images") ? r.get("images") : r.getOrDefault("image", "");
                if (Arrays.asList(images.split("\\|")).contains(path)) return true;
            }
        }
        return false;
    }

    /** A 64 x 64 PNG of one colour, which the path picks. */
    private static byte[] placeholder(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The low eight bits of the path's hash pick the hue, so the same path always gets the
        // same colour.
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xFF) / 256f, 0.45f, 0.75f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- small helpers ----

    private static String field(JSONObject in, String key) {
        return in.optString(key, "").trim();
    }

    private static Map<String, String> find(List<Map<String, String>> table, String key, String value) {
        for (Map<String, String> r : table) {
            // Calling equals on the searched value means a record that lacks the field (null)
            // never matches.
            if (value.equals(r.get(key))) return r;
        }
        return null;
    }

    private static Map<String, String> rec(String... keyValues) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) r.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        return r;
    }

    private static JSONObject status(String code, String message) {
        return json(rec("status_code", code, "status_message", message));
    }

    /** The record as a JSON object: the named fields, or all fields when none are named. */
    private static JSONObject json(Map<String, String> r, String... keys) {
        JSONObject o = new JSONObject();
        try {
            for (String k : keys.length == 0 ? r.keySet().toArray(new String[0]) : keys) o.put(k, r.getOrDefault(k, ""));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static JSONArray array(List<Map<String, String>> rows) {
        JSONArray a = new JSONArray();
        for (Map<String, String> r : rows) a.put(json(r));
        return a;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the server there is no body; a positive length is sent as
        // Content-Length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
