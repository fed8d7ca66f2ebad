/*
 * Immutable description of a custom print job: a data map, a locale and a template string, all
 * required. The constructor throws NullPointerException naming the missing argument. The map is
 * stored as given, so later changes made by the caller show through getData.
 */
package ru.torteza.hdw.dev.printer.spooler;

import java.util.Locale;
import java.util.Map;

public class CustomJob {
    
    private final Map<String, Object> data;
    private final Locale locale;
    private final String template;    

    public CustomJob(Map<String, Object> data, Locale locale, String template) {
        if (data == null) {
            throw new NullPointerException("data");
        }
        if (locale == null) {
            throw new NullPointerException("locale");
        }
        if (template == null) {
            throw new NullPointerException("template");
        }
        this.data = data;
        this.locale = locale;
        this.template = template;
    }   

    public Map<String, Object> getData() {
        return data;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getTemplate() {
        return template;
    }           

    @Override
    public String toString() {
        // The output includes the whole data map and template, so it can be long.
        return "CustomJob{" + "data=" + data + ", locale=" + locale + ", template=" + template + '}';
    }
    
    
    
}
