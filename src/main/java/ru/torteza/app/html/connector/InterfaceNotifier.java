/*
 * Sends answers and events to the web interface as JSON text over the WebSocket server. Each
 * public method builds one object with answer(), which sets the "method" field, chains its fields
 * onto it with put, and hands it to send(). For values that may be null, the methods put
 * JSONObject.NULL, either directly or through basic(). With org.json, putting a Java null removes
 * the key, so JSONObject.NULL keeps the key in the message as an explicit JSON null.
 */
package ru.torteza.app.html.connector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.torteza.app.html.connector.model.BeginResult;
import ru.torteza.app.html.connector.model.GuiNotifier;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;

/**
 * Отправляет ответы и события web-интерфейсу: каждое уведомление - один JSON-объект с полем
 * "method" и полями ответа.
 */
public class InterfaceNotifier implements GuiNotifier {

    /**
     * Uses the same "gui" log category as KioskdListener, so incoming calls and outgoing answers
     * end up in one log.
     */
    private final Logger log = Logger.getLogger("gui");
    /**
     * Every notification built by this class goes out through this single server.
     */
    private final WebSocketServer wss;

    public InterfaceNotifier(WebSocketServer wss) {
        this.wss = wss;
    }

    /**
     * Starts every outgoing message; org.json put returns the same object, so callers can chain
     * fields onto the result.
     */
    private JSONObject answer(String method) {
        return new JSONObject().put("method", method);
    }

    /**
     * Only failures thrown by wss.send are caught and logged, so a delivery error never reaches
     * the caller. Exceptions raised while building the object happen before this call and do
     * propagate.
     */
    private void send(JSONObject o) {
        try {
            wss.send(o.toString());
        } catch (Exception ex) {
            log.error("Ошибка отправки сообщения web-интерфейсу", ex);
        }
    }

    /**
     * Sends a missing Sum as JSON null and a present one as its basic amount, so a caller can
     * always read the field.
     */
    private static Object basic(Sum sum) {
        return sum == null ? JSONObject.NULL : (Object) sum.getBasicSum();
    }

    @Override
    public void onState(int errorCode, int warningMask, String connectorState) {
        send(answer("state").put("errorCode", errorCode).put("warningMask", warningMask)
                .put("connectorState", connectorState));
    }

    @Override
    public void onChangeSum(boolean canPay, String sum, String out, String commission, String change,
            int sumBasic, int outBasic, int commissionBasic, int changeBasic) {
        // Each amount is sent twice: as display text under the *Text keys and as an integer under
        // the plain key, e.g. "commissionText" alongside "commission".
        send(answer("changesum").put("canPay", canPay)
                .put("sumText", sum).put("outText", out).put("commissionText", commission).put("changeText", change)
                .put("sum", sumBasic).put("out", outBasic).put("commission", commissionBasic).put("change", changeBasic));
    }

    @Override
    public void onlyResultCode(int resultCode, String method) {
        // The caller chooses the method name, so this one shape serves any answer that carries
        // only a result code.
        send(answer(method).put("result", resultCode));
    }

    @Override
    public void onBegin(BeginResult result) {
        send(answer("begin").put("result", result.getResult()).put("idService", result.getIdService()));
    }

    @Override
    public void onReinit(BeginResult result) {
        send(answer("reinit").put("result", result.getResult()).put("idService", result.getIdService()));
    }

    @Override
    public void onCancel(int code, int result) {
        send(answer("cancel").put("code", code).put("result", result));
    }

    @Override
    public void onError(int errCode, String message) {
        send(answer("error").put("code", errCode).put("message", message == null ? JSONObject.NULL : message));
    }

    @Override
    public void onOnline(int idService, VerifyResult result) {
        // The result type is sent as its string form through String.valueOf, and a null title or
        // screen type still produces the key with a JSON null.
        JSONObject o = answer("online").put("idService", idService)
                .put("result", String.valueOf(result.getResultType()))
                .put("sumPurchase", basic(result.getSumPurchase()))
                .put("title", result.getTitle() == null ? JSONObject.NULL : result.getTitle())
                .put("screenType", result.getScreenType() == null ? JSONObject.NULL : result.getScreenType());
        JSONArray items = new JSONArray();
        // "data" is always present and is an empty array when the result has no data items.
        if (result.getDataItems() != null) {
            for (VerifyDataItem di : result.getDataItems()) {
                items.put(new JSONObject().put("key", di.getKey()).put("keyTitle", di.getKeyTitle())
                        .put("value", di.getValue()).put("valueTitle", di.getValueTitle()));
            }
        }
        send(o.put("data", items));
    }

    @Override
    public void onServiceMenu(String button, JSONObject data) {
        send(answer("servicemenu").put("button", button).put("data", data == null ? JSONObject.NULL : data));
    }

    @Override
    public void onCommission(String text) {
        send(answer("commission").put("text", text));
    }

    @Override
    public void onCommissionCalc(SumResult result) {
        send(answer("commissioncalc").put("cash", basic(result.getIncome())).put("out", basic(result.getOut()))
                .put("commission", basic(result.getCommission())).put("change", basic(result.getChange())));
    }

    @Override
    public void onTextInfo(String text) {
        send(answer("textinfo").put("text", text));
    }

    @Override
    public void onStackOut(int password, int cash, int coin, int report, int menu) {
        send(answer("stackout").put("password", password).put("cash", cash).put("coin", coin)
                .put("report", report).put("menu", menu));
    }

    @Override
    public void onUpdate(String event, JSONObject data) {
        send(answer("update").put("event", event).put("data", data == null ? JSONObject.NULL : data));
    }

    @Override
    public void onOnlineRequest(Response<Data> response) {
        // Both error indicators are copied as they are, and the elements follow under "data".
        JSONObject o = answer("onlinerequest").put("serverError", response.getServerError())
                .put("serviceError", response.getServiceError());
        JSONArray items = new JSONArray();
        // Elements are written with KioskdListener.toJson, which uses the same
        // key/keyTitle/value/valueTitle/flags shape that KioskdListener.toElements reads from the
        // browser.
        if (response.getData() != null && response.getData().getElements() != null) {
            for (InputElement ie : response.getData().getElements()) {
                items.put(KioskdListener.toJson(ie));
            }
        }
        send(o.put("data", items));
    }

    @Override
    public void onSumRequired(String sum) {
        send(answer("sumrequired").put("sum", sum));
    }

    @Override
    public void onProcess(int result, Sum sum) {
        // A null sum becomes "sum": null through basic().
        send(answer("process").put("result", result).put("sum", basic(sum)));
    }

    @Override
    public void onCanDistribute(boolean canDistribute, int sum, int out, int commission, int change) {
        send(answer("candistribute").put("canDistribute", canDistribute).put("sum", sum).put("out", out)
                .put("commission", commission).put("change", change));
    }

    @Override
    public void onBarcodeScanner(String barcode) {
        send(answer("barcode").put("barcode", barcode));
    }

    @Override
    public void onMobileService(Integer providerId) {
        // A null provider id still sends the "idService" key, with JSON null as its value.
        send(answer("mobileprovider").put("idService", providerId == null ? JSONObject.NULL : providerId));
    }

    /**
     * Событие карточного модуля (номер события и текст сообщения, может быть null).
     */
    public void onCMEvent(int event, String message) {
        send(answer("cmevent").put("event", event).put("message", message == null ? JSONObject.NULL : message));
    }

    public void onPinEdit(String pin) {
        // The pin is put as given; if it is null, org.json leaves the "pin" key out of the
        // message.
        send(answer("pinedit").put("pin", pin));
    }
}
