package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.system.util.PathUtils;

/**
 * Проверяет, есть ли в папке прошивок (PathUtils.getFirmwaresPath()/ccnet) прошивка для
 * подключенного купюроприемника с версией, отличной от версии в устройстве. Файлы те же, что
 * берет задание на обновление драйвера: &lt;xx&gt;_ssf.version и &lt;xx&gt;_hex.version, где xx - первые
 * два символа номера прошивки.
 */
class Updater {

    private final CcnetApi api;
    private final Logger log;

    Updater(CcnetApi api, Logger log) {
        this.api = api;
        this.log = log;
    }

    /**
     * Отмечает в info наличие обновления и его версию.
     */
    void checkFirmwareUpdate(DeviceInfo info) throws IOException {
        String deviceFV = api.getValidatorInfo().getFirmware().trim();
        if (deviceFV.length() < 2) {
            return;
        }
        String prefix = deviceFV.substring(0, 2).toLowerCase();
        File path = new File(PathUtils.getFirmwaresPath(), "ccnet");
        for (String type : new String[]{"_ssf", "_hex"}) {
            File fileversion = new File(path, prefix + type + ".version");
            if (!fileversion.exists()) {
                continue;
            }
            try {
                String version = FileUtils.readFileToString(fileversion).trim();
                if (!deviceFV.equalsIgnoreCase(version)) {
                    log.info("Firmware update found: " + version + " (device: " + deviceFV + ")");
                    info.setUpdateInfo(version);
                    info.setHasUpdate(true);
                } else {
                    info.setUpdateInfo(null);
                    info.setHasUpdate(false);
                }
            } catch (IOException ex) {
                log.error("Can't read " + fileversion.getAbsolutePath(), ex);
            }
            return;
        }
    }
}
