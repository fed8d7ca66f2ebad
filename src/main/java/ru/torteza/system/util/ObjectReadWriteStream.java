/*
 * Holds one serialized object in a RandomAccessFile kept open in read-write mode. writeObject
 * serializes into memory and overwrites the file from offset 0, and readObject loads the whole
 * file and deserializes it. All three methods synchronize on the instance, so within one instance
 * a read never sees a half-done write.
 */
package ru.torteza.system.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * Файл, открытый на все время работы, в котором хранится один сериализованный объект.
 * Каждая запись заменяет содержимое файла и сбрасывается на диск.
 */
public class ObjectReadWriteStream {

    private final RandomAccessFile file;

    public ObjectReadWriteStream(String fileName) throws IOException {
        try {
            // RandomAccessFile creates the file but not its directories, hence this step.
            FileUtil.mkParentDirs(new java.io.File(fileName));
        } catch (FileUtilException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        file = new RandomAccessFile(fileName, "rw");
    }

    /**
     * @return сохраненный объект или null, если файл пуст
     */
    public synchronized Object readObject() throws IOException, ClassNotFoundException {
        if (file.length() == 0) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        // The file pointer stays where the last write ended, so reading starts over at 0.
        file.seek(0);
        file.readFully(data);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    public synchronized void writeObject(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.close();
        byte[] data = bos.toByteArray();
        file.seek(0);
        file.write(data);
        // Cuts the tail left when the new object is shorter than the old one.
        file.setLength(data.length);
        file.getFD().sync();
    }

    public synchronized void close() throws IOException {
        file.close();
    }
}
