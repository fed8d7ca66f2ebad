/*
 * Uploads one stream per send call with a fresh Commons Net FTPClient: connect, check the
 * greeting, log in, switch to passive binary mode, optionally change directory, store, log out.
 * Each refused step throws IOException with the server's reply text, and the connection is dropped
 * in finally whatever happened.
 */
package ru.torteza.system.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Отправка файла на FTP-сервер (пассивный режим, двоичная передача)
 */
public class FtpSender {

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    /**
     * port &lt;= 0 - порт FTP по умолчанию (21)
     */
    public FtpSender(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * Записывает поток в файл name в директории path сервера
     */
    public void send(InputStream in, String name, String path) throws IOException {
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(host, port > 0 ? port : FTP.DEFAULT_PORT);
            // connect returns once the socket is open even if the server greets with an error
            // code, so the reply is checked here.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new IOException("FTP-сервер отказал в соединении: " + ftp.getReplyString());
            }
            if (!ftp.login(user, password)) {
                throw new IOException("Ошибка авторизации на FTP-сервере: " + ftp.getReplyString());
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // A null or empty path stores the file in the login directory.
            if (path != null && !path.isEmpty() && !ftp.changeWorkingDirectory(path)) {
                throw new IOException("Нет директории " + path + " на FTP-сервере: " + ftp.getReplyString());
            }
            if (!ftp.storeFile(name, in)) {
                throw new IOException("Ошибка передачи файла " + name + ": " + ftp.getReplyString());
            }
            ftp.logout();
        } finally {
            // Disconnect errors are swallowed so they do not mask an exception from the steps
            // above.
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException ex) {
                }
            }
        }
    }
}
