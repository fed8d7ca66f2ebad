package ru.torteza.services.identify;

import java.io.File;
import java.lang.reflect.Constructor;

/**
 * Создает определитель по идентификатору из цепочки (chain): имя класса относительно пакета
 * ru.torteza.services.identify, например range.RangeIdentifier; конструктор принимает папку
 * страны.
 */
public class MobileIdentifierFactory {

    public static MobileIdentifier create(String id, File dir) throws Exception {
        Class<?> cls = Class.forName(MobileIdentifierFactory.class.getPackage().getName() + "." + id.trim());
        Constructor<?> c = cls.getDeclaredConstructor(File.class);
        c.setAccessible(true);
        return (MobileIdentifier) c.newInstance(dir);
    }
}
