package ru.torteza.fs.client.model;

/**
 * Ответ кассового сервера: код (0 - успех) и сообщение. Ответы с данными добавляют поле data.
 */
public class Response {

    private short code;

    private String message;

    public Response() {
    }

    public Response(short code, String message) {
        this.code = code;
        this.message = message;
    }

    public short getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Данные ответа; у простого ответа их нет.
     */
    public Object getData() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", message='" + message + "', data=" + getData() + '}';
    }
}
