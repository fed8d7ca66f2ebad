/*
 * Reads a comma-separated settings resource from the system class path as UTF-8 and builds one
 * TableData per usable row, in file order. An IOException is logged and yields null instead of a
 * partial list.
 */
package ru.torteza.hardware.proto.payonline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class TableLoader
{
    public static List<TableData> getTableData()
    {
        Logger log = Logger.getLogger("print");

        log.info("Читаю файл настроек");
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("ru/torteza/hardware/device/print/kkm/yarus/yarus_01k.csv"), "utf8"));
            String line = null;
            List<TableData> result = new LinkedList<>();
            while ((line = br.readLine()) != null)
            {
                line = line.trim();

                if (line.startsWith("//"))
                {
                    continue;
                }

                // String.split drops trailing empty fields, so a row ending in empty columns
                // counts fewer than nine and is skipped; a blank line splits to one field.
                String[] values = line.split(",");

                if (values != null && values.length == 9)
                {
                    // Only fields 0, 1, 2, 7 and 8 are used, with quotes stripped from field 8; a
                    // non-numeric value throws NumberFormatException, which is not caught here.
                    TableData td = new TableData
                            (
                                    Integer.parseInt(values[0]),
                                    Integer.parseInt(values[1]),
                                    Integer.parseInt(values[2]),
                                    values[7],
                                    Integer.parseInt(values[8].replace("\"", ""))
                            );

                    log.info("Добавлена строка: " + td);

                    result.add(td);
                }
            }

            return result;
        } catch (IOException ex)
        {
            log.info("Сбой при чтении настроек",ex);
        }
        finally
        {
            if (br != null)
                try { br.close(); } catch (IOException ex) {};
        }
        return null;
    }
}
