/*
 * Reads a comma-separated settings table as UTF-8 from a classpath resource and turns each usable
 * row into a TableData, in file order. Returns null if reading fails.
 */
package ru.torteza.hardware.proto.shtihm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class TableLoader {

    public static List<TableData> getTableData() {
        Logger log = Logger.getLogger("print");
        log.info("Читаю файл настроек");
        BufferedReader br = null;
        
        try {
            // Uses the system class loader. If the resource is absent, the stream is null and the
            // InputStreamReader constructor throws NullPointerException, which propagates to the
            // caller.
            br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("ru/torteza/hardware/device/print/kkm/yarus/yarus_01k.csv"), "utf8"));
            String line = null;
            List<TableData> result = new LinkedList<TableData>();
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines starting with // after trimming are skipped; a blank line splits into one
                // empty token and fails the length check.
                if (line.startsWith("//")) {
                    continue;
                } else {
                    String tok[] = line.split(",");
                    // Keeps only rows with exactly nine fields, since split drops trailing empty
                    // fields. It uses fields 0, 1, 2, 7 and 8 and strips quotes from field 8 only;
                    // a non-numeric parsed field throws NumberFormatException.
                    if (tok != null && tok.length == 9) {
                        TableData td = new TableData(
                                Integer.parseInt(tok[0]),
                                Integer.parseInt(tok[1]),
                                Integer.parseInt(tok[2]),
                                tok[7],
                                Integer.parseInt(tok[8].replace("\"", ""))
                                );
                        log.info("Добавлена строка: " + td);
                        result.add(td);
                    }
                }
                
            }
            return result;
        } catch (IOException ex) {
            log.info("Сбой при чтении настроек", ex);
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
