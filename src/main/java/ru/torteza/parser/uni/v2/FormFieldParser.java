package ru.torteza.parser.uni.v2;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.Validator;
import ru.torteza.parser.ParseException;

/**
 * Парсер одного вида элементов поля формы (имя элемента - в FormFieldAnnotation).
 * <p>
 * Общие атрибуты поля: id, title, title-id, help, row, width, flags (число), max-length.
 * Параметры парсера (FormParserW3C.getParams()) переопределяют для поля с данным id
 * "&lt;id&gt;.max-length" и "&lt;id&gt;.regex" (проверка значения).
 */
public abstract class FormFieldParser {

    public abstract List<? extends IdentityField> parse(FormParserContext parserContext, Element root)
            throws ParseException;

    /**
     * Заполняет общие атрибуты поля; id обязателен.
     */
    protected void prefillField(IdentityField field, Element root) throws ParseException {
        String id = getAttribute(root, "id");
        if (id == null || id.isEmpty()) {
            throw new ParseException("Field " + root.getNodeName() + " has no id");
        }
        field.setId(id);
        field.setTitle(getAttribute(root, "title"));
        field.setTitleId(getAttribute(root, "title-id"));
        field.setHelp(getAttribute(root, "help"));
        field.setRowId(getAttribute(root, "row"));
        String width = getAttribute(root, "width");
        if (width != null) {
            field.setWidth(Integer.parseInt(width.trim()));
        }
    }

    /**
     * Значение атрибута, или null, если атрибута нет.
     */
    protected String getAttribute(Element root, String name) {
        return root.hasAttribute(name) ? root.getAttribute(name) : null;
    }

    /**
     * Первый дочерний элемент с этим именем, или null.
     */
    protected Element getElement(Element root, String name) {
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    protected int getFlags(Element root) {
        String flags = getAttribute(root, "flags");
        return flags == null ? 0 : Integer.parseInt(flags.trim());
    }

    /**
     * Наибольшая длина значения: параметр "&lt;id&gt;.max-length", иначе атрибут max-length,
     * иначе 0 (без ограничения).
     */
    protected int getMaxLen(Element root, String id, Properties params) {
        String len = params != null ? params.getProperty(id + ".max-length") : null;
        if (len == null) {
            len = getAttribute(root, "max-length");
        }
        return len == null ? 0 : Integer.parseInt(len.trim());
    }

    /**
     * Проверка из параметра "&lt;name&gt;.regex", иначе данная; без проверки поле принимает
     * любое значение.
     */
    protected Validator checkValidator(Validator validator, String name, Properties params) {
        String regex = params != null ? params.getProperty(name + ".regex") : null;
        if (regex != null) {
            return new RegexValidator(Collections.singletonList(regex), null);
        }
        if (validator == null) {
            return new RegexValidator(Collections.singletonList(".*"), null);
        }
        return validator;
    }
}
