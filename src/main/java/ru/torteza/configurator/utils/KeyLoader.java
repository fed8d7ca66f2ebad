/*
 * Loads a TerminalKey from a properties file, picking XML or UTF-8 text parsing by file extension.
 * Any missing or blank value is rejected with a localized message that names the key.
 */
package ru.torteza.configurator.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import ru.torteza.configurator.TerminalKey;
import ru.torteza.configurator.resources.B;

/**
 * Читает ключ терминала из файла свойств: *.xml - в формате Properties XML, иначе (*.tkey) -
 * текстом UTF-8. Ключи: privateKey, publicKey, openServerKey, serverAddress, httpPort, httpsPort,
 * point.
 */
public class KeyLoader {

    public static TerminalKey loadKey(File file) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            // The extension check ignores case, so KEY.XML is read as XML; every other name, not
            // only .tkey, goes to the text parser.
            if (file.getName().toLowerCase().endsWith(".xml")) {
                p.loadFromXML(in);
            } else {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } finally {
            in.close();
        }
        // The port and point values are parsed after trimming; a non-numeric value throws
        // NumberFormatException, not the localized error.
        return new TerminalKey(get(p, "privateKey"), get(p, "publicKey"), get(p, "openServerKey"),
                get(p, "serverAddress"), Integer.parseInt(get(p, "httpPort")),
                Integer.parseInt(get(p, "httpsPort")), Integer.parseInt(get(p, "point")));
    }

    private static String get(Properties p, String key) throws Exception {
        String value = p.getProperty(key);
        // A value of only spaces counts as missing. Values come back trimmed, so " 8080 " gives
        // "8080".
        if (value == null || value.trim().isEmpty()) {
            throw new Exception(MessageFormat.format(B.get("KeyLoader.error.value"), key));
        }
        return value.trim();
    }
}
