/*
 * Opens a named file inside a directory as a buffered UTF-8 reader.
 */
package ru.torteza.services.identify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class IdentifyUtil {

    /**
     * The caller owns the returned reader and must close it; a missing file throws
     * FileNotFoundException, which is an IOException.
     */
    public static BufferedReader getBufferedReader(File dir, String name) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, name)), StandardCharsets.UTF_8));
    }
}
