package ru.torteza.hardware.search;

import org.apache.log4j.Logger;

/**
 * Подключает модули поиска из внешних библиотек: класс
 * ru.torteza.hardware.&lt;group&gt;.&lt;name&gt;.search.Search с конструктором без параметров,
 * рядом с драйвером ru.torteza.hardware.&lt;group&gt;.&lt;name&gt;.driver.Driver.
 */
public class SearchableFactory {

    /**
     * @return модуль поиска или null, если внешней библиотеки нет
     */
    public static Searchable create(String group, String name) {
        String cls = "ru.torteza.hardware." + group + "." + name + ".search.Search";
        try {
            return (Searchable) Class.forName(cls).getConstructor().newInstance();
        } catch (Exception | LinkageError ex) {
            Logger.getLogger("hardware").debug("Нет модуля поиска " + cls + ": " + ex);
            return null;
        }
    }
}
