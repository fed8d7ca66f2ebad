/*
 * Gives every ScreenListener callback an empty body, so subclasses override only the events they
 * need. The default onAction does nothing with its cancelTask either.
 */
package ru.torteza.gui2.screen;

import java.util.Locale;
import java.util.Map;

import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Обработчики, по умолчанию ничего не делают, переопределить нужные.
 * @see Screen
 */
public abstract class ScreenAdapter implements ScreenListener{
    
    @Override
    public void onAction(String action, Map<String, Object> data, Runnable cancelTask) {
    }
    
    @Override
    public void onLocale(Locale locale) {
    }

	@Override
	public void onRedirect(int service) {
	}
    @Override
    public void showPopup(ScreenDescription descryption, ScreenInit initData, ScreenListener listener) {
    }
}
