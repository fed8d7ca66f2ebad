/*
 * Callbacks ending a verification: success with result, error, or direct payment.
 */
package ru.torteza.provider;

import ru.torteza.srv.api.verify.VerifyResult;

public interface ProviderHelperListener {

    void onVerifyComplete(VerifyResult result);

    void onVerifyError();

    void toPayment();

}
