package ru.torteza.module.input.template;

import java.util.Locale;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.ScenarioStore;
import ru.torteza.system.util.PathUtils;

/**
 * Сценарий служебных экранов (шаблоны платежей, ввод эл. почты): папка
 * $APP_HOME/resources/utility/&lt;name&gt;, в ней сценарий без услуги - 0[_&lt;язык&gt;].xml.
 */
public class UtilityHelper {

    /** Код сценария, не связанного с услугой. */
    private static final int UTILITY_CODE = 0;

    private final ScenarioStore store;

    public UtilityHelper(String name) {
        String path = PathUtils.getAppHome() + "/resources/utility/" + name;
        this.store = new ScenarioStore(path, path);
    }

    public Scenario getScenario(Locale locale) throws ParseException {
        return store.getScenario(UTILITY_CODE, locale);
    }
}
