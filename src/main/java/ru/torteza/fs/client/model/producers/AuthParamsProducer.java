package ru.torteza.fs.client.model.producers;

import java.io.IOException;

/**
 * Учетные данные терминала на кассовом сервере: номер (заголовок X-Auth-Id) и ключ подписи
 * запросов. Спрашиваются перед каждым запросом.
 */
public interface AuthParamsProducer {

    int getId() throws IOException;

    String getApiKey() throws IOException;
}
