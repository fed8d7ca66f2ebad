/*
 * Runs a background loop that, while the remote status allows data updates and the configured
 * interval has passed, fetches a version descriptor from the update server and brings the local
 * defectors.csv and its numbered patches up to the remote version. The loop in run calls
 * checkDefectors, which reads descriptors through getRemoteDefectorsVersion and fetches files
 * through downloadDefectorsFile. That method in turn calls downloadFile until the file's CRC32
 * matches. The allowUpdate flag is written by the observer callback and read by the loop. Each
 * applied patch stores the new local version through MobileDefectorsManager before
 * processDefectors is run.
 */
package ru.torteza.application;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.ApplicationException;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.module.input.mobile.DefectorsVersion;
import ru.torteza.module.input.mobile.MobileDefectorsManager;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.HashUtils;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class BDPNUpdater implements Runnable, RemoteStatusObserver {

    /**
     * Logger named update; the constructor turns additivity off, so these messages are not passed
     * on to ancestor loggers' appenders.
     */
    private Logger log;
    /**
     * Time in milliseconds of the last finished check. Zero means no check has run yet, which lets
     * the first permitted loop pass check at once.
     */
    private long lastCheck;
    /**
     * Written by update() and read by the loop in run(); volatile makes a new value visible to the
     * loop thread.
     */
    private volatile boolean allowUpdate;
    private ClientInterface clientInterface;
    @SuppressWarnings("unused")
    private Short lastState;
    /**
     * Upper bound on attempts per file in downloadDefectorsFile, read once from the defaults with
     * 5 as the fallback.
     */
    private int attemptsCount;

    public BDPNUpdater(ClientInterface clientInterface) {
        if (clientInterface == null) {
            throw new NullPointerException("ClientInteface is null");
        }
        this.clientInterface = clientInterface;
        log = Logger.getLogger("update");
        log.setAdditivity(false);
        attemptsCount = AppDefaults.getInstance().getIntegerValue("bdpn.download.attempts.count", 5);

    }

    @Override
    public void update(int remoteStatus) {
        allowUpdate = (remoteStatus & RemoteStatus.UPDATE_DATA) > 0;
    }


    @Override
    public void run() {
        log.info("Start thread");
        // Waits one minute after start before the first check.
        ThreadUtil.sleep(60 * 1000);
        // Minimum gap between checks in hours, default 12, read once per thread run. With 12 the
        // gap is 43,200,000 ms.
        int hours = AppDefaults.getInstance().getIntegerValue("update.bdpn.timeout", 12);
        // Runs until the current thread's interrupt flag is set.
        while (!Thread.currentThread().isInterrupted()) {
            if (allowUpdate && (lastCheck == 0 ||  System.currentTimeMillis() - lastCheck > hours * 60 * 60 * 1000)) { // Проверяем не чаще раза в заданное число часов

                try {

                    File defectorsDir = new File(Configuration.getInstance().getApplicationDir() + "/resources/mobile/");
                    // Makes sure the resources/mobile directory exists before any file in it is
                    // written.
                    FileUtil.checkDir(defectorsDir.getAbsolutePath());

                    UpdateOptions options = ReferenceManager.getInstance().getUpdateOptions();
                    // Without an update URL nothing can be fetched, so this pass only logs the
                    // options it got.
                    if (options == null || options.getUpdateUrl() == null || options.getUpdateUrl().length() <= 0) {
                        log.error("BDPN: Необходимо обновляться, но не хватает опций: " + options);
                    } else {
                        boolean res = checkDefectors(options);

                    }
                } catch (Exception e) {
                    log.error("BDPN: Произошло исключение при обновлении", e);
                }
                // Set after failed checks too, so a failure waits a full interval before the next
                // try.
                lastCheck = System.currentTimeMillis();
            }
            // Polls every five minutes, so a changed permission or an elapsed interval is noticed
            // within about that time.
            ThreadUtil.sleep(5 * 60 * 1000);
        }
        log.info("Stop thread");
    }

    /**
     * Writes the response body to saveFile, appending on a 206 reply, and returns true only for a
     * 200 or 206 reply. Makes at most 3 connection attempts. A 404 ends retrying at once and
     * counts as failure.
     */
    private boolean downloadFile(String url, String login, String password, File saveFile) throws ApplicationException {
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        int code = 0;
        int number = 0;
        int cnt = 0;
        boolean result = true;

        // Stops after three tries or once a final code (200, 206 or 404) arrives. A thrown
        // exception leaves code unchanged, so the loop goes on. For example, an exception, then
        // 503, then 200 uses all three tries and ends with 200.
        while ((number++ < 3) && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_NOT_FOUND) {
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Identifies the caller by the current point's id, or 0 when no point is set.
                conn.setRequestProperty("X-PayLogic-Update", "Pay-logic " + (
                        ReferenceManager.getInstance().getPoint() == null ? 0 : ReferenceManager.getInstance().getPoint().getId()
                ));

                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setConnectTimeout(40000);

                if (conn instanceof HttpsURLConnection) {
                    makeEasySSL((HttpsURLConnection) conn);
                }

                // A non-empty file means an earlier try was cut short, so only the bytes after its
                // current length are requested; for example, a 1000-byte file sends bytes=1000-.
                if (saveFile.length() > 0) {
                    log.info("BDPN: Range: bytes=" + saveFile.length() + "-");
                    conn.setRequestProperty("Range", "bytes=" + saveFile.length() + "-");
                }

                // Basic authentication is added only for a non-empty login and a non-null
                // password; getBytes uses the platform default charset.
                if (login != null && password != null && login.length() > 0) {
                    String authorization = login + ":" + password;
                    byte[] plain = authorization.getBytes();
                    String encodedAuthorization = new String(Base64.encodeBase64(plain));
                    conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
                }
                // getResponseCode connects, sends the request and blocks until the status line
                // arrives.
                code = conn.getResponseCode();
            } catch (Exception e) {
                log.error("BDPN: Попытка " + number + ", ошибка при коннекте " + url + ", сплю 5 секунд", e);
                ThreadUtil.sleep(5000);
            }
        }
        // Reaching here with code 0 means every try threw before a response arrived.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            log.error("BDPN: Не удалось скачать файл " + url + ", код возврата " + code);
            result = false;
        } else {
            try {
                InputStream is = conn.getInputStream();
                try {
                    // Append mode (206 only) keeps the already downloaded prefix that the Range
                    // header skipped; a 200 reply carries the whole body and overwrites the file.
                    fos = new FileOutputStream(saveFile, code == HttpURLConnection.HTTP_PARTIAL);
                } catch (Exception e) {
                    throw new ApplicationException(e);
                }
                byte[] buf = new byte[10];
                int l = 0;
                // Copies the body until end of stream; cnt counts written bytes for the error
                // message.
                while ((l = is.read(buf)) >= 0) {
                    fos.write(buf, 0, l);
                    cnt += l;
                }

            } catch (IOException e) {
                log.error("BDPN: Ошибка при закачке " + url + ", скачано " + cnt + " байт", e);
                result = false;
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
        // conn holds the connection of the last attempt, even if that attempt threw.
        if (conn != null) {
            conn.disconnect();
        }
        return result;
    }

    // Uses the platform's default trust managers and hostname verification
    private void makeEasySSL(HttpsURLConnection conn) {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            conn.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    /**
     * Chooses one of three paths by comparing the local version lv with the remote descriptor rv:
     * a full download followed by patches, patches only, or a checksum check of the local file.
     * Returns false when the base file or a patch cannot be fetched or applied, or when the
     * versions still do not line up after the base download.
     */
    private boolean checkDefectors(UpdateOptions options) throws ApplicationException {
        String mPath = "/mobile/";

        if (!options.getUpdateUrl().endsWith("/")) {
            mPath = "/"+mPath;
        }


        File file = new File(PathUtils.getAppHome() + "/resources/mobile/" + "defectors.csv");
        File zipFile = new File(PathUtils.getAppHome() + "/resources/mobile/" + "defectors.csv.gz");

        DefectorsVersion lv = MobileDefectorsManager.getInstance().getLocalDefectorsVersion();
        // The descriptor comes from crc under the mobile path. If fetching fails, the returned
        // object keeps whatever values DefectorsVersion holds by default.
        DefectorsVersion rv = getRemoteDefectorsVersion(options.getUpdateUrl() + mPath + "crc", options.getUpdateLogin(), options.getUpdatePassword());
        log.info("BDPN: Local ver: " + lv + " Remote ver:" + rv);

        // A full download is needed when the local version is more than one below the remote
        // minimum. Example: local 3 and minimum 6 give 3 < 5, so the whole file is fetched; local
        // 5 and minimum 6 give 5 < 5, which is false, so the patch branch is used instead.
        if (lv.getVersion() < rv.getMinVersion() - 1) {
            log.info("BDPN: Требуется закачка defectors.csv");
            // The gzip copy is tried first; downloadDefectorsFile compares the downloaded file's
            // CRC32 with rv's crc.
            boolean res = downloadDefectorsFile(zipFile, options.getUpdateUrl() + mPath + "defectors.csv.gz", options, rv.getCrc());

            if (res) {
                FileOutputStream out = null;
                GzipCompressorInputStream gzIn = null;
                try {
                    out = new FileOutputStream(file);
                    // Unpacks the gzip copy into defectors.csv in 1 KB chunks, overwriting the old
                    // file.
                    gzIn = new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                    final byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = gzIn.read(buffer))) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    res = false;
                    log.error("BDPN: Can't unpack file. " + e.getMessage());
                } finally {
                    IOUtils.closeQuietly(out);
                    IOUtils.closeQuietly(gzIn);
                    // The gzip copy is removed whether or not unpacking worked.
                    zipFile.delete();
                }
            }
            // Falls back to the uncompressed file when the gzip route failed at download or at
            // unpacking.
            if (!res) {
                res = downloadDefectorsFile(file, options.getUpdateUrl() + mPath + "defectors.csv", options, rv.getCrc());
            }
            if (res) {

                // The local version becomes the remote base version and is saved at once, so a
                // later patch failure leaves a consistent starting point.
                lv.setVersion(rv.getVersion());
                MobileDefectorsManager.getInstance().writeLocalDefectorsVersion(lv);
                // The same gap test is repeated with the new base version. If the server's base is
                // still more than one below its minimum, no patch is applied.
                if (lv.getVersion() < rv.getMinVersion() - 1) {
                    log.error("BDPN: Не корректные версии defectors на сервере");
                    return false;
                }
                log.info("BDPN: Требуется закачка defectors.csv patch");

                // Applies patches in order, from the one after the base up to the remote maximum,
                // each checked against its own crcN descriptor. For example, base 10 and maximum
                // 13 fetch patch11, patch12 and patch13.
                for (long i = lv.getVersion() + 1; i <= rv.getMaxVersion(); i++) {
                    File p = new File(PathUtils.getAppHome() + "/resources/mobile/" + "patch" + String.valueOf(i) + ".gz");
                    DefectorsVersion rvp = getRemoteDefectorsVersion(options.getUpdateUrl() + mPath + "crc" + String.valueOf(i), options.getUpdateLogin(), options.getUpdatePassword());
                    boolean result = downloadDefectorsFile(p,  options.getUpdateUrl() + mPath + "patch" + String.valueOf(i) + ".gz", options, rvp.getCrc());
                    // A gzip patch is tried first. If it fails to download or apply, the
                    // uncompressed patchN is tried, and a failure there ends the update with the
                    // local version left at the last applied patch.
                    if (result && MobileDefectorsManager.getInstance().patchDefectorsFile(p)) {
                        lv.setVersion(i);
                        p.delete();
                        // Saving after every patch lets the next run resume after the last patch
                        // applied.
                        MobileDefectorsManager.getInstance().writeLocalDefectorsVersion(lv);
                    } else {
                        p.delete();
                        p = new File(PathUtils.getAppHome() + "/resources/mobile/" + "patch" + String.valueOf(i));
                        result = downloadDefectorsFile(p, options.getUpdateUrl() + mPath + "patch" + String.valueOf(i), options, rvp.getCrc());
                        if (result) {
                            if (MobileDefectorsManager.getInstance().patchDefectorsFile(p)) {
                                lv.setVersion(i);
                                p.delete();
                                MobileDefectorsManager.getInstance().writeLocalDefectorsVersion(lv);
                            } else {
                                log.error("BDPN: Не удалось скачать патч " + i );
                                p.delete();
                                return false;
                            }
                        } else {
                            log.error("BDPN: Не удалось скачать патч " + i );
                            p.delete();
                            return false;
                        }
                    }
                }
                log.info("BDPN: Обновляю разбиение");
                // processDefectors runs only after every patch up to the maximum has been applied.
                MobileDefectorsManager.getInstance().processDefectors();
                return true;
            } else {
                log.error("BDPN: Не удалось скачать defectors.csv");
                return false;

            }
        } else if (lv.getVersion() < rv.getMaxVersion()) {
            log.info("BDPN: Требуется закачка defectors.csv patch");

            for (long i = lv.getVersion() + 1; i <= rv.getMaxVersion(); i++) {
                File p = new File(PathUtils.getAppHome() + "/resources/mobile/" + "patch" + String.valueOf(i) + ".gz");
                DefectorsVersion rvp = getRemoteDefectorsVersion(options.getUpdateUrl() + mPath + "crc" + String.valueOf(i), options.getUpdateLogin(), options.getUpdatePassword());
                boolean result = downloadDefectorsFile(p,  options.getUpdateUrl() + mPath + "patch" + String.valueOf(i) + ".gz", options, rvp.getCrc());

                if (result && MobileDefectorsManager.getInstance().patchDefectorsFile(p)) {
                    lv.setVersion(i);
                    p.delete();
                    MobileDefectorsManager.getInstance().writeLocalDefectorsVersion(lv);
                } else {
                    p.delete();
                    p = new File(PathUtils.getAppHome() + "/resources/mobile/" + "patch" + String.valueOf(i));
                    result = downloadDefectorsFile(p, options.getUpdateUrl() + mPath + "patch" + String.valueOf(i), options, rvp.getCrc());
                    if (result) {
                        if (MobileDefectorsManager.getInstance().patchDefectorsFile(p)) {
                            lv.setVersion(i);
                            p.delete();
                            MobileDefectorsManager.getInstance().writeLocalDefectorsVersion(lv);
                        } else {
                            log.error("Не удалось скачать патч " + i );
                            p.delete();
                            return false;
                        }
                    } else {
                        log.error("Не удалось скачать патч " + i );
                        p.delete();
                        return false;
                    }
                }
            }
            log.info("BDPN: Обновляю разбиение");
            MobileDefectorsManager.getInstance().processDefectors();
            return true;
        } else {

            log.info("BDPN: Закачка defectors.csv и патчей не требуется");

            // No download is needed; processDefectors reruns only when the local file's CRC32
            // differs from the crc stored in the local version.
            long localCrc = HashUtils.calculateCRC32Checksum(file);

            if (localCrc != lv.getCrc()) {
                log.info("Обновляю разбиение");
                MobileDefectorsManager.getInstance().processDefectors();
            }
            return true;
        }
    }

    /**
     * Uses the same retry loop and headers as downloadFile, without a Range header. The body is
     * read as four decimal lines in this order: crc, version, minimum version, maximum version. A
     * read or parse failure is swallowed; fields set before the failing line keep their values,
     * and the object is still returned.
     */
    private DefectorsVersion getRemoteDefectorsVersion(String url, String login, String password) {
        HttpURLConnection conn = null;
        int code = 0;
        int number = 0;
        int cnt = 0;
        long result = 0l;

        while ((number++ < 3) && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_NOT_FOUND) {
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestProperty("X-PayLogic-Update", "Pay-logic " + (ReferenceManager.getInstance().getPoint() == null ? 0 : ReferenceManager.getInstance().getPoint().getId()));
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setConnectTimeout(40000);

                if (conn instanceof HttpsURLConnection) {
                    makeEasySSL((HttpsURLConnection) conn);
                }


                if (login != null && password != null && login.length() > 0) {
                    String authorization = login + ":" + password;
                    byte[] plain = authorization.getBytes();
                    String encodedAuthorization = new String(Base64.encodeBase64(plain));
                    conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
                }
                code = conn.getResponseCode();
            } catch (Exception e) {
                log.error("BDPN: Попытка " + number + ", ошибка при коннекте " + url + ", сплю 5 секунд", e);
                ThreadUtil.sleep(5000);
            }
        }

        DefectorsVersion version = new DefectorsVersion();
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            log.error("BDPN: Не удалось скачать файл " + url + ", код возврата " + code);
        } else {
            InputStream is = null;
            try {
                is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                version.setCrc(Long.parseLong(br.readLine()));
                version.setVersion(Long.parseLong(br.readLine()));
                version.setMinVersion(Long.parseLong(br.readLine()));
                version.setMaxVersion(Long.parseLong(br.readLine()));
            } catch (Exception e) {
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        return version;
    }

    /**
     * Downloads until the file's CRC32 equals crc, for up to attemptsCount attempts. The first
     * attempt and a checksum mismatch delete an existing file; other retries resume it through
     * downloadFile's Range header.
     */
    private boolean downloadDefectorsFile(File file, String url, UpdateOptions options, long crc) {

        boolean firstTime = true;
        int number = 1;

        do  {
            try {
                log.info("BDPN: Попытка " + number + ", необходимо скачать: " + file.getName());

                try {
                    // A missing file only needs its parent directories. An existing file is
                    // deleted on the first attempt so a stale copy is not resumed, while later
                    // attempts keep a partial file for resuming.
                    if (!file.exists()) {
                        FileUtil.mkParentDirs(file);
                    } else if (firstTime) {
                        boolean res = file.delete();
                        log.info("BDPN: Delete file result: " + res);
                    }
                } catch (FileUtilException fue) {
                    log.error(fue.getMessage(), fue);
                    // continue in a do-while jumps to the loop condition, so this still uses up an
                    // attempt.
                    continue;
                }
                boolean res = downloadFile(url, options.getUpdateLogin(), options.getUpdatePassword(), file);

                log.info("BDPN: Результат: " + res);

                // A failed download keeps any partial file, which the next attempt resumes after a
                // 20-second pause.
                if (!res) {
                    log.info("BDPN: Неудачная попытка " + number + ". Сплю 20 секунд");
                    ThreadUtil.sleep(20000);
                } else {
                    if (HashUtils.calculateCRC32Checksum(file) == crc) {
                        return true;
                    }
                    file.delete();
                }
                // Not reached when downloadFile throws, so after such an attempt the next one
                // still deletes an existing file.
                firstTime = false;
            } catch (ApplicationException ae) {
                log.error(ae.getMessage(), ae);
            }
        } while (number++ < attemptsCount);
        return false;
    }
}
