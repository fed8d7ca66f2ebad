package ru.torteza.app.html;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;

/**
 * Различные преобразователи элементов.
 */
public class HtmlU {

    private HtmlU() {
    }

    /**
     * Конвертировать Map элементов экрана из String в Map&lt;String, InputElement&gt;, а в качестве dbName и domainName использовать ключ строки.
     *
     * @param src исходный список определений вводимых в форме значений
     * @return исходный список, конвертированный из String в InputElement
     */
    public static Map<String, InputElement> convert(Map<String, String> src) {
        // A null map gives null, not an empty map.
        if (src == null) {
            return null;
        }
        // LinkedHashMap keeps the order of src. Each key serves as both of the first two
        // InputElement arguments.
        Map<String, InputElement> res = new LinkedHashMap<String, InputElement>();
        for (Map.Entry<String, String> e : src.entrySet()) {
            res.put(e.getKey(), new InputElement(e.getKey(), e.getKey(), e.getValue()));
        }
        return res;
    }
}
