/*
 * Fiscal lookup task. execute turns the entered InputElements into request parameters, sends a
 * "fiscal#get-transaction" request for the service through the server connector, and returns
 * either the Response or the ConnectorException. onResult then turns that value into a callback on
 * the FiscalRequestListener. Success delivers the response elements as an ordered map to onResult;
 * an exception or a nonzero server or service error shows an error dialog whose closing calls
 * onRestore.
 */
package ru.torteza.module.input;

import i18n.B;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Payment;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;

public class FiscalRequestTask implements AsyncTask {

	private int serviceId;
	private ApplicationContext ctx;
	private FiscalRequestListener listener;
	private Map<String, Object> data;
	private List<Payment> payments;
	private Locale locale;
	private Logger log = Logger.getLogger("pay");

	public FiscalRequestTask(int serviceId, ApplicationContext ctx, FiscalRequestListener listener, Map<String, Object> data, List<Payment> payments, Locale locale) {
		this.serviceId = serviceId;
		this.ctx = ctx;
		this.listener = listener;
		this.data = data;
		this.payments = payments;
		this.locale = locale;
	}

	@Override
	public Object execute() {
		RequestData rd = new RequestData();
		// The cast keeps only the low 16 bits, so ids above 32767 wrap; for example, 40000 becomes
		// -25536.
		rd.setIdService((short) serviceId);
		rd.setFunction("fiscal#get-transaction");
		Map<String, String> map = new HashMap<String, String>();
		// Parameters come from data when it is given, and from the first payment's data only when
		// data is null; with both null, the request has none. Each entry is keyed by the element's
		// own key rather than the map key, and values that are not InputElements are left out.
		if(data != null) {
			for(String key : data.keySet()) {
				if(data.get(key) instanceof InputElement) {
					InputElement ie = (InputElement) data.get(key);
					map.put(ie.getKey(), ie.getValue());
				}
			}
		} else if(payments != null) {
			Map<String, Object> dt = payments.get(0).getData();
			for(String key : dt.keySet()) {
				if(dt.get(key) instanceof InputElement) {
					InputElement ie = (InputElement) dt.get(key);
					map.put(ie.getKey(), ie.getValue());
				}
			}
		}
		rd.setParams(map);

		try {
			log.info("Выполняю запрос фискализации: " + rd);
			return ctx.getServerConnector().request(rd);
		} catch(ConnectorException ex) {
			// Returned rather than thrown, so onResult can tell failure apart with instanceof.
			return ex;
		}
	}

	@Override
	public void onResult(Object result) {
		log.info("result=" + result);
		if(result instanceof Exception) {
			DialogScreen dlg = ComponentFactory.getInstance().createDialog(
						DialogType.Error,
						B.get("Module.input.fiscal.request.exception", locale),
						15,
						DC.cases(1, locale),
						UserCase.Ok);
			dlg.addListener(new DialogListener() {
				@Override
				public void dialogClosed(UserCase userCase) {
					listener.onRestore();
				}
			});
			ctx.showDialog(dlg);
		} else {
			Response<Data> resp = (Response<Data>) result;
			if(resp.getServerError() == 0 && resp.getServiceError() == 0) {
				// With zero errors but no data, no listener method is called and no dialog is
				// shown.
				if(resp.getData() != null) {
					// Keeps the response's element order; a repeated key keeps its first position
					// but holds the later element.
					LinkedHashMap<String, Object> resData = new LinkedHashMap<String, Object>();
					Data dt = resp.getData();
					if(dt.getElements() != null) {
						for (InputElement el : dt.getElements()) {
							resData.put(el.getKey(), el);
						}
					}
					listener.onResult(resData);
				}
			} else {
				DialogScreen dlg = ComponentFactory.getInstance().createDialog(
						DialogType.Error,
						B.get("Module.input.fiscal.request.error", locale),
						15,
						DC.cases(1, locale),
						UserCase.Ok);
				dlg.addListener(new DialogListener() {
					@Override
					public void dialogClosed(UserCase userCase) {
						listener.onRestore();
					}
				});
				ctx.showDialog(dlg);
			}
		}
	}

	@Override
	public String toString() {
		// Shows no fields.
		return "FiscalRequestTask{" +
				'}';
	}
}
