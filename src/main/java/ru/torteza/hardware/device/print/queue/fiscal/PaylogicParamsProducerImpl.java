/*
 * Builds PaylogicParams from the point id in the reference data and three dealer properties read
 * through AuthParamsProducerImpl.getProperty. Reference errors and a non-numeric agent id are
 * wrapped in IOException.
 */
package ru.torteza.hardware.device.print.queue.fiscal;

import java.io.IOException;

import ru.torteza.fs.client.model.params.PaylogicParams;
import ru.torteza.fs.client.model.producers.PaylogicParamsProducer;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;

/**
 * Адрес кассового сервера и агент из свойств дилера (fserver.url, fserver.agent-id,
 * fserver.point-group), номер точки из справочников.
 */
public class PaylogicParamsProducerImpl implements PaylogicParamsProducer {

    @Override
    public PaylogicParams getPaylogicParams() throws IOException {
        try {
            Point point = ReferenceManager.getInstance().getPoint();
            if (point == null) {
                throw new IOException("Нет справочника точки");
            }
            // Arguments are evaluated left to right, so a missing fserver.url is reported before a
            // bad agent id. A missing property leaves as the IOException from getProperty and does
            // not pass through these catch blocks.
            return new PaylogicParams(AuthParamsProducerImpl.getProperty("fserver.url"),
                    Integer.parseInt(AuthParamsProducerImpl.getProperty("fserver.agent-id")),
                    point.getId(), AuthParamsProducerImpl.getProperty("fserver.point-group"));
        } catch (ReferenceException ex) {
            throw new IOException(ex);
        } catch (NumberFormatException ex) {
            throw new IOException("Неверный fserver.agent-id", ex);
        }
    }
}
