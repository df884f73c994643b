// Stand-in: the replacement of the outside invoice service (invoice cloud), a small HTTP server on a free port of
// 127.0.0.1, started once per JVM when a seed has an "_invoiceservice" section ({"clients": [{appId, appSecret,
// encryptKey, taxNo}], "invoices": [invoice with salerTaxNo]}), whose data each such seed replaces. Every answer is
// HTTP 200 with JSON {errcode, description, ...}, errcode "0000" on success:
//   POST /token         {client_id, client_secret} -> {access_token}; 1001 wrong credentials
//   POST /output/query  {access_token, encrypt_key, taxNo, startDate, endDate (yyyy-MM-dd, none: open), selectType
//                       (an invoiceType, none: any)} -> {data: [invoice]}: the invoices of that salerTaxNo whose
//                       invoiceDate lies in [startDate, endDate]; 1002 unknown token, 1003 encrypt_key not the
//                       token's client's, 1004 taxNo not the client's, 1005 a date not yyyy-MM-dd
//   1000 a body that is no JSON object, or a method other than POST.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class InvoiceService {
    private static HttpServer server;
    private static final List<JSONObject> CLIENTS = new ArrayList<>();
    private static final List<JSONObject> INVOICES = new ArrayList<>();
    /** The clients of the tokens issued. */
    private static final Map<String, JSONObject> TOKENS = new HashMap<>();

    private InvoiceService() {
    }

    /** The base URL of the server (http://127.0.0.1:port), started on the first call. */
    public static synchronized String start() {
        if (server == null) {
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                created.createContext("/token", exchange -> answer(exchange, "/token"));
                created.createContext("/output/query", exchange -> answer(exchange, "/output/query"));
                // The server's dispatcher thread takes the daemon flag of the thread that starts it, so the JVM
                // (tests, the console host) ends while it runs.
                Thread starter = new Thread(created::start, "invoiceservice-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = created;
            } catch (IOException e) {
                throw new IllegalStateException("The invoice service can't start", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("The invoice service can't start", e);
            }
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static synchronized void reset() {
        CLIENTS.clear();
        INVOICES.clear();
        TOKENS.clear();
    }

    /**
     * Replaces the clients and invoices (and forgets the tokens issued), starting the server when it isn't. Every
     * invoice needs an invoiceDate yyyy-MM-dd.
     */
    static synchronized void seed(JSONObject data) {
        start();
        reset();
        add(CLIENTS, data.getJSONArray("clients"));
        add(INVOICES, data.getJSONArray("invoices"));
        for (JSONObject invoice : INVOICES) {
            if (date(invoice.getString("invoiceDate")) == null) {
                throw new IllegalArgumentException("_invoiceservice: an invoice without invoiceDate: " + invoice);
            }
        }
    }

    private static void add(List<JSONObject> list, JSONArray items) {
        if (items != null) {
            items.forEach(item -> list.add((JSONObject) item));
        }
    }

    private static void answer(HttpExchange exchange, String path) throws IOException {
        JSONObject result;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!path.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            Object request = null;
            try {
                request = JSON.parse(body);
            } catch (RuntimeException e) {
                // answered as a bad request below
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !(request instanceof JSONObject)) {
                result = reply("1000", "POST a JSON object.");
            } else if ("/token".equals(path)) {
                result = token((JSONObject) request);
            } else {
                result = query((JSONObject) request);
            }
        }
        byte[] bytes = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized JSONObject token(JSONObject request) {
        for (JSONObject client : CLIENTS) {
            if (equal(client.getString("appId"), request.getString("client_id"))
                    && equal(client.getString("appSecret"), request.getString("client_secret"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                TOKENS.put(token, client);
                JSONObject result = reply("0000", "success");
                result.put("access_token", token);
                return result;
            }
        }
        return reply("1001", "Wrong client_id or client_secret.");
    }

    private static synchronized JSONObject query(JSONObject request) {
        JSONObject client = TOKENS.get(request.getString("access_token"));
        if (client == null) {
            return reply("1002", "Unknown access_token.");
        }
        if (!equal(client.getString("encryptKey"), request.getString("encrypt_key"))) {
            return reply("1003", "Wrong encrypt_key.");
        }
        String taxNo = request.getString("taxNo");
        if (!equal(client.getString("taxNo"), taxNo)) {
            return reply("1004", "The taxNo is not the client's.");
        }
        LocalDate begin;
        LocalDate end;
        try {
            begin = date(request.getString("startDate"));
            end = date(request.getString("endDate"));
        } catch (DateTimeParseException e) {
            return reply("1005", "startDate and endDate are dates yyyy-MM-dd.");
        }
        String selectType = request.getString("selectType");
        JSONArray data = new JSONArray();
        for (JSONObject invoice : INVOICES) {
            LocalDate invoiceDate = date(invoice.getString("invoiceDate"));
            if (taxNo.equals(invoice.getString("salerTaxNo"))
                    && (begin == null || !invoiceDate.isBefore(begin)) && (end == null || !invoiceDate.isAfter(end))
                    && (selectType == null || selectType.isBlank() || selectType.equals(invoice.getString("invoiceType")))) {
                data.add(invoice);
            }
        }
        JSONObject result = reply("0000", "success");
        result.put("data", data);
        return result;
    }

    /** The day of a yyyy-MM-dd text (a time after it is ignored), null for none. */
    private static LocalDate date(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String day = text.trim();
        return LocalDate.parse(day.length() > 10 ? day.substring(0, 10) : day);
    }

    private static boolean equal(String expected, String given) {
        return expected != null && expected.equals(given);
    }

    private static JSONObject reply(String code, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", code);
        result.put("description", description);
        return result;
    }
}
