/*
 * Collects HotSpot crash logs (files named hs_err_pid plus 1 to 5 digits and .log) from the
 * application home, the user home and the working directory. getDumps merges the per-directory
 * lists from getFiles and sorts them with Sorter by modification time, oldest first.
 */
package ru.torteza.system.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.torteza.app.configuration.SystemProp;

public class AppUtils {

    /**
     * Получить список файлов crash-отчётов
     */
    public static List<File> getDumps(){
        // A set drops a directory given twice when two locations resolve to the same path, so no
        // dump is listed twice.
        Set<File> paths = new HashSet<>();
        paths.add(new File(PathUtils.getAppHome()));
        paths.add(new File(SystemProp.getUserHome()));
        paths.add(new File(SystemProp.getUserDir()));

        List<File> res = new LinkedList<>();
        for(File path: paths){
            res.addAll(getFiles(path));
        }

        Collections.sort(res, new Sorter());
        return res;
    }

    private static List<File> getFiles(File path){
        System.out.println(path);
        File[] files = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The regex runs on the whole absolute path, so only the trailing file name
                // decides; hs_err_pid12345.log matches, hs_err_pid123456.log does not.
                return pathname.isFile() && pathname.getAbsolutePath().matches(".*hs_err_pid\\d{1,5}\\.log");
            }
        });

        // каталог отсутствует или недоступен для чтения
        if (files == null)
            return Collections.emptyList();

        return Arrays.asList(files);
    }

    private static class Sorter implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            // Comparing as Long instead of subtracting keeps the sign correct for any pair of
            // timestamps; files stamped 1000 and 500 sort as 500, 1000.
            return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
        }
    }
}
