package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;

/**
 * Post-processing of one file delivered by an update.
 */
public interface FileProcessor {
    void process(File f) throws IOException;
}
