package ru.torteza.application;

import java.io.File;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateHandler;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;

/**
 * Проверка обновлений ПО (по расписанию): когда сервер ставит бит UPDATE удаленного статуса,
 * ставит в UpdateHandler запрос на загрузку с сервера обновлений (адрес из справочников,
 * &lt;url&gt;/v5/linux/ или windows/) в &lt;app.home&gt;/update. Загруженное применяет UpdateMain
 * после перезапуска (SystemUpdateListener).
 */
public class UpdateChecker implements Runnable, RemoteStatusObserver, StateListener {

    private final Logger log = Logger.getLogger("update");
    private final UpdateHandler handler;
    private volatile boolean needUpdate;

    public UpdateChecker(UpdateHandler handler) {
        this.handler = handler;
    }

    @Override
    public void update(int remoteStatus) {
        needUpdate = (remoteStatus & RemoteStatus.UPDATE) != 0;
    }

    @Override
    public void run() {
        if (!needUpdate) {
            return;
        }
        try {
            Point point = ReferenceManager.getInstance().getPoint();
            UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
            if (point == null || uo == null || uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
                log.error("Нет данных для обновления: точка " + point + ", опции " + uo);
                return;
            }
            UpdateRequest ur = new UpdateRequest(
                    new HttpUpdateStore(updateUrl(uo.getUpdateUrl()), uo.getUpdateLogin(), uo.getUpdatePassword(), point.getId(),
                            AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")),
                    new AutoUpdateControl(3),
                    new File(PathUtils.getAppHome()),
                    new File(PathUtils.getAppHome(), "update"),
                    this);
            if (handler.addUpdateRequest(ur)) {
                log.info("Запрос на обновление поставлен: " + uo.getUpdateUrl());
                needUpdate = false;
            }
        } catch (Throwable ex) {
            log.error("Ошибка проверки обновлений", ex);
        }
    }

    private String updateUrl(String url) {
        String version = "v5";
        String v = SystemProp.getUpdateVersion();
        if (v != null && !v.isEmpty()) {
            version = v;
        }
        return url + "/" + version + (OsDetector.current() == 1 ? "/linux/" : "/windows/");
    }

    public void onStart() {
        log.info("Обновление: старт");
    }

    public void onSkip() {
        log.info("Обновление: нет новых файлов");
    }

    public void onConfirm(UpdateSize updateSize) {
        log.info("Обновление: " + updateSize.getCount() + " файлов, " + updateSize.getSize() + " байт");
    }

    public void onProgress(String fileName, int total, int progress) {
    }

    public void onSuccess(UpdateMetric updateMetric) {
        log.info("Обновление загружено");
    }

    public void onCancel() {
        log.info("Обновление отменено");
    }

    public void onLocalError(Exception ex, UpdateMetric updateMetric) {
        log.error("Ошибка обновления", ex);
    }

    public void onGlobalError(Exception ex) {
        log.error("Ошибка обновления", ex);
    }
}
