package ru.torteza.gui2.screen;

import java.util.Locale;
import java.util.Map;

import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Обработчики событий экрана
 * @see Screen
 */
public interface ScreenListener {
    /**
     * Действие произведенное на данном экране приводит к переходу на следующий,
     * или к возврату на ранее посещенный экран.
     * В зависимости от полученного action происходит навигация по экрана.
     * @param action - тип действия
     * @param data - дополнительные данные
     * @param cancelTask - action для прекращения текущей работы экрана, если его
     * не поддерживает или оно не требуется, обязательно вызвать run.
     */
    public void onAction(String action, Map<String, Object> data, Runnable cancelTask);
    
    /**
     * Изменение локализации на данном экране
     * @param locale - новая локаль
     */
    public void onLocale(Locale locale);
    /**
     * Требуется для перехода по ссылке
     * @param service - сервис по коду
     */
    public void onRedirect(int service);
    
    /**
     * All modal popup runs through here
     * @param desc
     * @param initData 
     * @param listener 
     */
    public void showPopup(ScreenDescription desc, ScreenInit initData, ScreenListener listener);
}
