/*
 * Background loop that keeps local banner files in step with the server. A banner list and the
 * remote status arrive through the two update callbacks and are stored in volatile fields. Each
 * minute, run takes the current list and, when updates are allowed, checks every banner file and
 * popup file, downloading any that are missing or have a wrong CRC32. Once every file of a list is
 * in place and no newer list has arrived, the list is cleared so later cycles skip the work.
 */
package ru.torteza.application;

import java.io.File;

import org.apache.log4j.Logger;

import ru.torteza.reference.adv.Banner;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.HashUtils;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.network.BannerObserver;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Загружает с сервера файлы баннеров (и их всплывающих окон) в &lt;app.home&gt;/banners: файл
 * скачивается, если его нет или его CRC32 не совпадает. Загрузка идет, пока сервер разрешает
 * обновление данных (бит UPDATE_DATA удаленного статуса); не скачанные файлы повторяются раз в минуту.
 */
public class BannerUpdater implements Runnable, BannerObserver, RemoteStatusObserver {

    private final Logger log = Logger.getLogger("adv");
    private final ClientInterface clientInterface;
    private volatile Banner[] banners;
    private volatile boolean allowUpdate;

    public BannerUpdater(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void update(Banner[] banners) {
        this.banners = banners;
    }

    @Override
    public void update(int remoteStatus) {
        // Any status with the UPDATE_DATA bit set allows loading; a status without that bit pauses
        // loading until a later status sets it again.
        allowUpdate = (remoteStatus & RemoteStatus.UPDATE_DATA) > 0;
    }

    @Override
    public void run() {
        log.info("Start thread");
        while (!Thread.currentThread().isInterrupted()) {
            Banner[] list = banners;
            if (list != null && allowUpdate) {
                boolean done = true;
                for (Banner b : list) {
                    // Non-short-circuit &=, so one failed file does not stop the remaining files
                    // from being tried in the same cycle.
                    done &= load(b.getUrl(), b.getCrc());
                    if (b.getPopupUrl() != null && !b.getPopupUrl().isEmpty()) {
                        done &= load(b.getPopupUrl(), b.getPopupCrc());
                    }
                }
                // The identity check keeps a list delivered during this pass, because clearing it
                // would drop files that this pass never checked.
                if (done && banners == list) {
                    banners = null;
                }
            }
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException ex) {
                // Restoring the flag makes the while condition end the loop on its next test.
                Thread.currentThread().interrupt();
            }
        }
        log.info("Stop thread");
    }

    /**
     * true - файл на месте и совпадает по CRC
     */
    private boolean load(String name, long crc) {
        if (name == null || name.isEmpty()) {
            return true;
        }
        File file = new File(PathUtils.getAppHome() + File.separator + "banners", name);
        if (file.exists() && HashUtils.calculateCRC32Checksum(file) == crc) {
            return true;
        }
        // The download goes to a .tmp file first, so a partial or mismatched download is never
        // left under the banner's own name.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            log.info("Загружаю баннер " + name);
            clientInterface.downloadImage(name, tmp);
            if (HashUtils.calculateCRC32Checksum(tmp) != crc) {
                log.error("Не совпала контрольная сумма баннера " + name);
                tmp.delete();
                return false;
            }
            // The old file is deleted first because renameTo can fail when the target exists. The
            // result of renameTo becomes the result of load.
            file.delete();
            return tmp.renameTo(file);
        } catch (Exception ex) {
            log.error("Ошибка загрузки баннера " + name, ex);
            tmp.delete();
            return false;
        }
    }
}
