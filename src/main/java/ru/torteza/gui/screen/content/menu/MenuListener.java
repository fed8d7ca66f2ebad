package ru.torteza.gui.screen.content.menu;

import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;

/**
 * Callbacks a menu screen sends: item actions with values or codes, language choice, service
 * redirects, provider selection.
 */
public interface MenuListener {

    void onUserAction(MenuItem item, Map<String, Object> values);

    void onLangSelection(String localeValue);

    void onRedirect(int serviceId);

    void onProvider(ProviderType providerType);

    void onUserAction(String code);
}
