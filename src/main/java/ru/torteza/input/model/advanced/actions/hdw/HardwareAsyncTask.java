/*
 * Base for tasks that call a hardware device and then continue the script with the outcome.
 * execute fetches the hardware API from the context's environment and runs the subclass's
 * _execute, returning either its Response or any caught exception instead of throwing; onResult
 * then branches on that object. Exceptions go to the action map's "exception" action, and nonzero
 * error codes go to its "error" action. When the needed action is missing, an error is shown and
 * the script is cancelled. Success runs the "success" action with the response data copied into a
 * child context, or resumes the parent context.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AdvancedHardwareApi;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.dialog.DialogType;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.input.model.advanced.messages.B;

public abstract class HardwareAsyncTask implements AsyncTask {
    private static final long serialVersionUID = 1L;

    protected final ActionContext context;
    protected final String function;
    protected final Map<String, String> params;
    protected final ActionMap actionMap;

    public HardwareAsyncTask(ActionContext context,
                             String function,
                             Map<String, String> params,
                             ActionMap actionMap) {
        // All four are required up front so execute and onResult can use them without further
        // checks.
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        if (function == null) {
            throw new NullPointerException("Function is null");
        }
        if (params == null) {
            throw new NullPointerException("Params is null");
        }
        if (actionMap == null) {
            throw new NullPointerException("ActionMap is null");
        }
        this.context = context;
        this.function = function;
        this.params = params;
        this.actionMap = actionMap;
    }

    /**
     * Every exception, checked or runtime, is returned rather than thrown, so onResult receives
     * failures as a value.
     */
    @Override
    public Object execute() {
        try {
            AdvancedHardwareApi hardwareApi = context.getEnvironment().getHardwareApi();
            if ( hardwareApi == null ) {
                throw new HardwareException("AdvancedHardwareApi handler is null");
            }
            return _execute(hardwareApi);
        } catch (Exception ex) {
            return ex;
        }
    }

    /**
     * Subclasses choose the device operation by function; throwing HardwareException routes the
     * task to the exception branch of onResult.
     */
    protected abstract Response<Data> _execute(AdvancedHardwareApi hardwareApi)
            throws HardwareException;

    @Override
    public void onResult(Object result) {
        // The error is shown and the script cancelled before any "exception" action runs.
        if (result instanceof Exception) {
            Exception ex = (Exception) result;
            context.getEnvironment().showError(ex);
            context.cancelScript();
            Action action =  actionMap.getActionByType("exception");
            if (action != null) {
                ActionContext local = new ActionContext(getContextName(), context, action.getSequence());
                local.setTransparent(true);
                local.execute();
            } else {
                // Without an exception action, a second error wrapping the original with the
                // function and params is shown.
                context.getEnvironment().showError( new Exception("Error function call "+function+"("+params+")",ex) );
                context.cancelScript();
            }
        } else {
            // Any non-exception result is taken as the Response<Data> that _execute returns.
            @SuppressWarnings("unchecked")
            Response<Data> resp = (Response<Data>) result;
            // Both codes must be zero; e.g. server 0 with service 1, as WebcamRequest returns when
            // open fails, takes the error branch.
            if (resp.getServerError() == 0 &&
                    resp.getServiceError() == 0) {
                Action action = actionMap.getActionByType("success");
                System.out.println("Success action: " + action);
                if (action != null) {
                    ActionContext local = new ActionContext(getContextName(), context, action.getSequence());
                    if (resp.getData() != null) {
                        Data data = resp.getData();
                        if (data.getElements() != null) {
                            // If the context already resolves an InputElement under the same key,
                            // its key title is kept on the new element before it replaces the old
                            // one, so a script-given label survives.
                            for (InputElement el : resp.getData().getElements()) {
                                if (local.get(el.getKey()) instanceof InputElement)
                                    el.setKeyTitle(((InputElement) local.get(el.getKey())).getKeyTitle());
                                local.put(el.getKey(), el);
                            }
                        }
                        if (data.getSum() != null) {
                            local.put("#sum", data.getSum());
                        }
                        if (data.getNestedData() != null) {
                            local.put(data.getNestedData().getId(), data.getNestedData().getData());
                        }
                    }
                    local.execute();
                } else {
                    // With no success action, the parent context simply continues.
                    context.execute();
                }
            } else {
                Action action = actionMap.getActionByType("error");
                if (action != null) {
                    ActionContext local = new ActionContext(getContextName(), context, action.getSequence());
                    // Only the server code is recorded here, so a service-only failure yields the
                    // text "0".
                    local.put("hardware_error",
                            new InputElement("hardware_error", "Device error", "" + resp.getServerError()));
                    if (resp.getData() != null) {
                        Data data = resp.getData();
                        if (data.getElements() != null) {
                            // Unlike the success branch, key titles from the context are not
                            // carried over.
                            for (InputElement el : data.getElements()) {
                                local.put(el.getKey(), el);
                            }
                        }
                        if (data.getSum() != null) {
                            local.put("#sum", data.getSum());
                        }
                        if (data.getNestedData() != null) {
                            local.put(data.getNestedData().getId(), data.getNestedData().getData());
                        }
                    }
                    local.setTransparent(true);
                    local.execute();
                } else {
                    // With no error action, a one-element context shows the error dialog, then the
                    // parent script is cancelled.
                    List<ActionElement> actionElements = new LinkedList<>();
                    actionElements.add(createDialog(resp));
                    ActionContext local = new ActionContext(getContextName(), context, actionElements);
                    local.execute();
                    context.cancelScript();
                }
            }
        }
    }

    private String getContextName() {
        return "hwd request:" + function + "(" + params + ")";
    }

    @Override
    public String toString() {
        return "RequestTask{" +
                "context=" + context +
                ", function=" + function +
                ", params=" + params +
                '}';
    }

    /**
     * A nonzero server code takes precedence and selects the "Request.server." keys; otherwise the
     * service code and "Request.service." keys are used.
     */
    private DialogAction createDialog(Response<?> response) {
        String prefix;
        int error;
        if (response.getServerError() != 0) {
            prefix = "Request.server.";
            error = response.getServerError();
        } else {
            prefix = "Request.service.";
            error = response.getServiceError();
        }

        // The pattern comes from B.get of prefix plus "message"; argument 0 is B.get of prefix
        // plus the code, e.g. "Request.service.1", and argument 1 is the code itself.
        MessageFormat mf = new MessageFormat(B.get(prefix + "message"));
        DialogAction result = new DialogAction();
        result.setType(DialogType.Error);
        result.setTitle(B.get(prefix + "title"));
        result.setMessage(mf.format(new Object[]{B.get(prefix + error),error}) );
        // A single "ok" action that is also the default, with a timeout of 10.
        result.setDefaultAction("ok");
        result.setTimeout(10);
        result.setActionMap(new ActionMap(new Action("ok", "OK")));
        return result;
    }
}
