package ru.torteza.parser.factory.filter;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.DigitalFilter;
import ru.torteza.input.model.field.text.Filter;
import ru.torteza.input.model.field.text.VoidFilter;

/**
 * Фильтр символов из элемента "filter": type="digital" (с dot="true" - и десятичный
 * разделитель); без элемента или с другим типом - любые символы.
 */
public final class FilterFactory {

    private FilterFactory() {
    }

    public static Filter createUni(Element filter) {
        if (filter != null && "digital".equalsIgnoreCase(filter.getAttribute("type"))) {
            return new DigitalFilter(Boolean.parseBoolean(filter.getAttribute("dot")));
        }
        return new VoidFilter();
    }
}
