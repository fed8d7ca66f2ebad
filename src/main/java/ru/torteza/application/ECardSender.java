/*
 * Uploads encrypted Ecard data files over FTP and then archives the ones sent. run reads the data
 * folder from the configured path plus "PathToUploadData". It finds the Ecard provider by
 * searching the menu for the configured service id, and reads the provider's "ftp.address"
 * property as a URL carrying host, port, user and password. Each ".enc" file gets up to four
 * upload attempts. The files sent are zipped, with a label entry, into a timestamped archive in
 * the same folder, and are deleted only if the whole archive was written without error. Setup
 * problems log and return; other exceptions end in the outer catch.
 */
package ru.torteza.application;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.system.util.FtpSender;

public class ECardSender implements Runnable {

    private Logger log = Logger.getLogger("app");

    public ECardSender() {

        log.setAdditivity(false);
    }

    public void run() {

        log.info("Требуется отсылка данных Ecard");
        if (Configuration.getInstance().getMppkPath() == null) {
            log.error("В конфигурационном файле не указан путь к папке с данными Ecard");
            return;
        }
        String uploadPath = Configuration.getInstance().getMppkPath() + File.separator + "PathToUploadData";

        File uploadFolder = new File(uploadPath);
        if (!uploadFolder.exists()) {
            log.error("Не найдена папка с данными для отсылки, искомый путь: " + uploadPath);
            return;
        }
        log.info("Путь к папке с данными: " + uploadPath);

        //найти провайдер или сервис Ecard
        Integer idService = AppDefaults.getInstance().getIntegerValue("Module.ecard.service.id");
        // The visitor walks the whole menu looking for an item with this service id. If none is
        // found, run stops before any FTP work.
        MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(idService);
        MenuUtils.processMenu(visitor);
        Dealer provider = null;
        if (visitor.getMenuItem() != null) {
            provider = visitor.getMenuItem().getService().getProvider();
        } else {
            log.info("Сервис ecard не найден");
            return;
        }
        String address = null;
        // Without provider properties nothing is sent. If the properties exist but lack
        // "ftp.address", address stays null and the URL constructor below throws into the outer
        // catch.
        if (provider != null && provider.getProperties() != null) {
            address = provider.getProperties().get("ftp.address");
        } else {
            log.info("Настройки провайдера ecard не заданы");
            return;
        }
        try {
            URL ftp = new URL(address);
            // The user info is split on ':' into user name and password. A URL without user info
            // makes getUserInfo return null, and the resulting exception ends the run in the outer
            // catch. getPort gives -1 when the URL names no port.
            FtpSender ftpSender = new FtpSender(ftp.getHost(), ftp.getPort(), ftp.getUserInfo().split(":")[0], ftp.getUserInfo().split(":")[1]);

            // Only regular files whose path ends in ".enc" are taken, so the zip archives written
            // here are never uploaded. listFiles returns null on an I/O error, which the check
            // below treats as no files.
            File[] files = uploadFolder.listFiles(new FileFilter() {

                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return false;
                    }
                    if (file.getAbsolutePath().endsWith(".enc")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            List<File> sendedFiles = new LinkedList<File>();

            if (files != null && files.length > 0) {
                for (File f : files) {

                    boolean flag = true;
                    // A new stream is opened on every attempt, so each retry sends the file from
                    // its first byte. flag stays true only if all four attempts throw.
                    for (int i = 0; i < 4; ++i) {//4 попытки
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(f);
                            log.info("Отправляю файл: " + f.getAbsolutePath());
                            // Each file goes under its own name into the path part of the FTP URL.
                            ftpSender.send(fis, f.getName(), ftp.getPath());
                            flag = false;
                            break;
                        } catch (Throwable ex) {
                            log.error(ex, ex);
                        } finally {
                            IOUtils.closeQuietly(fis);
                        }
                    }
                    if (flag) {
                        log.info("Не удалось отправить файл: " + f.getAbsolutePath());
                    } else {
                        sendedFiles.add(f);
                    }
                }

                if (!sendedFiles.isEmpty()) {

                    // The point is used only for the archive label. A lookup failure leaves it
                    // null, and the label then says the point is unknown.
                    Point point = null;
                    try {
                        point = ReferenceManager.getInstance().getPoint();
                    } catch (ReferenceException ex) {
                        log.error("Ошибка получения параметров авторизации почты", ex);
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
                    // The name is precise to the minute, so two runs in the same minute get the
                    // same name. createNewFile then leaves the existing file, and FileOutputStream
                    // truncates it.
                    File arc = new File(uploadPath + File.separator + sdf.format(new Date()) + ".zip");
                    arc.createNewFile();
                    InputStream is;
                    byte buf[] = new byte[1000];

                    ZipOutputStream zos = null;
                    ZipEntry ze = null;
                    boolean success = true;
                    try {
                        zos = new ZipOutputStream(new FileOutputStream(arc));
                        zos.setLevel(Deflater.BEST_COMPRESSION);
                        String label = "Данные Ecard, точка: " + (point != null ? point.getId() + "/" + point.getName() : "<неизвестно>") + ", localtime=" +
                                new Date();
                        ze = new ZipEntry("label.txt");
                        zos.putNextEntry(ze);
                        // The label is encoded with the platform default charset.
                        zos.write(label.getBytes(), 0, label.getBytes().length);
                        zos.closeEntry();

                        for (File f : sendedFiles) {

                            log.info("Добавляю файл: " + f.getAbsolutePath() + ", имя вложения: " + f.getName());

                            ze = new ZipEntry(f.getName());
                            is = null;
                            try {
                                zos.putNextEntry(ze);
                                is = new BufferedInputStream
                                        (new FileInputStream(f));
                                int read;
                                // The file is copied in chunks of up to 1000 bytes until read
                                // returns -1.
                                while ((read = is.read(buf)) >= 0) {
                                    zos.write(buf, 0, read);
                                }
                            } catch (IOException ex) {
                                log.error("Ошибка при создании архива: ", ex);
                                success = false;
                                break;
                            } finally {

                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                    zos.closeEntry();
                                } catch (IOException ex) {
                                    success = false;
                                    break;
                                }
                            }

                        }
                    } catch (IOException ex) {
                        log.error("Ошибка при создании архива: ", ex);
                        success = false;
                    } finally {
                        if (zos != null) {
                            try {
                                zos.close();
                            } catch (IOException ex) {
                                success = false;
                            }
                        }
                    }
                    // Sent files are removed only after a fully written archive. Otherwise they
                    // stay in the folder and are uploaded again on the next run. Delete results
                    // are not checked.
                    if (success) {
                        for (File f : sendedFiles) {
                            f.delete();
                        }
                    }
                }
            } else {
                log.info("Нет файлов для отправки");
            }
        } catch (Exception e) {
            log.error(e);
        }
    }
}
