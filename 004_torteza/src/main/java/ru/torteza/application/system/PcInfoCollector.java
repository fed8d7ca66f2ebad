package ru.torteza.application.system;

import ru.torteza.srv.api.oth.SystemInfo;

/**
 * Сведения о компьютере терминала для сервера; серийные номера и версию скина дополняет
 * вызывающий
 */
public class PcInfoCollector {

    public static SystemInfo getPcInfo() {
        return new SystemInfo();
    }
}
