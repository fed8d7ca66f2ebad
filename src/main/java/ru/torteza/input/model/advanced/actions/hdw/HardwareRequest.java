/*
 * Base class for scenario steps that call a device. execute resolves the parameter list against
 * the context into a map from name to value, asks the subclass to build an AsyncTask from it, and
 * hands the task to the environment. execute does not call context.execute itself, so continuing
 * the scenario is left to that task.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Запрос к устройству: функция, параметры и действия на результат ("success", "error",
 * "exception"). Параметр "имя=значение" передается как есть (с подстановкой ${...}), параметр
 * "имя" - со значением переменной контекста. Задача выполняется окружением, сценарий
 * продолжает ее результат.
 */
public abstract class HardwareRequest implements ActionElement {

    public static final long serialVersionUID = 0L;

    protected final String function;
    protected final List<String> params;
    protected final ActionMap actionMap;

    public HardwareRequest(String function, List<String> params, ActionMap actionMap) {
        this.function = function;
        this.params = params;
        this.actionMap = actionMap;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // LinkedHashMap keeps the parameters in list order. A repeated name keeps its first
        // position and takes the last value.
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (params != null) {
            for (String p : params) {
                int i = p.indexOf('=');
                // i > 0 requires a non-empty name, so "=x" (i == 0) is looked up as a context key.
                // "a=b=c" gives the name "a" and the value "b=c" after ${...} substitution.
                if (i > 0) {
                    values.put(p.substring(0, i), ContextHelper.replaceParams(p.substring(i + 1), context));
                } else {
                    // A missing context key throws ExecuteException here, before any task is built
                    // or started.
                    values.put(p, ContextHelper.getStringParam(p, context));
                }
            }
        }
        context.getEnvironment().execute(_getAsyncTask(context, values));
    }

    /**
     * Subclasses build the device task from the resolved parameters and also receive the running
     * context.
     */
    protected abstract AsyncTask _getAsyncTask(ActionContext context, Map<String, String> params);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{function=" + function + ", params=" + params + '}';
    }
}
