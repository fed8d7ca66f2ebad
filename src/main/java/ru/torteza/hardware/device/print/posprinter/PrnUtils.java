package ru.torteza.hardware.device.print.posprinter;

import java.io.File;

import ru.torteza.system.util.PathUtils;

public class PrnUtils {
    // Файл с указанным именем в каталоге логотипов
    public static File getPath(String name) {
        return new File(PathUtils.getAppHome() + "/templates/logo/", name);
    }
}
