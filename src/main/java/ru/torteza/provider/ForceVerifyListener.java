package ru.torteza.provider;

import ru.torteza.srv.api.verify.VerifyResult;

/**
 * Итог принудительной проверки реквизитов на сервере: ответ сервера или исключение.
 */
public interface ForceVerifyListener {

    void onResult(VerifyResult result);

    void onException(Exception ex);
}
