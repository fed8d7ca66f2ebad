/*
 * Downloads a named image or file from the server into a given local directory.
 */
package ru.torteza.srv.connector;

import java.io.File;

public interface DownloadInterface {
    void downloadImage(String image, File outputDirectory) throws ConnectorException;
    void downloadFile(String file, File outputDirectory) throws ConnectorException;
}
