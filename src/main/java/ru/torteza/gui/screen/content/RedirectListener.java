package ru.torteza.gui.screen.content;

/**
 * Told where a pressed banner or button leads: a service or a menu label.
 */
public interface RedirectListener {

    public void onRedirect(int serviceId);

    public void toLabel(int label);
}
