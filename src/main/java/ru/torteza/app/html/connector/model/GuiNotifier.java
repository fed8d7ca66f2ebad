/*
 * Declares the notifications the connector pushes to the GUI: state changes, sum and commission
 * updates, begin/reinit results, cancellation, errors, online verification steps, cash stack-out
 * counts and scanner or mobile-provider events. The session-timeout watcher in
 * ConnectorStateController reports an expired session through onError before cancelling it through
 * the connector.
 */
package ru.torteza.app.html.connector.model;

import org.json.JSONObject;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.verify.VerifyResult;

/**
 * Уведомления для GUI.
 */
public interface GuiNotifier {
	void onState(int event, int status, String message);

	void onChangeSum(boolean isEditable, String data, String comision, String sumTitle, String payTitle, int sumMin,
			int sumMax, int location, int nCount);

	void onlyResultCode(int resultCode, String data);

	void onBegin(BeginResult result);

	void onReinit(BeginResult result);

	/**
	 * Carries an error code and a number of seconds as separate ints; nothing here ties them
	 * together beyond both describing the cancellation.
	 */
	void onCancel(int errorCode, int secoundOfBye);

	void onError(int errCode, String action);

	void onOnline(int step, VerifyResult action);

	void onServiceMenu(String key, JSONObject action);

	void onCommission(String arg);

	void onCommissionCalc(SumResult input);

	void onTextInfo(String data);

	void onStackOut(int nominal1, int nominal2, int nominal5, int nominal10, int nominal100);

	void onUpdate(String fieldId, JSONObject data);

	void onOnlineRequest(Response<Data> response);

	void onSumRequired(String action);

	void onProcess(int commissioAtion, Sum add);

	void onCanDistribute(boolean isDistribute, int nominal1, int nominal2, int nominal5, int nominal10);

	void onBarcodeScanner(String barcode);

	void onMobileService(Integer providerId);
}
