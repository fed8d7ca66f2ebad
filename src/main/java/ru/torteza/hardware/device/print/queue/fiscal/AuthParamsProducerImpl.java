/*
 * Supplies the numeric id and the API key for the cash server from the properties of the current
 * dealer in ReferenceManager. Lookup failures and a non-numeric id are turned into IOException, so
 * callers deal with one checked exception type.
 */
package ru.torteza.hardware.device.print.queue.fiscal;

import java.io.IOException;

import ru.torteza.fs.client.model.producers.AuthParamsProducer;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;

/**
 * Учетные данные на кассовом сервере из свойств дилера: fserver.auth-id и fserver.api-key.
 */
public class AuthParamsProducerImpl implements AuthParamsProducer {

    @Override
    public int getId() throws IOException {
        try {
            // Integer.parseInt accepts no surrounding spaces, so a value such as " 12" is reported
            // here as an invalid id.
            return Integer.parseInt(getProperty("fserver.auth-id"));
        } catch (NumberFormatException ex) {
            throw new IOException("Неверный fserver.auth-id", ex);
        }
    }

    @Override
    public String getApiKey() throws IOException {
        return getProperty("fserver.api-key");
    }

    /**
     * Package-private so PaylogicParamsProducerImpl can reuse it. A missing dealer and a missing
     * key give the same IOException, while an empty string is returned as is.
     */
    static String getProperty(String name) throws IOException {
        try {
            Dealer dealer = ReferenceManager.getInstance().getDealer();
            String value = dealer == null ? null : dealer.getProperties().get(name);
            if (value == null) {
                throw new IOException("Не задано свойство дилера " + name);
            }
            return value;
        } catch (ReferenceException ex) {
            throw new IOException(ex);
        }
    }
}
