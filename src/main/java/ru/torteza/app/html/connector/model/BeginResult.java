package ru.torteza.app.html.connector.model;

/**
 * Ответ на вызовы begin и reinit: код результата и id выбранного сервиса.
 */
public class BeginResult {

    private int result;
    private int idService;

    public BeginResult(int result, int idService) {
        this.result = result;
        this.idService = idService;
    }

    public int getResult() {
        return result;
    }

    public int getIdService() {
        return idService;
    }
}
