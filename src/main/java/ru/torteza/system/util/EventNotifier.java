package ru.torteza.system.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Класс для передачи событий приложения во внешнюю среду
 * Является синглтоном, инициализация происходит через метод {@link EventNotifier#init(EventNotifier, TimeMarker)}
 */
public abstract class EventNotifier {

    private static EventNotifier instance;
    private static TimeMarker timeMarker = new SystemTimeMarker();
    private static final Set<Integer> messages = new HashSet<Integer>();
    private static final Map<Integer, Long> timeouts = new HashMap<Integer, Long>();

    /**
     * Метод для инициализации синглтона {@link EventNotifier}
     * @param instance  экземпляр класса
     * @throws NullPointerException если параметр null
     */
    public static void init(EventNotifier instance, TimeMarker timeMarker) {
        if (instance == null)
            throw new NullPointerException("Instance is null");
        if (timeMarker == null)
            throw new NullPointerException("TimeMarker is null");
        
        EventNotifier.instance = instance;
        EventNotifier.timeMarker = timeMarker;
    }

    /**
     * Вывод сообщений об ошибке
     * @param ex исключение, содержит текст ошибки
     */
    protected abstract void onError(Throwable ex);

    /**
     * Вывод сообщений об ошибке
     * @param message содержит текст ошибки
     */
    protected abstract void onError(String message);

    /**
     * Вывод сообщений о проблеме
     * @param message содержит текст проблемы
     */
    protected abstract void onProblem(String message);

    /**
     * Запрос на перезагрузку
     * @param cause причина перезагрузки
     */
    protected abstract void onRequestRestart(String cause);

    /**
     * Вывод сообщений об ошибке
     * @param ex исключение, содержит текст ошибки
     */
    public static void notifyError(Throwable ex) {
        if (instance != null)
            instance.onError(ex);
    }

    /**
     * Вывод сообщений об ошибке
     * @param message содержит текст ошибки
     */
    public static void notifyError(String message) {
        if (instance != null)
            instance.onError(message);
    }

    /**
     * Вывод сообщений о проблеме
     * @param message содержит текст проблемы
     */
    public static void notifyProblem(String message) {
        if (instance != null)
            instance.onProblem(message);
    }

    /**
     * Запрос на перезагрузку
     * @param cause причина перезагрузки
     */
    public static void requestRestart(String cause) {
        if (instance != null)
            instance.onRequestRestart(cause);
    }

    /**
     * Отправка сообщения об ошибке если такого сообщения еще не было
     * @param message текст ошибки
     */
    public static void notifyErrorOnce(String message) {
        if (message == null) return;
        int mHash = message.hashCode();

        if (messages.contains(mHash))
            return;
        messages.add(mHash);

        notifyError(message);
    }

    /**
     * Отправка сообщения о проблеме если такое сообщение еще не было
     * @param message текст проблемы
     */
    public static void notifyProblemOnce(String message) {
        if (message == null) return;
        int mHash = message.hashCode();

        if (messages.contains(mHash))
            return;
        messages.add(mHash);

        notifyProblem(message);
    }

    /**
     * Отправка сообщения об ошибке, не чаще чем, заданное время
     * @param message текст ошибки
     * @param timeout интервал времени
     */
    public static void notifyError(String message, int timeout) {
        if (canNotify(message, timeout))
            notifyError(message);
    }

    /**
     * Отправка сообщения о проблеме, не чаще чем, заданное время.
     * @param message текст проблемы
     * @param timeout интервал времени
     */
    public static void notifyProblemOnce(String message, int timeout) {
        if (canNotify(message, timeout))
            notifyProblem(message);
    }

    private static boolean canNotify(String message, int timeout) {
        if (message == null) return false;
        if (timeout <= 0) throw new IllegalArgumentException("Timeout must be positive");

        long current = timeMarker.getMark();
        int mHash  = message.hashCode();
        Long mark = timeouts.get(mHash);
        if (mark != null && (current - mark) < timeout)
            return false;

        timeouts.put(mHash, current);
        return true;
    }
}
