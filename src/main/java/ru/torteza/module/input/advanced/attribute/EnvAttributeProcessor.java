/*
 * Resolves one named environment value for a scenario and wraps it as an InputElement whose key
 * and title are both the name. A fixed set of names maps to the current point, dealer, given
 * service or locale; any other name is looked up first in the service properties, then in the
 * point attributes.
 */
package ru.torteza.module.input.advanced.attribute;

import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.InputElement;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;

/**
 * Значения окружения терминала для сценария: точка, дилер, услуга, язык; иначе свойство услуги
 * или атрибут точки с тем же именем.
 */
public class EnvAttributeProcessor {

    private static final Logger log = Logger.getLogger("adv");

    private EnvAttributeProcessor() {
    }

    /**
     * @return элемент с ключом name или null, если значения нет
     */
    public static InputElement getValue(String name, Locale locale, Service service) {
        // A null name returns at once, before the reference manager is touched.
        if (name == null) {
            return null;
        }
        String value = null;
        try {
            Point point = ReferenceManager.getInstance().getPoint();
            Dealer dealer = ReferenceManager.getInstance().getDealer();
            if ("point-id".equals(name)) {
                value = point == null ? null : String.valueOf(point.getId());
            } else if ("dealer-id".equals(name)) {
                value = dealer == null ? null : String.valueOf(dealer.getId());
            } else if ("dealer-name".equals(name)) {
                value = dealer == null ? null : dealer.getName();
            } else if ("service-id".equals(name)) {
                value = service == null ? null : String.valueOf(service.getId());
            } else if ("service-code".equals(name)) {
                value = service == null ? null : String.valueOf(service.getCode());
            } else if ("service-name".equals(name)) {
                value = service == null ? null : service.getName();
            } else if ("locale".equals(name)) {
                value = locale == null ? null : locale.getLanguage();
            } else {
                // A service property wins over a point attribute with the same name; the point is
                // consulted only when the service gives null. Example: a name present only in the
                // point attributes yields that attribute's value.
                if (service != null && service.getProperties() != null) {
                    value = service.getProperties().get(name);
                }
                if (value == null && point != null && point.getAttributes() != null) {
                    Map<String, String> attrs = point.getAttributes();
                    value = attrs.get(name);
                }
            }
        } catch (Exception ex) {
            // Errors are logged, not thrown; value keeps what it held, so a failure before any
            // assignment gives a null result.
            log.error(ex, ex);
        }
        // Example: "locale" with a Russian locale yields InputElement("locale", "locale", "ru").
        return value == null ? null : new InputElement(name, name, value);
    }
}
