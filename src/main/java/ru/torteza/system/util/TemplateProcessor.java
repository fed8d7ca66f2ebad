package ru.torteza.system.util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.event.EventCartridge;

import ru.torteza.app.ProblemNotifier;

/**
 * Класс для обработки шаблонов
 */
public class TemplateProcessor {

    /**
     * Загрузка и обработка шаблона, ошибки игнорируются
     * @param templatePath путь к файлу шаблона с использованием {0} для указания локали
     * @return обработанный текст шаблона
     */
    public static String processTextQuietly(String templatePath) {
        return processTextQuietly(templatePath, Locale.getDefault(), new HashMap<String, Object>());
    }

    /**
     * Загрузка и обработка шаблона, ошибки игнорируются
     * @param templatePath путь к файлу шаблона с использованием {0} для указания локали
     * @param locale требуемая локаль
     * @param data параметры, передаваемые в шаблон
     * @return обработанный текст шаблона
     */
    public static String processTextQuietly(String templatePath, Locale locale, Map<String, Object> data) {
        if (templatePath == null)
            throw new NullPointerException("Template path is not found");

        if (locale == null)
            throw new NullPointerException("Locale path is not found");

        String path = MessageFormat.format(templatePath, "_" + locale.getLanguage() + "_" + locale.getCountry());
        if (!new File(path).canRead()) {
            path = MessageFormat.format(templatePath, "_" + locale.getLanguage());
            if (!new File(path).canRead()) {
                path = MessageFormat.format(templatePath, "");
            }
        }

        try {
            String templateText = FileUtils.readFileToString(new File(path), "UTF-8");
            return  processText(templateText, data, path);
        } catch (IOException ex) {
            ProblemNotifier.notifyProblem("Error on locate template: " + path + ", error=" + ex.getMessage());
            return "";
        }
    }

    public static String processText(String text, Map<String, Object> data, String path) {
        VelocityContext context = new VelocityContext();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            context.put(e.getKey(), e.getValue());
        }

        EventCartridge ec = new EventCartridge();
        ec.attachToContext(context);
        try {
            StringWriter sw = new StringWriter();
            Velocity.evaluate(context, sw, "", text);
            return sw.toString().trim();
        } catch (Exception ex) {
            ProblemNotifier.notifyProblem("Error on parce template: " + path + ", error=" + ex.getMessage());
            return text;
        }
    }
}
