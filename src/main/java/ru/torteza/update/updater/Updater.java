/*
 * Decides which files an update needs and downloads them into a staging folder, checking each
 * against the CRC32 listed in list.xml. getUpdateSize first makes the staged list.xml match the
 * store's list.crc, then compares every listed file with its staged or installed copy. process
 * downloads the chosen names, verifies each checksum, retries I/O errors as the UpdateControl
 * allows, and stops if list.xml changed on the store meanwhile. The listInfo field carries
 * list.crc from getUpdateSize to process, so both must run in that order on one instance.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import ru.torteza.update.updater.exceptions.ChangeStoreException;
import ru.torteza.update.updater.exceptions.CorruptedFileException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

/**
 * Класс обновления файлов
 */
class Updater {

    private UpdateStore us;

    private File appDir;
    private File updateDir;

    private Logger log;

    /**
     * The last list.crc read from the store. isNeedListUpdate or downloadList sets it, and process
     * compares against it to detect a changed store.
     */
    private ListInfo listInfo;

    /**
     * All three arguments are required; a null fails at once with a NullPointerException naming
     * it.
     */
    public Updater(UpdateStore us, File appDir, File updateDir) {
        if (us == null) {
            throw new NullPointerException("UpdateStore");
        }
        if (appDir == null) {
            throw new NullPointerException("AppDir");
        }
        if (updateDir == null) {
            throw new NullPointerException("UpdateDir");
        }
        this.us = us;
        this.appDir = appDir;
        this.updateDir = updateDir;
        this.log = Logger.getLogger("update");
    }

    public UpdateSize getUpdateSize() throws IOException, RemoteFileNotFoundException, InvalidStoreException, CorruptedFileException {
        // Fails before any store access if the folders are unusable or have less than 50 MiB free.
        checkEnviroment();
        if (isNeedListUpdate()) {
            log.info("Needs to update list.xml");
            downloadList();
        } else {
            log.info("Update list.xml is not needed");
        }
        // Reads the staged list.xml, which by now matches list.crc, and keeps the items whose
        // local copies differ; null is returned when none differ.
        List<UpdateItem> items = getRequireUpdate(getItemsList());
        if (items.size() > 0) {
            int size = 0;
            List<String> files = new LinkedList<String>();
            for (UpdateItem ui : items) {
                size += ui.getSize();
                files.add(ui.getFilename());
            }
            return new UpdateSize(size, items.size(), files);
        }
        return null;
    }

