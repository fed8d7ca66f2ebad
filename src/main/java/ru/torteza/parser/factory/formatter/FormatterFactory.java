package ru.torteza.parser.factory.formatter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.RegexFormatter;

/**
 * Форматирование по маске из элемента "split"/"split-data": mask - маска по умолчанию ('*' -
 * символ значения), padding - заполнитель пустых позиций, by-step="true" - маска только до
 * введенного; дочерние &lt;mask regex="..." value="..."/&gt; - маски для значений, совпавших с
 * regex. Без элемента - null.
 */
public final class FormatterFactory {

    private FormatterFactory() {
    }

    public static Formatter createUni(Element split) {
        if (split == null) {
            return null;
        }
        RegexFormatter formatter = new RegexFormatter();
        if (split.hasAttribute("mask")) {
            formatter.setDefaultMask(split.getAttribute("mask"));
        }
        String padding = split.getAttribute("padding");
        if (!padding.isEmpty()) {
            formatter.setPadding(padding.charAt(0));
        }
        formatter.setByStep(Boolean.parseBoolean(split.getAttribute("by-step")));
        Map<String, String> masks = new LinkedHashMap<String, String>();
        NodeList nl = split.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && "mask".equals(n.getNodeName())) {
                Element e = (Element) n;
                masks.put(e.getAttribute("regex"), e.getAttribute("value"));
            }
        }
        formatter.setMasks(masks);
        return formatter;
    }
}
