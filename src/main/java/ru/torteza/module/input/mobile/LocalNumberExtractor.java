/*
 * Reads the city capacity file for a city code and offers two views of it. One is the capacity
 * elements used to turn local numbers into federal ones; the other is the local number mask taken
 * from the mask= line. Every call reads the file again through read, since nothing is cached.
 * convertNumber applies the first element whose validateRegex matches the whole number.
 */
package ru.torteza.module.input.mobile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.system.util.PathUtils;

/**
 * Городские емкости точки: $APP_HOME/resources/mobile/city/&lt;код города&gt;.csv. Первая строка
 * "mask=&lt;маска местного номера&gt;", далее строки "validateRegex;replaceRegex;replacement[;код услуги]".
 */
public class LocalNumberExtractor {

    private static final Logger log = Logger.getLogger("pay");

    private LocalNumberExtractor() {
    }

    /**
     * A null or empty city code, a missing file or a read error each give null, and the public
     * methods pass that on as their null result.
     */
    private static List<String> read(String cityCode) {
        if (cityCode == null || cityCode.isEmpty()) {
            return null;
        }
        File f = new File(PathUtils.getAppHome() + "/resources/mobile/city/" + cityCode + ".csv");
        if (!f.isFile()) {
            return null;
        }
        try {
            return FileUtils.readLines(f, "utf-8");
        } catch (Exception ex) {
            log.error(ex, ex);
            return null;
        }
    }

    /**
     * @return емкости города или null, если их нет
     */
    public static LocalCapacityElement[] getElements(String cityCode) {
        List<String> lines = read(cityCode);
        if (lines == null) {
            return null;
        }
        List<LocalCapacityElement> res = new LinkedList<LocalCapacityElement>();
        for (String s : lines) {
            String[] split = s.trim().split(";");
            // The mask line and lines with fewer than three fields are skipped.
            if (s.startsWith("mask=") || split.length < 3) {
                continue;
            }
            Integer provider = null;
            // A blank fourth field leaves provider null. A non-numeric one is logged and also
            // leaves null, but the element is still added.
            if (split.length > 3 && !split[3].trim().isEmpty()) {
                try {
                    provider = Integer.valueOf(split[3].trim());
                } catch (NumberFormatException ex) {
                    log.error("Неверный код услуги в строке емкостей: " + s);
                }
            }
            res.add(new LocalCapacityElement(split[0], split[1], split[2], provider));
        }
        // An existing file with no capacity lines gives an empty array, not null.
        return res.toArray(new LocalCapacityElement[res.size()]);
    }

    public static String getLocalMask(String cityCode) {
        List<String> lines = read(cityCode);
        if (lines != null) {
            for (String s : lines) {
                if (s.startsWith("mask=")) {
                    // Returns the value after the first mask= line, trimmed; with no such line,
                    // null follows.
                    return s.substring("mask=".length()).trim();
                }
            }
        }
        return null;
    }

    /**
     * Местный номер переводится в федеральный по первой подходящей емкости, иначе возвращается
     * как есть.
     */
    public static String convertNumber(String number, LocalCapacityElement[] lces) {
        if (number == null || lces == null) {
            return number;
        }
        for (LocalCapacityElement lce : lces) {
            // matches requires the whole number to fit validateRegex, and replaceAll then rewrites
            // every match of replaceRegex. Example: with the line ^\d{7}$;^(\d{7})$;8495$1, the
            // number 1234567 becomes 84951234567.
            if (number.matches(lce.getValidateRegex())) {
                return number.replaceAll(lce.getReplaceRegex(), lce.getReplacement());
            }
        }
        return number;
    }
}
