/*
 * Resolves the service code of a federal phone number in two steps. The MobileDefectorsManager
 * ported-numbers lookup wins, and only when it finds nothing is the number matched against the
 * capacity ranges. The one instance is created lazily in the synchronized getInstance, and its
 * constructor reads the capacity file a single time. A missing or unreadable file leaves the range
 * list empty, so lookups then depend on the ported-numbers base alone.
 */
package ru.torteza.module.input.mobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.input.model.screen.ExtraButton;
import ru.torteza.system.util.PathUtils;

/**
 * Оператор (код услуги) федерального номера: сначала по базе перебежчиков (перенесенные номера,
 * MobileDefectorsManager), затем по емкостям - $APP_HOME/resources/mobile/capacity.csv, строки
 * "начало:конец:код услуги" (десятизначные номера).
 */
public class FederalNumberValidator {

    public static final String CAPACITY_FILE_NAME = "capacity.csv";

    private static FederalNumberValidator instance;

    private final Logger log = Logger.getLogger("app");
    /**
     * Each entry is {start, end, service code}; getProvider treats both bounds as inclusive.
     */
    private final List<long[]> ranges = new ArrayList<long[]>();
    private Map<Integer, ExtraButton> extraButtons;

    private FederalNumberValidator() {
        File f = new File(PathUtils.getAppHome() + "/resources/mobile/" + CAPACITY_FILE_NAME);
        if (!f.isFile()) {
            log.info("Нет файла емкостей " + f);
            return;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
            String s;
            while ((s = br.readLine()) != null) {
                // Lines are trimmed and split on ':'. Lines without exactly three parts, such as
                // blank ones, are skipped silently, while three parts that are not all numbers are
                // logged and skipped.
                String[] split = s.trim().split(":");
                if (split.length == 3) {
                    try {
                        ranges.add(new long[] {Long.parseLong(split[0]), Long.parseLong(split[1]), Long.parseLong(split[2])});
                    } catch (NumberFormatException ex) {
                        log.error("Неверная строка емкостей: " + s);
                    }
                }
            }
            log.info("Загружено емкостей: " + ranges.size());
        } catch (Exception ex) {
            log.error(ex, ex);
        } finally {
            IOUtils.closeQuietly(br);
        }
    }

    public static synchronized FederalNumberValidator getInstance() {
        if (instance == null) {
            instance = new FederalNumberValidator();
        }
        return instance;
    }

    /**
     * Код услуги оператора номера или null, если номер не найден.
     */
    public Integer getProvider(String number) {
        if (number == null) {
            return null;
        }
        Integer id = MobileDefectorsManager.getInstance().findDefector(number);
        if (id != null) {
            return id;
        }
        long n;
        try {
            // A string that is not a valid long cannot match any range and gives null.
            n = Long.parseLong(number);
        } catch (NumberFormatException ex) {
            return null;
        }
        for (long[] r : ranges) {
            if (n >= r[0] && n <= r[1]) {
                // The code is stored as a long and narrowed to int here.
                return (int) r[2];
            }
        }
        return null;
    }

    /**
     * Дополнительные кнопки экрана ввода номера по коду услуги (не заданы - null).
     */
    public Map<Integer, ExtraButton> getExtraButtons() {
        return extraButtons;
    }
}
