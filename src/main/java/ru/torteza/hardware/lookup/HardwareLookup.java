/*
 * Reads the properties file of a category and returns its entries as DeviceDescription objects
 * sorted by name. A missing or unreadable file yields an empty list, and read errors are logged to
 * the "scanner" logger.
 */
package ru.torteza.hardware.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import ru.torteza.system.util.PathUtils;

/**
 * Устройства категории описаны в &lt;app.home&gt;/resources/hardware/&lt;категория&gt;.properties
 * (UTF-8): ключ - имя устройства, значение - описание. Нет файла - нет устройств.
 */
public class HardwareLookup {

    private static final Logger log = Logger.getLogger("scanner");

    public static List<DeviceDescription> lookup(String category) {
        List<DeviceDescription> res = new ArrayList<DeviceDescription>();
        // category goes into the path unchanged, so a null category looks for "null.properties".
        File file = new File(PathUtils.getAppHome() + File.separator + "resources" + File.separator
                + "hardware" + File.separator + category + ".properties");
        if (!file.isFile()) {
            return res;
        }
        Properties prop = new Properties();
        // The UTF-8 Reader lets non-Latin descriptions load correctly, since Properties.load from
        // an InputStream assumes ISO-8859-1.
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            prop.load(r);
        } catch (Exception ex) {
            log.error("Не прочитан " + file, ex);
            // A file that fails partway still gives an empty list, not the keys read so far.
            return res;
        }
        // TreeSet orders names in natural String order, so uppercase names come before lowercase
        // ones, for example "B" before "a".
        for (String name : new TreeSet<String>(prop.stringPropertyNames())) {
            res.add(new DeviceDescription(name, prop.getProperty(name)));
        }
        return res;
    }
}
