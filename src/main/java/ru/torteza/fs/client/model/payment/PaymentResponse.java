/*
 * Result of a fiscalization call. The FiscalData constructor is the success case; the code and
 * message constructor is the failure case and leaves data null.
 */
package ru.torteza.fs.client.model.payment;

import ru.torteza.fs.client.model.Response;

/**
 * Ответ на фискализацию платежа: при успехе - фискальные данные документа.
 */
public class PaymentResponse extends Response {

    private FiscalData data;

    public PaymentResponse(FiscalData data) {
        this.data = data;
    }

    public PaymentResponse(short code, String message) {
        super(code, message);
    }

    @Override
    public FiscalData getData() {
        return data;
    }
}
