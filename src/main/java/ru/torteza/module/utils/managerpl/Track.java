/*
 * Immutable playlist entry with a catalogue id, a file path and a repeat count; equals compares
 * all three fields, and the hash uses only id and path, so equal tracks always hash alike.
 */
package ru.torteza.module.utils.managerpl;

import java.io.Serializable;

/**
 * Трек плейлиста: ролик (id из справочника), путь к файлу и сколько раз подряд его показать.
 * Передается плееру сериализацией.
 */
public class Track implements Serializable {

    static final long serialVersionUID = 1L;

    private final int id;
    private final String filePath;
    private final int numRepeats;

    public Track(int id, String filePath, int numRepeats) {
        this.id = id;
        this.filePath = filePath;
        this.numRepeats = numRepeats;
    }

    public int getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getNumRepeats() {
        return numRepeats;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof Track)) {
            return false;
        }
        Track t = (Track) obj;
        return id == t.id && numRepeats == t.numRepeats
                && (filePath == null ? t.filePath == null : filePath.equals(t.filePath));
    }

    @Override
    public int hashCode() {
        // Leaving numRepeats out keeps equal objects on equal hashes; for id 3 and a null path the
        // result is 93.
        return 31 * id + (filePath == null ? 0 : filePath.hashCode());
    }

    @Override
    public String toString() {
        return "Track{id=" + id + ", file=" + filePath + ", repeats=" + numRepeats + '}';
    }
}
