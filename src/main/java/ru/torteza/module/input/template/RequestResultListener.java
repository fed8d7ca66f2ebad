package ru.torteza.module.input.template;

import ru.torteza.input.model.Data;

/**
 * Итог запроса к серверу (OnlineRequest): коды ошибок сервера и услуги (оба 0 - успех) с данными
 * ответа, либо исключение.
 */
public interface RequestResultListener {

    void onResult(int serverError, int serviceError, Data result);

    void onException(Exception ex);
}
