/*
 * Maps a phone number to a mobile operator code through per-country handlers kept in static state.
 * configure must run first to set the resource directory, because every other public entry point
 * fails with IllegalStateException until it does. update then scans three-digit subdirectories,
 * loads each into a CountryHandler keyed by the directory name, and replaces the handler map in
 * one assignment. getOperator checks a number against the selected handler's length, digit and
 * prefix rules, then asks its identifiers in chain order, optionally limiting the answer to the
 * operators set by setFilter.
 */
package ru.torteza.services.identify;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentifyService {

    /**
     * Negative codes mark failures; an identifier reports a match with a non-negative code.
     */
    public static final short UNKNOWN = -1;
    public static final short ERROR_RESOURCES = -2;
    private static final Logger log = LoggerFactory.getLogger("pay");
    public static final short MCC_RU = 250;
    public static final short MCC_KZ = 401;
    /**
     * Key 0 in the handler map is an alias for the default country, filled in by update.
     */
    public static final short MCC_DEFAULT = 0;
    private static Map<Short, CountryHandler> handlers;
    private static Set<Short> operators;
    private static File dir;

    private IdentifyService() {
    }

    public static void configure(File dir) throws IOException {
        if (dir == null) {
            throw new NullPointerException("Dir is null");
        }
        IdentifyService.dir = dir;
    }

    public static void update() {
        checkInit();
        log.info("Update mobile identity resources");
        short defMcc = getDefaultMcc();
        log.info("Default MCC: " + defMcc);
        // A fresh map is filled here and assigned to handlers only at the end, so handlers keeps
        // the previous map until loading finishes.
        Map<Short, CountryHandler> nh = new TreeMap<Short, CountryHandler>();
        if (dir.isDirectory()) {
            for (File f : dir.listFiles(new LocalFileFilter())) {
                try {
                    log.info("Process: " + f.getPath());
                    CountryHandler ch = loadCountry(f);
                    // The filter admits only three-digit names, so the parse fits a short; an
                    // exception from any country is logged and that country is left out.
                    nh.put(Short.parseShort(f.getName()), ch);
                } catch (Exception ex) {
                    log.info("Error on loading", ex);
                }
            }
        }
        if (!nh.isEmpty()) {
            // Example: with directories 250 and 401 and default 401, key 0 points at the 401
            // handler; with a default of 0, or one naming no loaded directory, the TreeMap's
            // smallest key, 250, is used instead.
            if (defMcc > 0 && nh.get(defMcc) != null) {
                log.info("Set default MCC to: " + defMcc);
                nh.put((short) 0, nh.get(defMcc));
            } else {
                short dm = nh.keySet().iterator().next();
                log.info("Set default MCC to: " + dm);
                nh.put((short) 0, nh.get(dm));
            }
        } else {
            log.error("Resources is not found");
        }
        // With no countries loaded the map stays empty, and every lookup then finds no handler and
        // returns UNKNOWN.
        handlers = nh;
        log.info("Done");
    }

    public static void setFilter(Set<Short> operators) {
        checkInit();
        log.info("New service filter: " + operators);
        // A null set turns filtering off; the set is stored as given.
        IdentifyService.operators = operators;
    }

    public static short getOperator(short mnc, String number) {
        checkInit();
        if (number == null) {
            throw new NullPointerException("Number is null");
        }
        // The mnc argument is used as the handler map key, so 0 selects the default country.
        CountryHandler ch = handlers.get(mnc);
        if (ch != null) {
            if (number.length() != ch.getLength()) {
                log.info("Wrong lenght");
                return UNKNOWN;
            }
            if (!number.matches("\\d+")) {
                log.info("Wrong content, must be only digits");
                return UNKNOWN;
            }
            if (number.charAt(0) != ch.getPrefix()) {
                log.info("Wrong prefix, must be " + ch.getPrefix());
                return UNKNOWN;
            }
            // Example: with length 10 and prefix '9', "9161234567" passes the checks and the
            // identifiers receive "161234567".
            number = number.substring(1);
            // The first identifier returning a non-negative code decides the result; when the
            // filter rejects that code, UNKNOWN is returned without asking later identifiers.
            for (MobileIdentifier mi : ch.getIdentifiers()) {
                short prov = mi.getOperator(number);
                if (prov >= 0) {
                    return operators != null && !operators.contains(prov) ? UNKNOWN : prov;
                }
            }
        } else {
            log.error("Country handler is not found");
        }
        return UNKNOWN;
    }

    public static short getOperator(String number) {
        return getOperator(MCC_DEFAULT, number);
    }

    private static CountryHandler loadCountry(File path) throws IOException {
        Properties prop = new Properties();
        InputStream in = null;
        try {
            prop.load(in = new FileInputStream(new File(path, "params.properties")));
        } finally {
            if (in != null) {
                in.close();
            }
        }
        // Missing keys fall back to a length of 10 and prefix '9'. Only the first character of
        // number.prefix counts, and an empty value makes charAt throw, which update logs before
        // skipping the country.
        int len = Integer.parseInt(prop.getProperty("number.length", "10").trim());
        log.info("   number length: " + len);
        char prefix = prop.getProperty("number.prefix", "9").charAt(0);
        log.info("   number prefix: " + prefix);
        List<MobileIdentifier> mis = new LinkedList<MobileIdentifier>();
        // chain lists identifier ids separated by commas, in the order getOperator will try them.
        // A missing chain makes split throw, so update drops the country; an identifier that fails
        // to create or load is logged and skipped.
        for (String id : prop.getProperty("chain").split(",")) {
            try {
                MobileIdentifier mi = MobileIdentifierFactory.create(id, path);
                log.info("      Try to load: " + id);
                mi.load();
                log.info("      Done");
                mis.add(mi);
            } catch (Exception ex) {
                log.error("Error on create mobile identifier", ex);
            }
        }
        return new CountryHandler(len, prefix, mis);
    }

    private static short getDefaultMcc() {
        Properties prop = new Properties();
        InputStream in = null;
        try {
            // Any failure here, such as a missing file or a non-numeric default, falls through to
            // MCC_DEFAULT, which update treats as having no preferred country.
            prop.load(in = new FileInputStream(new File(dir, "params.properties")));
            return Short.parseShort(prop.getProperty("default", "0").trim());
        } catch (Exception ex) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    log.warn("Close FileInputStream error", ex);
                }
            }
        }
        return MCC_DEFAULT;
    }

    /**
     * Only configure sets dir, so this rejects any call made before it.
     */
    private static void checkInit() {
        if (dir == null) {
            throw new IllegalStateException("Service is not inited");
        }
    }

    private static final class LocalFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            // Example: "250" is accepted, while "25", "2500" and plain files are not.
            return pathname.isDirectory() && pathname.getName().matches("\\d{3}");
        }
    }

}
