package ru.torteza.input.model.advanced.actions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.InputElement;

/**
 * Чтение параметров сценария из контекста.
 */
public class ContextHelper {

    /**
     * Значение параметра с именем key из контекста: для InputElement - его значение,
     * для прочих объектов - строковое представление. Нет такого параметра - ExecuteException.
     */
    public static String getStringParam(String key, ActionContext context) throws ExecuteException {
        Object value = context.get(key);
        if (value == null) {
            throw new ExecuteException("Parameter not found: " + key);
        }
        if (value instanceof InputElement) {
            return ((InputElement) value).getValue();
        }
        return value.toString();
    }

    /**
     * Значение параметра key (после подстановки ${имя}) из контекста, а если такого параметра
     * нет - сам key как строковая константа.
     */
    public static String getStringParam2(String key, ActionContext context) throws ExecuteException {
        String name = replaceParams(key, context);
        if (name != null && context.get(name) != null) {
            return getStringParam(name, context);
        }
        return name;
    }

    /**
     * Подставляет в строку значения параметров контекста: ${имя} заменяется значением параметра
     * (пустой строкой, если его нет).
     */
    public static String replaceParams(String value, ActionContext context) {
        if (value == null || value.indexOf("${") < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = value.indexOf("${", pos)) >= 0) {
            int end = value.indexOf('}', start + 2);
            if (end < 0) {
                break;
            }
            sb.append(value, pos, start);
            Object obj = context.get(value.substring(start + 2, end));
            if (obj instanceof InputElement) {
                obj = ((InputElement) obj).getValue();
            }
            sb.append(obj == null ? "" : obj.toString());
            pos = end + 1;
        }
        sb.append(value.substring(pos));
        return sb.toString();
    }

    /**
     * Параметр из контекста, а если его там нет - само число, записанное в key.
     */
    public static int getIntParam(String key, ActionContext context) throws ExecuteException {
        String value = context.get(key) != null ? getStringParam(key, context) : key;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new ExecuteException("Incorrect integer parameter " + key + ": " + value, ex);
        }
    }

    public static float getFloatParam(String key, ActionContext context) throws ExecuteException {
        String value = context.get(key) != null ? getStringParam(key, context) : key;
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException ex) {
            throw new ExecuteException("Incorrect float parameter " + key + ": " + value, ex);
        }
    }

    /**
     * Элементы по ключам, в исходном порядке.
     */
    public static Map<String, InputElement> convert(List<InputElement> elements) {
        Map<String, InputElement> result = new LinkedHashMap<String, InputElement>();
        if (elements != null) {
            for (InputElement e : elements) {
                result.put(e.getKey(), e);
            }
        }
        return result;
    }

    /**
     * Новая карта: данные, поверх них - privData.
     */
    public static Map<String, Object> mergeData(Map<String, ?> data, Map<String, ?> privData) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (data != null) {
            result.putAll(data);
        }
        if (privData != null) {
            result.putAll(privData);
        }
        return result;
    }
}
