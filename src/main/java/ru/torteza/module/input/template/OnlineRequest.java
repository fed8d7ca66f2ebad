/*
 * Sends a request for one service function to the server as a task and reports the outcome to a
 * result listener. execute() builds the request and returns either the server's response or the
 * exception it caught. onResult() then takes that value and routes it to onException, to a success
 * call carrying the data, or to an error call with both codes.
 */
package ru.torteza.module.input.template;

import i18n.B;

import java.util.Locale;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;

public class OnlineRequest implements Task {
    private ApplicationContext context;
    private short serviceId;
    private String function;
    private Map<String, String> data;
    private Locale locale;
    private RequestResultListener listener;

    public OnlineRequest(ApplicationContext context, short serviceId, String function,
                         Map<String, String> data, Locale locale, RequestResultListener listener) {
        this.serviceId = serviceId;
        this.context = context;
        this.function = function;
        this.data = data;
        this.locale = locale;
        this.listener = listener;
    }

    @Override
    public String getMessage() {
        return B.get("Keeper.request.wait", locale);
    }

    @Override
    public Object execute() {
        try {
            RequestData rd = new RequestData();
            // The provider id comes from application defaults; when that key is absent, the
            // request goes out with no provider id set.
            Integer prov = AppDefaults.getInstance().getIntegerValue("Module.input.template.provider.id");
            if (prov != null) {
                rd.setIdProvider(prov.shortValue());
            }
            rd.setIdService(serviceId);
            rd.setFunction(function);
            rd.setParams(data);
            return context.getServerConnector().request(rd);
        } catch (Exception ex) {
            // Returning the exception instead of throwing it lets onResult tell a failure from a
            // response by its type.
            return ex;
        }
    }

    @Override
    public void onResult(Object result) {
        if (result instanceof Exception) {
            listener.onException((Exception) result);
        } else {
            Response<Data> resp = (Response<Data>) result;
            // Success needs both codes to be zero; for example, server error 0 with service error
            // 3 takes the else branch and passes null data.
            if ((resp.getServerError() == 0) && (resp.getServiceError() == 0)) {
                if (listener != null) {
                    String res = "";
                    if ((resp.getData() != null) && (resp.getData().getElements() != null) && (!resp.getData().getElements().isEmpty()))
                        res = resp.getData().getElements().get(0).getValue();
                    listener.onResult(0, 0, resp.getData());
                }
            } else {
                listener.onResult(resp.getServerError(), resp.getServiceError(), null);
            }
        }
    }

}
