/*
 * Static helpers for input-module forms. One parses XML screen files through ScreenParser. Another
 * parses every service form once at startup, logging failures. The rest build simple screens in
 * code: textField makes a digital or letter field validated by one regex, and screen wraps fields
 * in a ScreenDescription with the standard key map.
 */
package ru.torteza.module.input.universal;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.text.DigitalFilter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.Paths;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.v2.ScreenParser;

/**
 * Формы модулей ввода: разбор XML экранов и простые экраны ввода, собранные в коде.
 */
public class FormHelper {

    private static final Logger log = Logger.getLogger("pay");

    private FormHelper() {
    }

    public static Form parseCustom(File file, Locale locale) throws ParseException {
        // A thin wrapper: the locale is passed through unchanged, and parse errors reach the
        // caller.
        return ScreenParser.parse(file, locale);
    }

    /**
     * Предзагрузка при старте: формы услуг (&lt;сценарии&gt;/form) разбираются один раз, чтобы
     * первый ввод не ждал загрузки разборщика. Ошибки только пишутся в лог.
     */
    public static void tryPreloadForms() {
        // listFiles returns null when the directory is missing or cannot be read, and then nothing
        // is preloaded.
        File[] files = new File(Paths.getScenarioPath(), "form").listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Only .xml files are parsed, with the default locale, and the parsed forms are
            // discarded.
            if (f.getName().endsWith(".xml")) {
                try {
                    ScreenParser.parse(f, Locale.getDefault());
                } catch (Exception ex) {
                    // Only the message is logged, without a stack trace, and the loop moves on to
                    // the next file.
                    log.warn("Form not preloaded: " + f + ": " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Текстовое поле: цифровое (только цифры) или буквенное, значение проверяется regex.
     */
    public static TextField textField(String id, String title, boolean digital, int maxLength, String regex) {
        TextField tf = new TextField();
        tf.setId(id);
        tf.setTitle(title);
        tf.setMaxLength(maxLength);
        // A digital field gets the digit keyboard and a DigitalFilter. Otherwise the "any"
        // keyboard with ru, en and symb layouts, upper case, is used with a filter that lets
        // everything through.
        if (digital) {
            tf.setKeyboard(new Keyboard(KeyboardType.Digital));
            tf.setFilter(new DigitalFilter(false));
        } else {
            tf.setKeyboard(new Keyboard(KeyboardType.Any, Arrays.asList("ru", "en", "symb"),
                    KeyboardCase.Upper, true, null));
            tf.setFilter(new VoidFilter());
        }
        // Void formatter, data formatter and modificator keep the entered text unchanged for both
        // display and data.
        tf.setFormatter(new VoidFormatter());
        tf.setDataFormatter(new VoidFormatter());
        tf.setModificator(new VoidModificator());
        // The regex is the only validation rule, so it alone decides whether a value is accepted.
        tf.setValidator(new RegexValidator(Collections.singletonList(regex), null));
        return tf;
    }

    /**
     * Экран типа type (цифровой "digital", буквенный "letter" ...) с кнопками назад/выход/далее.
     */
    public static ScreenDescription screen(String type, String title, IdentityField... fields) {
        ScreenDescription sd = new ScreenDescription(type);
        sd.setTitle(title);
        // Fields appear in the order they are passed.
        sd.setSequence(new FieldSequence(Arrays.asList(fields)));
        sd.setButtons(InitModuleHelper.createKeyMap());
        return sd;
    }
}
