package ru.torteza.gui.factory;

import org.apache.log4j.Logger;

import ru.torteza.gui.GuiOptions;

/**
 * Gives the skin's factory: the class named by GuiOptions.skinFactory (set when the skin is
 * loaded), else GuiOptions.defaultSkinFactory. It is made on first use and reads its options then.
 */
public class ComponentFactory {

    private static AbstractComponentFactory instance;

    public static synchronized AbstractComponentFactory getInstance() {
        if (instance == null) {
            String name = GuiOptions.skinFactory != null ? GuiOptions.skinFactory : GuiOptions.defaultSkinFactory;
            Logger.getLogger("gui").info("Skin factory: " + name);
            try {
                AbstractComponentFactory factory = (AbstractComponentFactory) Class.forName(name).getDeclaredConstructor().newInstance();
                factory.loadPreferences();
                instance = factory;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Can't create skin factory " + name, ex);
            }
        }
        return instance;
    }
}
