package ru.torteza.fs.client.model.producers;

import java.io.IOException;

import ru.torteza.fs.client.model.params.PaylogicParams;

/**
 * Адрес кассового сервера и реквизиты точки. Спрашиваются перед каждым запросом.
 */
public interface PaylogicParamsProducer {

    PaylogicParams getPaylogicParams() throws IOException;
}