    /**
     * Fetches the items of the staged list.xml whose names are in files. Names not listed there
     * are ignored, and no checksum filter is applied, so each chosen item is downloaded again.
     */
    public void process(List<String> files, ProgressListener listener, UpdateControl updateControl) throws CorruptedFileException, IOException, RemoteFileNotFoundException, InvalidStoreException, ChangeStoreException {
        if (updateControl == null) {
            throw new NullPointerException("UpdateControl");
        }
        checkEnviroment();
        log.info("Start download");
        List<UpdateItem> items = getRequireUpdate(getItemsList(), files);
        if (items.size() > 0) {
            log.debug("Required items: " + items);
            long startedTime = System.currentTimeMillis();

            // The int total of the item sizes is the denominator of every progress report; for
            // example, items of 3000 and 7000 bytes give 10000.
            int size = 0;
            for (int i = 0; i < items.size(); i++) {
                size += items.get(i).getSize();
            }
            int downloaded = 0;
            for (int i = 0; i < items.size(); i++) {
                UpdateItem ui = items.get(i);
                // Before each file, the listener gets the bytes of the finished files: 0, then
                // 3000 for the sizes above. ItemProgressListener adds the current file's bytes to
                // that offset.
                listener.onProgress(ui.getFilename(), size, downloaded);
                File dest = new File(updateDir, ui.getFilename());
                File destDir = dest.getParentFile();
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                log.info("Start " + String.format("%2d", i + 1) + "/" + items.size() + " " + ui + "->" + dest);
                boolean success = false;

                // Allows up to 16 attempts per file, but only IOExceptions are retried.
                // ChangeStoreException, CorruptedFileException, RemoteFileNotFoundException and
                // InvalidStoreException leave the method at once.
                for (int z = 0; (z <= 15 && !success); z++) {
                    try {
                        // Within one attempt, a checksum mismatch earns one more download: the
                        // first bad copy is deleted, and a second bad copy raises
                        // CorruptedFileException.
                        for (int j = 0; j < 2; j++) {
                            us.download(ui, dest, new ItemProgressListener(listener, size, downloaded), "" + (i + 1) + "/" + (items.size()));
                            if (ui.getCrc() != calculateChecksum(dest)) {
                                log.info("Crc is corrupted, check list.xml changes");
                                // Before the copy is blamed, list.crc is reread. If it no longer
                                // equals listInfo, the listed checksum may be stale and the whole
                                // update must restart. With listInfo still null, this comparison
                                // always fails.
                                ListInfo curr = us.getListInfo();
                                if (!curr.equals(listInfo)) {
                                    throw new ChangeStoreException("list.xml was changed on server. Needs to restart the update process");
                                }
                                if (j == 0) {
                                    dest.delete();
                                } else {
                                    throw new CorruptedFileException("Crc " + dest.getAbsolutePath() + " is not correct");
                                }
                            } else {
                                break;
                            }
                        }
                        log.info("Downloaded!");
                        success = true;
                    } catch (IOException ex) {
                        log.error(ex, ex);
                        // The last attempt (z = 15) rethrows without asking. Otherwise the control
                        // decides: for example, AutoUpdateControl(3) allows z = 0, 1 and 2, and
                        // the fourth failure is rethrown.
                        if (z < 15 && updateControl.confirmRetry(z, ex)) {
                            log.error("Sleep 10 seconds");
                            try {
                                // Waits z * 5 seconds: nothing after the first failure, 5 s after
                                // the second, and up to 70 s before the last attempt.
                                Thread.sleep(z * 5 * 1000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                throw new IOException(ex);
                            }
                        } else {
                            throw ex;
                        }
                    } finally {
                        // Stamps the store's mtime on the file after every attempt, whether it
                        // succeeded or not.
                        dest.setLastModified(ui.getMtime());
                    }
                }
                // Adds the declared size rather than the bytes actually copied, so the final
                // report reaches exactly size.
                downloaded += ui.getSize();
                listener.onProgress(ui.getFilename(), size, downloaded);
            }
        } else {
            log.info("Nothing todo");
        }
    }

    /**
     * Keeps the items that still need downloading, and a staged copy in the update folder takes
     * precedence. If the staged copy exists, only its checksum decides; otherwise the installed
     * copy in the application folder is checked. A missing or unreadable file counts as needed.
     */
    public List<UpdateItem> getRequireUpdate(List<UpdateItem> avaliable) {
        if (avaliable == null) {
            throw new NullPointerException("List<UpdateItem>");
        }
        log.info("Check files crc");
        List<UpdateItem> result = new LinkedList<UpdateItem>();
        for (UpdateItem ui : avaliable) {
            File updFile = new File(updateDir, ui.getFilename());

            if (updFile.exists()) {
                // A null checksum means the file could not be read, so the item is fetched again.
                Long updfCrc = calculateChecksum(updFile);
                if (updfCrc == null || ui.getCrc() != updfCrc)
                    result.add(ui);
            } else {
                File mainFile = new File(appDir, ui.getFilename());
                Long mainfCrc = calculateChecksum(mainFile);
                if (!(mainFile.exists() && mainfCrc != null && ui.getCrc() == mainfCrc))
                    result.add(ui);
            }

        }
        log.info("Check comlete");
        return result;
    }

    /**
     * Filters by name only, with no checksums, and keeps list.xml order; required must not be
     * null.
     */
    public List<UpdateItem> getRequireUpdate(List<UpdateItem> avaliable, List<String> required) {
        if (avaliable == null) {
            throw new NullPointerException("List<UpdateItem>");
        }
        List<UpdateItem> result = new LinkedList<UpdateItem>();
        for (UpdateItem ui : avaliable) {
            if (required.contains(ui.getFilename())) result.add(ui);
        }
        return result;
    }

    /**
     * Метод для получения списка всех файлов для обновления
     *
     * @return список файлов для обновления
     * @throws CorruptedFileException ошибка в ходе работы метода
     */
    @SuppressWarnings("unchecked")
    private List<UpdateItem> getItemsList() throws CorruptedFileException {
        List<UpdateItem> result = new LinkedList<UpdateItem>();
        SAXReader reader = new SAXReader();
        try {
            // Parses the staged list.xml; a malformed document becomes CorruptedFileException.
            Document document = reader.read(new File(updateDir, "list.xml"));
            Element root = document.getRootElement();
            int totalSize = 0;
            for (Object obj : root.elements()) {
                Element element = (Element) obj;
                String fileName = element.attributeValue("name");
                // Rejects names whose canonical path escapes either folder, such as "../x", before
                // any file is created from them.
                if (fileName != null && (!isInsideDir(updateDir, fileName) || !isInsideDir(appDir, fileName))) {
                    throw new CorruptedFileException("Invalid file name in list.xml: " + fileName);
                }
                // Each element needs numeric crc, size and mtime attributes. A missing or
                // non-numeric attribute throws NumberFormatException, which is not wrapped.
                long crc = Long.parseLong(element.attributeValue("crc"));
                int size = Integer.parseInt(element.attributeValue("size"));
                long mtime = Long.parseLong(element.attributeValue("mtime"));
                result.add(new UpdateItem(fileName, crc, size, mtime));
                totalSize += size;
            }
            return result;
        } catch (DocumentException ex) {
            throw new CorruptedFileException(ex);
        }
    }

    /**
     * Метод для загрузки файла спиком файлов для обновления с сервера
     *
     * @throws IOException
     * @throws RemoteFileNotFoundException
     * @throws InvalidStoreException
     * @throws CorruptedFileException
     */
    private void downloadList() throws IOException, RemoteFileNotFoundException, InvalidStoreException, CorruptedFileException {
        long localCrc = 0L;
        log.info("Download update items list");
        // Reuses the list.crc already read by isNeedListUpdate. It is fetched here only when the
        // local list was missing or unreadable.
        if (listInfo == null) {
            log.info("Get list info");
            listInfo = us.getListInfo();
        }

        File list = new File(updateDir, "list.xml");

        // Makes two tries. After a mismatch, list.crc is reread in case list.xml changed during
        // the copy, and the file is accepted if it matches the new value. Otherwise the file is
        // deleted and fetched again.
        for (int i = 0; i < 2; i++) {
            log.info("attempt " + (i + 1));

            // The item is rebuilt on each pass, so the second try uses the refreshed crc, size and
            // mtime.
            UpdateItem ui = new UpdateItem("list.xml", listInfo.getCrc(), listInfo.getSize(), listInfo.getMtime());

            try {
                us.download(ui, list, null, null);
            } finally {
                list.setLastModified(ui.getMtime());
            }

            log.info("Downloaded");
            localCrc = calculateChecksum(list);
            log.info("Local crc=" + localCrc + ", remote crc=" + listInfo.getCrc());

            if (localCrc != listInfo.getCrc()) {
                log.info("Try to refresh remote crc");
                listInfo = us.getListInfo();
                log.info("Success, remote crc=" + listInfo.getCrc());
            }

            if (localCrc == listInfo.getCrc()) {
                return;
            }

            log.info("Crc not correct, try one more");
            list.delete();
        }
        throw new CorruptedFileException("Crc list.xm is not correct, local crc=" + localCrc + ", remote crc=" + listInfo.getCrc());
    }

    /**
     * Canonical paths resolve "." and "..". A name counts as inside only if its resolved path
     * starts with the base plus a separator, so "/app2/x" fails for base "/app", and so does a
     * name that resolves to the base itself. Any I/O error counts as outside.
     */
    private static boolean isInsideDir(File base, String name) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String path = new File(base, name).getCanonicalPath();
            return path.startsWith(basePath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Requires the application folder to exist as a folder, creates the update folder when
     * missing, and needs at least 52,428,800 bytes free on the update folder's disk.
     */
    private void checkEnviroment() throws InvalidStoreException {
        if (!appDir.exists()) {
            throw new InvalidStoreException("Application dir not exist");
        }

        if (!appDir.isDirectory()) {
            throw new InvalidStoreException("Application dir is not directory");
        }

        if (!updateDir.exists()) {
            if (!updateDir.mkdirs()) {
                throw new InvalidStoreException("Can' create update folder");
            }
        } else if (!updateDir.isDirectory()) {
            throw new InvalidStoreException("Update dir is not directory");
        }

        long size = updateDir.getFreeSpace();

        if (size < 50L * 1024 * 1024) {
            throw new InvalidStoreException("Disk has no free space. Exit");
        }
    }


    /**
     * Метод проверки необходимости обновления списка получаемых файлов
     *
     * @return нужно ли обновлять список
     * @throws IOException
     * @throws RemoteFileNotFoundException
     */
    private boolean isNeedListUpdate() throws IOException, RemoteFileNotFoundException {
        log.info("Check for updates");
        File list = new File(updateDir, "list.xml");
        // A missing or unreadable local list.xml needs downloading without asking the store.
        // Otherwise list.crc is fetched and kept in listInfo, and only a differing crc triggers
        // the download.
        if (!list.exists()) {
            return true;
        }
        Long localCrc = calculateChecksum(list);
        if (localCrc == null) {
            return true;
        }
        listInfo = us.getListInfo();

        return (localCrc != listInfo.getCrc());
    }

    /**
     * Метод для подсчета контрольной суммы файла
     *
     * @param file файл для расчета
     * @return рассчитанная сумма
     */
    public static Long calculateChecksum(File file) {

        // Computes the CRC32 of the whole file in 1 KiB chunks, giving a value from 0 to
        // 4294967295. Any failure, including a missing file, yields null instead of an exception.
        FileInputStream fis = null;
        try {

            CRC32 cs = new CRC32();
            cs.reset();
            fis = new FileInputStream(file);
            int l = 0;
            byte[] buf = new byte[1024];
            while ((l = fis.read(buf)) >= 0) {
                cs.update(buf, 0, l);
            }
            return cs.getValue();
        } catch (Exception ex) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
