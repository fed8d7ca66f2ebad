/*
 * Declares the callbacks a connector receives over a client session: loading, beginning a service,
 * payment, finish, cancel and reinit, plus pings, logging, cash stack-out, printing, commission
 * and online requests. The methods carry no order of their own; the allowed sequence of the
 * session steps is enforced by ConnectorStateController's transition table.
 */
package ru.torteza.app.html.connector.model;

import java.util.List;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;

/**
 * Интерфейс коннектора.
 */
public interface Connector {
	void onLoad(BrowserInfo browserInfo);

	void onReferences(int statusCode);

	void onPing();

	void onLog(int level, String msg);

	void onBegin(String service, int service_id);

	void onPayment(Payments payments);

	void onFinish(boolean payed, Integer palmSes);

	/**
	 * Returns a status code; the session-timeout watcher calls this with 0 and, if the result is
	 * not 0, calls it again with 1.
	 */
	int onCancel(int status);

	void onCbcActivate(String mod);

	void onState();

	void onUnknownMethod();

	void onOnline(int code, Map<String, String> map);

	void onServiceMenu(String action, String mod, String status, Map<String, String> params);

	void onCommission(int action, int sum, List<InputElement> fields);

	void onTextInfo(String message);

	void onCheckCopy(long palm, String sign);

	void onSendEvent(String action, String name);

	void onStackOut(int c1, int c2, int c5, int c10, int c100);

	void onCollectorPassword(String password);

	void onStackOutCompletion(int cncStatus);

	void onSetModule(int module);

	void onPrintCustom(String key, Map<String, Object> dataMap);

	void onOnlineRequest(RequestData date);

	void onDemandRequest(Payments payments);

	void onReinit(int destType);

	void onCanDistribute(int cnc);

	void getMobileProvider(String msg);

	void onCommissionCalc(int sumAction, int sum, List<InputElement> fields, boolean update);
}
