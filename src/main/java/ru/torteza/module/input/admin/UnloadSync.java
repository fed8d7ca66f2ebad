package ru.torteza.module.input.admin;

import ru.torteza.operation.Operation;

/**
 * Запрос выгрузки неотправленных платежей из очереди (сервисное меню -> QueueAgent) и его
 * результат: число выгруженных платежей, null (нечего выгружать) или исключение.
 */
public class UnloadSync {

    /**
     * Принимает платежи очереди, возвращает те, что выгружены (их QueueAgent удаляет из очереди)
     */
    public interface Unloader {
        Operation[] onUnload(Operation[] operations);
    }

    private static final UnloadSync instance = new UnloadSync();

    private Unloader unloader;
    private Object result;

    public static UnloadSync getInstance() {
        return instance;
    }

    public synchronized Unloader getUnloader() {
        return unloader;
    }

    public synchronized void setUnloader(Unloader unloader) {
        this.unloader = unloader;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized void setResult(Object result) {
        this.result = result;
    }
}
