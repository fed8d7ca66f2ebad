/*
 * Path checks and small I/O helpers over java.io and Commons IO. checkFile and writeFile both go
 * through mkParentDirs, which hands the absolute parent to checkDir, so missing directories exist
 * before a file is used. File-system failures are rethrown as FileUtilException with the absolute
 * path, while close drops close errors so it can sit in finally blocks.
 */
package ru.torteza.system.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Проверяет путь к файлу: создает недостающие родительские директории
     * @return файл (сам файл не создается)
     * @throws FileUtilException если путь занят директорией или директории не созданы
     */
    public static File checkFile(String fileName) throws FileUtilException {
        File file = new File(fileName);
        if (file.isDirectory()) {
            throw new FileUtilException("Путь является директорией: " + file.getAbsolutePath());
        }
        // Fails with FileUtilException when some parent on the path already exists as a regular
        // file.
        mkParentDirs(file);
        return file;
    }

    /**
     * Проверяет директорию, создает ее при отсутствии
     */
    public static File checkDir(String dirName) throws FileUtilException {
        File dir = new File(dirName);
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new FileUtilException("Путь не является директорией: " + dir.getAbsolutePath());
            }
        } else if (!dir.mkdirs() && !dir.isDirectory()) {
            // Reached only when mkdirs returned false and the path is still not a directory; if
            // another process created it in between, the re-check counts that as success.
            throw new FileUtilException("Не удалось создать директорию: " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Создает родительские директории файла
     */
    public static void mkParentDirs(File file) throws FileUtilException {
        // Resolving to absolute first gives a bare name such as "a.log" the working directory as
        // parent instead of null; null remains only for a root path.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            checkDir(parent.getPath());
        }
    }

    /**
     * Читает текстовый файл целиком (UTF-8)
     */
    public static String readFile(File file) throws FileUtilException {
        try {
            // The whole file is read into memory; a missing or unreadable file surfaces as
            // IOException.
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException ex) {
            throw new FileUtilException("Ошибка при чтении файла: " + file.getAbsolutePath(), ex);
        }
    }

    /**
     * Записывает поток в файл. Ошибка чтения потока - IOException, ошибка записи файла -
     * FileUtilException. Поток не закрывается.
     */
    public static void writeFile(File file, InputStream in) throws IOException, FileUtilException {
        mkParentDirs(file);
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so its old content is replaced.
            out = new FileOutputStream(file);
        } catch (IOException ex) {
            throw new FileUtilException("Ошибка при создании файла: " + file.getAbsolutePath(), ex);
        }
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                try {
                    out.write(buf, 0, n);
                } catch (IOException ex) {
                    throw new FileUtilException("Ошибка при записи файла: " + file.getAbsolutePath(), ex);
                }
            }
        } finally {
            // Runs even when reading or writing threw; close ignores its own IOException, so it
            // never replaces the exception already in flight.
            close(out);
        }
    }

    /**
     * Закрывает потоки, игнорируя null и ошибки
     */
    public static void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            // Null elements are skipped, as when HashUtils passes a stream that failed to open;
            // each remaining one is closed even if an earlier close failed.
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ex) {
                    //ok
                }
            }
        }
    }
}
