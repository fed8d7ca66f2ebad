/*
 * Decodes text messages from the browser and turns each one into a call on the Connector, and
 * forwards WebSocket connect and disconnect events to it. onMessage first parses the JSON and
 * reads the method name, then dispatches on that name. Every failure path logs and then calls
 * connector.onUnknownMethod: bad JSON, a missing method name, an unknown name, or an error in a
 * handler. The static helpers convert JSON into Payments, Sum, InputElement lists and string maps.
 * toJson does the reverse for InterfaceNotifier.
 */
package ru.torteza.app.html.connector;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.html.connector.websocket.WebSocketMessageListener;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;

/**
 * Разбирает вызовы браузера (kioskd) и передает их коннектору. Вызов - один JSON-объект: имя
 * метода в поле "method" и аргументы в именованных полях. Суммы - целые в копейках.
 */
public class KioskdListener implements WebSocketMessageListener, WebSocketConnectListener {

    private final Logger log = Logger.getLogger("gui");
    /**
     * Receives every decoded call; this class keeps no other state between messages.
     */
    private final Connector connector;

    public KioskdListener(Connector connector) {
        this.connector = connector;
    }

    @Override
    public void connected() {
        // Connection events are passed on only when the connector also implements
        // WebSocketConnectListener; otherwise they are ignored.
        if (connector instanceof WebSocketConnectListener) {
            ((WebSocketConnectListener) connector).connected();
        }
    }

    @Override
    public void disconnected() {
        if (connector instanceof WebSocketConnectListener) {
            ((WebSocketConnectListener) connector).disconnected();
        }
    }

    @Override
    public void onMessage(String message) {
        JSONObject o;
        String method;
        try {
            o = new JSONObject(message);
            // Method names are lowercased, so "Begin" and "BEGIN" both dispatch as "begin". A
            // missing "method" field throws here and is handled like unparseable JSON.
            method = o.getString("method").toLowerCase();
        } catch (Exception ex) {
            log.error("Неверный формат вызова: " + message, ex);
            connector.onUnknownMethod();
            return;
        }
        // The getXxx accessors throw on a missing or wrongly typed required field, which lands in
        // the catch below. The optXxx accessors supply the defaults written beside them.
        try {
            if ("load".equals(method)) {
                JSONObject b = o.optJSONObject("browser");
                // Without a "browser" object the connector still receives a BrowserInfo, with both
                // fields null.
                connector.onLoad(b == null ? new BrowserInfo(null, null)
                        : new BrowserInfo(b.optString("userAgent", null), b.optString("version", null)));
            } else if ("references".equals(method)) {
                connector.onReferences(o.optInt("version", 0));
            } else if ("ping".equals(method)) {
                connector.onPing();
            } else if ("log".equals(method)) {
                connector.onLog(o.getInt("level"), o.getString("message"));
            } else if ("begin".equals(method)) {
                connector.onBegin(o.optString("language", null), o.getInt("idService"));
            } else if ("payment".equals(method)) {
                connector.onPayment(toPayments(o));
            } else if ("finish".equals(method)) {
                // An absent or JSON-null "distribute" is passed as a null Integer. For example,
                // {"distribute":2} passes 2.
                connector.onFinish(o.optBoolean("saveChange", false),
                        o.has("distribute") && !o.isNull("distribute") ? o.getInt("distribute") : null);
            } else if ("cancel".equals(method)) {
                connector.onCancel(o.optInt("code", 0));
            } else if ("cbcactivate".equals(method)) {
                connector.onCbcActivate(o.getString("pincode"));
            } else if ("state".equals(method)) {
                connector.onState();
            } else if ("online".equals(method)) {
                // A missing "data" object becomes an empty map, not null; see toStringMap.
                connector.onOnline(o.getInt("idService"), toStringMap(o.optJSONObject("data")));
            } else if ("servicemenu".equals(method)) {
                connector.onServiceMenu(o.getString("login"), o.getString("password"), o.getString("button"),
                        toStringMap(o.optJSONObject("params")));
            } else if ("commission".equals(method)) {
                // Here a missing "data" array is passed on as a null list, because toElements
                // returns null for a null array.
                connector.onCommission(o.getInt("idService"), o.optInt("simple", 0), toElements(o.optJSONArray("data")));
            } else if ("commissioncalc".equals(method)) {
                connector.onCommissionCalc(o.getInt("idService"), o.getInt("sum"), toElements(o.optJSONArray("data")),
                        o.optBoolean("inverse", false));
            } else if ("textinfo".equals(method)) {
                connector.onTextInfo(o.getString("name"));
            } else if ("checkcopy".equals(method)) {
                connector.onCheckCopy(o.getLong("idOperation"), o.getString("pin"));
            } else if ("sendevent".equals(method)) {
                connector.onSendEvent(o.getString("event"), o.optString("message", null));
            } else if ("collectorpassword".equals(method)) {
                connector.onCollectorPassword(o.getString("password"));
            } else if ("stackoutcompletion".equals(method)) {
                connector.onStackOutCompletion(o.getInt("step"));
            } else if ("setmodule".equals(method)) {
                connector.onSetModule(o.getInt("module"));
            } else if ("printcustom".equals(method)) {
                JSONObject d = o.optJSONObject("data");
                // The template data is converted with toMap, or replaced by an empty map when
                // "data" is absent.
                connector.onPrintCustom(o.getString("template"), d == null ? new HashMap<String, Object>() : d.toMap());
            } else if ("onlinerequest".equals(method)) {
                RequestData rd = new RequestData();
                // The id is narrowed to short, so values outside the short range wrap; for
                // example, 40000 becomes -25536.
                rd.setIdService((short) o.getInt("idService"));
                rd.setIdProvider(o.optInt("idProvider", 0));
                rd.setFunction(o.getString("function"));
                rd.setParams(toStringMap(o.optJSONObject("params")));
                connector.onOnlineRequest(rd);
            } else if ("demandrequest".equals(method)) {
                connector.onDemandRequest(toPayments(o));
            } else if ("reinit".equals(method)) {
                connector.onReinit(o.getInt("idService"));
            } else if ("candistribute".equals(method)) {
                connector.onCanDistribute(o.getInt("sum"));
            } else if ("mobileprovider".equals(method)) {
                connector.getMobileProvider(o.getString("number"));
            } else {
                log.error("Неизвестный метод: " + method);
                connector.onUnknownMethod();
            }
        } catch (Exception ex) {
            // method is always set by this point, because parse failures return in the first
            // catch.
            log.error("Ошибка обработки вызова " + method, ex);
            connector.onUnknownMethod();
        }
    }

