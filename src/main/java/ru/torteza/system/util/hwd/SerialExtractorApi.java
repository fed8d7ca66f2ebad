package ru.torteza.system.util.hwd;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Сведения об оборудовании терминала (Linux): серийный номер диска из /sys/block, модель
 * процессора из /proc/cpuinfo и код конфигурации, вычисленный по ним.
 */
public class SerialExtractorApi {

    private static SerialExtractorApi instance;

    public static synchronized SerialExtractorApi getInstance() {
        if (instance == null) {
            instance = new SerialExtractorApi();
        }
        return instance;
    }

    /**
     * Серийный номер первого (по имени) диска, у которого он есть; null - не найден
     */
    public String getHddSerial() throws IOException {
        String[] disks = new File("/sys/block").list();
        if (disks == null) {
            return null;
        }
        Arrays.sort(disks);
        for (String disk : disks) {
            for (String name : new String[] {"device/serial", "serial"}) {
                File f = new File("/sys/block/" + disk + "/" + name);
                if (f.isFile()) {
                    String serial = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
                    if (!serial.isEmpty()) {
                        return serial;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Модель процессора; null - не найдена
     */
    public String getProcessorName() throws IOException {
        File f = new File("/proc/cpuinfo");
        if (!f.isFile()) {
            return null;
        }
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("model name")) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return null;
    }

    /**
     * CRC32 серийного номера диска и модели процессора; null - нет ни того, ни другого
     */
    public Long getConfigurationId() throws IOException {
        String hdd = getHddSerial();
        String cpu = getProcessorName();
        if (hdd == null && cpu == null) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update((hdd + "|" + cpu).getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}
