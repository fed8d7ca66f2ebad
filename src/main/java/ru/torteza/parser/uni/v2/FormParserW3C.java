/*
 * Loads XML files into a DOM root and turns a screen's child elements into a FieldSequence by
 * handing each one to the field parser registered under its tag name. The parser table is filled
 * once by the static initializer from each parser's FormFieldAnnotation and is only read
 * afterwards. The shared params are swapped as a whole through a volatile field.
 */
package ru.torteza.parser.uni.v2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.parser.FormFieldAnnotation;
import ru.torteza.parser.ParseException;

/**
 * Разбор полей XML формы (W3C DOM); экраны и форму целиком разбирает ScreenParser.
 * <pre>
 * &lt;form&gt;
 *   &lt;screen id="..." type="letter" decor="..." title="..."&gt;
 *     &lt;text-field id="account" title="..." max-length="10"&gt;...&lt;/text-field&gt;
 *     &lt;selector-field id="..."&gt;&lt;item title="..." value="..."/&gt;&lt;/selector-field&gt;
 *   &lt;/screen&gt;
 * &lt;/form&gt;
 * </pre>
 * Поле разбирает парсер, чье имя (FormFieldAnnotation) совпадает с именем элемента; элементы
 * без парсера пропускаются.
 */
public final class FormParserW3C {

    private static final Map<String, FormFieldParser> parsers = new HashMap<String, FormFieldParser>();

    /**
     * volatile so a Properties object set from one thread is seen by parsing in another.
     */
    private static volatile Properties params = new Properties();

    static {
        register(new TextFieldParser());
        register(new SelectorFieldParser());
    }

    private FormParserW3C() {
    }

    private static void register(FormFieldParser parser) {
        // The parser class must carry FormFieldAnnotation; without it getAnnotation returns null
        // and this line throws during class initialisation.
        parsers.put(parser.getClass().getAnnotation(FormFieldAnnotation.class).name(), parser);
    }

    /**
     * Общие параметры парсеров полей (см. FormFieldParser).
     */
    public static Properties getParams() {
        return params;
    }

    public static void setParams(Properties params) {
        // null is replaced by an empty Properties, so getParams never returns null.
        FormParserW3C.params = params != null ? params : new Properties();
    }

    public static Element load(File file) throws ParseException {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(file);
            return doc.getDocumentElement();
        } catch (Exception ex) {
            throw new ParseException("Can't read " + file, ex);
        }
    }

    public static FieldSequence parseFields(FormParserContext ctx, Element screen) throws ParseException {
        List<IdentityField> fields = new ArrayList<IdentityField>();
        NodeList nl = screen.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                // Tags with no registered parser are skipped; one parser may return several
                // fields, all appended in order.
                FormFieldParser p = parsers.get(n.getNodeName());
                if (p != null) {
                    fields.addAll(p.parse(ctx, (Element) n));
                }
            }
        }
        return new FieldSequence(fields);
    }

    /**
     * Дочерние элементы с этим именем, по порядку.
     */
    public static List<Element> children(Element root, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // A null name matches every child element; only direct children are visited, not
            // deeper descendants.
            if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
