package ru.torteza.input.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Преобразования данных формы (ключ -> InputElement и прочие объекты).
 */
public final class StoreHelper {

    private StoreHelper() {
    }

    /**
     * Only the InputElement entries of the form, in its order.
     */
    public static Map<String, InputElement> clear(Map<String, Object> data) {
        Map<String, InputElement> result = new LinkedHashMap<String, InputElement>();
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (e.getValue() instanceof InputElement) {
                    result.put(e.getKey(), (InputElement) e.getValue());
                }
            }
        }
        return result;
    }

    /**
     * The form without its lists (nested data, cart), for one payment of several.
     */
    public static Map<String, Object> clearMulti(Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (!(e.getValue() instanceof List)) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * Key -> value of the InputElement entries (what the server gets).
     */
    public static Map<String, String> convertDep(Map<String, Object> data) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (InputElement ie : clear(data).values()) {
            result.put(ie.getKey(), ie.getValue());
        }
        return result;
    }

    /**
     * Elements by their key, in list order; a later element wins.
     */
    public static Map<String, InputElement> convert(List<InputElement> elements) {
        Map<String, InputElement> result = new LinkedHashMap<String, InputElement>();
        if (elements != null) {
            for (InputElement ie : elements) {
                result.put(ie.getKey(), ie);
            }
        }
        return result;
    }

    /**
     * The elements as form data (key -> InputElement), in list order; a later element wins.
     */
    public static Map<String, Object> convertObj(List<InputElement> elements) {
        return new LinkedHashMap<String, Object>(convert(elements));
    }

    /**
     * Puts the elements into the form under their keys.
     */
    public static void mergeData(Map<String, Object> data, List<InputElement> elements) {
        data.putAll(convert(elements));
    }

    /**
     * The form's InputElement under the key, or null.
     */
    public static InputElement getElement(String key, Map<String, Object> data) {
        Object obj = data.get(key);
        return obj instanceof InputElement ? (InputElement) obj : null;
    }

    public static InputElement getElement2(String key, Map<String, InputElement> elements) {
        return elements.get(key);
    }
}
