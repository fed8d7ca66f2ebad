package stubs.html;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the browser page that drives the HTML kiosk (HtmlMain): an example client that
 * connects to the kiosk's web socket, loads, begins a payment for a service, reports the cash the
 * validator counts and finishes the payment once it can be paid.
 * Usage: KioskClient [port] [idService] [account] (8000, 100 and 9001234567 by default; service 100 is
 * the one in stubs/html/references.xml, which the processing-server stand-in can serve).
 */
public class KioskClient extends WebSocketClient {

    private final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<JSONObject>();

    public KioskClient(URI uri) {
        super(uri);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        answers.add(new JSONObject(message));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
    }

    /** Sends a call: the method name and the arguments in one JSON object. */
    public void call(String method, JSONObject args) {
        JSONObject o = args == null ? new JSONObject() : args;
        o.put("method", method);
        System.out.println("-> " + o);
        send(o.toString());
    }

    /** Waits for the next answer of the given method, printing every answer that arrives. */
    public JSONObject await(String method, long seconds) throws InterruptedException {
        long until = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < until) {
            JSONObject o = answers.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (o == null) {
                break;
            }
            System.out.println("<- " + o);
            if (method.equals(o.optString("method"))) {
                return o;
            }
        }
        throw new IllegalStateException("no answer '" + method + "' in " + seconds + " s");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        int idService = args.length > 1 ? Integer.parseInt(args[1]) : 100;
        String account = args.length > 2 ? args[2] : "9001234567";
        KioskClient c = new KioskClient(new URI("ws://127.0.0.1:" + port));
        if (!c.connectBlocking(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("kiosk does not answer on port " + port);
        }
        c.call("load", new JSONObject().put("browser", new JSONObject().put("userAgent", "KioskClient")));
        c.await("state", 10);
        c.call("begin", new JSONObject().put("language", "ru").put("idService", idService));
        JSONObject begin = c.await("begin", 10);
        if (begin.getInt("result") != 0) {
            System.out.println("begin refused: " + begin);
            c.closeBlocking();
            return;
        }
        JSONArray data = new JSONArray().put(new JSONObject().put("key", "id1").put("value", account));
        c.call("payment", new JSONObject().put("idService", idService).put("distributionType", "single")
                .put("payments", new JSONArray().put(new JSONObject().put("data", data))));
        c.await("payment", 10);
        // the validator reports each counted note; finish once the sum can be paid
        JSONObject sum;
        do {
            sum = c.await("changesum", 60);
            System.out.println("inserted " + sum.getString("sumText") + ", to pay " + sum.getString("outText"));
        } while (!sum.getBoolean("canPay"));
        c.call("finish", new JSONObject().put("saveChange", false));
        JSONObject result = c.await("process", 60);
        System.out.println(result.getInt("result") == 0 ? "payment done" : "payment failed: " + result);
        c.closeBlocking();
    }
}
