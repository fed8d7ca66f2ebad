package ru.torteza.ppp;

/**
 * Даёт всем один и тот же менеджер соединений: по нему синхронизируются те, кто разрывает связь
 */
public class ManagerFactory {
    private static final ManagerFactory instance = new ManagerFactory();

    private final ConnectionManager manager = new ConnectionManager();

    private ManagerFactory() {
    }

    public static ManagerFactory getInstance() {
        return instance;
    }

    public ConnectionManager getManager() {
        return manager;
    }
}
