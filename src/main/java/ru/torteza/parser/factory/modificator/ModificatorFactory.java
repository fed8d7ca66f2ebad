/*
 * Gathers regex-to-value pairs from direct replace children into an insertion-ordered map and
 * wraps it in a ReplaceModificator.
 */
package ru.torteza.parser.factory.modificator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.ReplaceModificator;

/**
 * Модификатор из элемента "replaces": дочерние &lt;replace regex="..." value="..."/&gt;,
 * применяются по порядку. Без элемента - null.
 */
public final class ModificatorFactory {

    private ModificatorFactory() {
    }

    public static Modificator createUni(Element replaces) {
        if (replaces == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        NodeList nl = replaces.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // Only direct child elements named replace count; text, comments and other tags are
            // skipped.
            if (n instanceof Element && "replace".equals(n.getNodeName())) {
                Element e = (Element) n;
                // Keyed by regex: a repeated regex keeps its first position but takes the last
                // value; a missing attribute becomes an empty string.
                map.put(e.getAttribute("regex"), e.getAttribute("value"));
            }
        }
        return new ReplaceModificator(map);
    }
}
