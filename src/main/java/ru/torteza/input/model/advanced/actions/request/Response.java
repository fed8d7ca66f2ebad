/*
 * Immutable result of a server request, generic in its payload type: a server error code, a
 * service error code and the data. Nothing ties the codes to the data, so a response can carry
 * data together with a nonzero code.
 */
package ru.torteza.input.model.advanced.actions.request;

/**
 * Ответ на advanced-запрос: ошибка сервера, ошибка сервиса (0 - нет ошибки) и данные.
 */
public class Response<T> {

    private final int serverError;
    private final int serviceError;
    private final T data;

    public Response(int serverError, int serviceError, T data) {
        this.serverError = serverError;
        this.serviceError = serviceError;
        this.data = data;
    }

    public int getServerError() {
        return serverError;
    }

    public int getServiceError() {
        return serviceError;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Response{serverError=" + serverError + ", serviceError=" + serviceError + ", data=" + data + '}';
    }
}
