/*
 * Builds one SelectorField from a selector-field element. Common attributes and flags are filled
 * first. The choices then come either from a data store named by data-key or from the element's
 * own item children, kept in document order. The result is always a one-element list.
 */
package ru.torteza.parser.uni.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.selector.DataStore;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.parser.FormFieldAnnotation;
import ru.torteza.parser.ParseException;

/**
 * Элемент "selector-field": пункты &lt;item title="..." value="..." image="..."/&gt;, либо
 * атрибут data-key - пункты из списка данных сервиса под этим ключом.
 */
@FormFieldAnnotation(name = "selector-field")
class SelectorFieldParser extends FormFieldParser {

    @Override
    public List<? extends IdentityField> parse(FormParserContext parserContext, Element root) throws ParseException {
        // Any NumberFormatException thrown inside this block, whichever helper raises it, is
        // rethrown wrapped in ParseException.
        try {
            SelectorField sf = new SelectorField();
            prefillField(sf, root);
            sf.setFlags(getFlags(root));
            String key = getAttribute(root, "data-key");
            // When data-key is present, item children are ignored entirely.
            if (key != null) {
                sf.setStore(new DataStore(key));
            } else {
                List<SelectorItem> items = new ArrayList<SelectorItem>();
                NodeList nl = root.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    // Only direct child elements named item count; text, comments and items nested
                    // deeper are skipped. With no such children the static store gets an empty
                    // list.
                    if (n instanceof Element && "item".equals(n.getNodeName())) {
                        Element e = (Element) n;
                        SelectorItem si = new SelectorItem(getAttribute(e, "title"), getAttribute(e, "value"));
                        si.setImage(getAttribute(e, "image"));
                        items.add(si);
                    }
                }
                sf.setStore(new StaticStore(items));
            }
            return Collections.singletonList(sf);
        } catch (NumberFormatException ex) {
            throw new ParseException(ex);
        }
    }
}
