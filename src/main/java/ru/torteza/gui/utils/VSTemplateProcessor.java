/*
 * Renders Velocity templates found under one base directory to strings. The context is empty, so
 * templates see no variables, only directives such as #parse. The engine is built lazily on first
 * use and then reused.
 */
package ru.torteza.gui.utils;

import java.io.File;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Обработка шаблонов Velocity из файлов относительно базовой директории (там же ищутся
 * #parse и #include).
 */
public class VSTemplateProcessor {

    private static final Logger log = Logger.getLogger("gui");

    private final String basePath;
    /**
     * Created by getEngine under the lock. It stays null if init throws, so the next call tries
     * again.
     */
    private VelocityEngine engine;

    public VSTemplateProcessor(String basePath) {
        this.basePath = basePath;
    }

    private synchronized VelocityEngine getEngine() throws Exception {
        if (engine == null) {
            Properties p = new Properties();
            p.setProperty("resource.loader", "file");
            p.setProperty("file.resource.loader.path", basePath);
            p.setProperty("input.encoding", "UTF-8");
            p.setProperty("output.encoding", "UTF-8");
            // Velocity's own log is discarded; failures show up through the log in process
            // instead.
            p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            VelocityEngine ve = new VelocityEngine();
            ve.init(p);
            engine = ve;
        }
        return engine;
    }

    /**
     * Текст шаблона name (путь относительно базовой директории); null, если файла нет или
     * шаблон не обработан.
     */
    public String process(String name) {
        // Checked first, so a missing file gives an info line and null rather than a Velocity
        // exception. The file is resolved against basePath the same way the loader resolves it.
        if (!new File(basePath, name).isFile()) {
            log.info("Шаблон не найден: " + name);
            return null;
        }
        try {
            Template t = getEngine().getTemplate(name, "UTF-8");
            StringWriter sw = new StringWriter();
            t.merge(new VelocityContext(), sw);
            return sw.toString();
        } catch (Exception ex) {
            log.error("Ошибка обработки шаблона " + name, ex);
            return null;
        }
    }
}