    /**
     * Shared by the "payment" and "demandrequest" calls. It builds the Payments from the top-level
     * fields and one PaymentData for each entry of "payments", and leaves the list empty when that
     * array is absent.
     */
    private static Payments toPayments(JSONObject o) {
        Payments p = new Payments();
        p.setIdService(o.getInt("idService"));
        p.setDistributionType(o.optString("distributionType", "default"));
        // An absent or null top-level "sum" becomes a new Sum() rather than null.
        p.setSum(toSum(o, "sum") == null ? new Sum() : toSum(o, "sum"));
        List<PaymentData> list = new LinkedList<PaymentData>();
        JSONArray arr = o.optJSONArray("payments");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                PaymentData pd = new PaymentData();
                pd.setData(toElements(j.optJSONArray("data")));
                // Per-payment sums stay null when absent, unlike the top-level sum.
                pd.setSum(toSum(j, "sum"));
                pd.setSumСomm(toSum(j, "sumComm"));
                list.add(pd);
            }
        }
        p.setPayments(list);
        return p;
    }

    private static Sum toSum(JSONObject o, String key) {
        // Returns null when the key is missing or holds JSON null, and wraps the integer in a Sum
        // otherwise.
        return o.has(key) && !o.isNull(key) ? new Sum(o.getInt(key)) : null;
    }

    private static List<InputElement> toElements(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        List<InputElement> res = new LinkedList<InputElement>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            String value = j.optString("value", null);
            // "key" is required, while the titles fall back to the key and the value. For example,
            // {"key":"acc","value":"123"} gives keyTitle "acc", valueTitle "123" and flags 0. A
            // missing value stays null.
            res.add(new InputElement(j.getString("key"), j.optString("keyTitle", j.getString("key")), value,
                    j.optString("valueTitle", value), j.optInt("flags", 0)));
        }
        return res;
    }

    /**
     * Always returns a map, empty for a null object. Each value is turned into text with
     * String.valueOf, so 5 becomes "5", and JSON null becomes a Java null.
     */
    private static Map<String, String> toStringMap(JSONObject o) {
        Map<String, String> res = new HashMap<String, String>();
        if (o != null) {
            for (String key : o.keySet()) {
                res.put(key, o.isNull(key) ? null : String.valueOf(o.get(key)));
            }
        }
        return res;
    }

    /**
     * Mirrors the field names read by toElements. If the value or a title is null, org.json leaves
     * that key out.
     */
    static JSONObject toJson(InputElement ie) {
        return new JSONObject().put("key", ie.getKey()).put("keyTitle", ie.getKeyTitle())
                .put("value", ie.getValue()).put("valueTitle", ie.getValueTitle()).put("flags", ie.getFlags());
    }
}
