package stubs.depot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the depot server that ru.torteza.module.input.depot.DepotServerConnector calls (HTTP
 * with JSON, loopback only). Rents are kept in memory:
 * - POST /rents with {"pointId":1,"id":"..","date":"dd-MM-yyyy","client":"..","item":"..","amount":1.5}
 *   adds a rent;
 * - GET /rents/date-range?start_date=dd-MM-yyyy&end_date=dd-MM-yyyy&point_id=N answers
 *   {"rents":[...]} with the rents of that point whose date lies in the range (both ends included).
 *
 * Start: java -cp "target/classes:target/lib/*" stubs.depot.DepotServerStub [port] (18097 by
 * default); the terminal finds it through the setting depot.server.url (http://127.0.0.1:port).
 */
public class DepotServerStub {

    private final HttpServer server;
    private final List<Map<String, Object>> rents = new CopyOnWriteArrayList<Map<String, Object>>();
    private final Gson gson = new Gson();

    public DepotServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rents", this::handle);
    }

    public static void main(String[] args) throws IOException {
        DepotServerStub stub = new DepotServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 18097);
        stub.start();
        System.out.println("Depot server stand-in on " + stub.server.getAddress());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && "/rents".equals(path)) {
                InputStream in = ex.getRequestBody();
                @SuppressWarnings("unchecked")
                Map<String, Object> rent = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), LinkedHashMap.class);
                rents.add(rent);
                send(ex, 200, "{}");
            } else if ("GET".equals(ex.getRequestMethod()) && "/rents/date-range".equals(path)) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                Date start = sdf.parse(q.get("start_date"));
                Date end = sdf.parse(q.get("end_date"));
                int point = Integer.parseInt(q.get("point_id"));
                List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : rents) {
                    Date d = sdf.parse(String.valueOf(r.get("date")));
                    Object p = r.get("pointId");
                    if (p instanceof Number && ((Number) p).intValue() == point && !d.before(start) && !d.after(end)) {
                        Map<String, Object> copy = new LinkedHashMap<String, Object>(r);
                        copy.remove("pointId");
                        found.add(copy);
                    }
                }
                Map<String, Object> answer = new HashMap<String, Object>();
                answer.put("rents", found);
                send(ex, 200, gson.toJson(answer));
            } else {
                send(ex, 404, "{}");
            }
        } catch (ParseException | RuntimeException e) {
            send(ex, 400, "{}");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) {
                    q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
