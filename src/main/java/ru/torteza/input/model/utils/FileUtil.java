package ru.torteza.input.model.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Работа с файлами модели: закрытие потоков и подготовка файла к записи.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Закрывает все непустые ресурсы; ошибки закрытия не передаются дальше.
     */
    public static void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ex) {
                    // закрываем остальные
                }
            }
        }
    }

    /**
     * Файл по пути, с созданными родительскими папками.
     */
    public static File checkFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create dir " + parent);
        }
        return file;
    }
}
