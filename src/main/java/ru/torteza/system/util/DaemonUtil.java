package ru.torteza.system.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;

/**
 * Флаги причины выхода из программы и объекты, переданные следующему запуску.
 * Флаг - пустой файл с именем флага в домашней директории программы; при следующем
 * запуске он читается и удаляется.
 */
public class DaemonUtil {

    public static final String EXIT_FLAG_NETWORK_ERROR = "exit_network_error";
    public static final String EXIT_FLAG_COMMAND_REBOOT = "exit_command_reboot";
    public static final String EXIT_FLAG_SOFTWARE_UPDATE = "exit_software_update";
    public static final String EXIT_FLAG_SERVICE_MENU = "exit_service_menu";
    public static final String EXIT_FLAG_SOFTWARE_UPDATE_EXEC = "exit_software_update_exec";
    public static final String EXIT_FLAG_RPC = "exit_rpc";
    public static final String EXIT_FLAG_SCHEDULE_REBOOT = "exit_schedule_reboot";
    public static final String EXIT_FLAG_CAUSE_SOFTWARE_FAULT = "exit_software_fault";
    public static final String EXIT_FLAG_NO_PAYMENTS_TIMEOUT = "exit_no_payments_timeout";

    private static final Logger log = Logger.getLogger("app");

    private DaemonUtil() {
    }

    private static File getFile(String name) {
        return new File(PathUtils.getAppHome(), name);
    }

    /**
     * Создает флаг причины выхода
     */
    public static void createExitFlag(String flag) {
        File file = getFile(flag);
        try {
            if (!file.exists() && !file.createNewFile()) {
                log.error("Не удалось создать флаг " + file.getAbsolutePath());
            }
        } catch (IOException ex) {
            log.error("Ошибка при создании флага " + file.getAbsolutePath(), ex);
        }
    }

    /**
     * @return true, если флаг был; флаг удаляется
     */
    public static boolean checkAndDeleteExitFlag(String flag) {
        File file = getFile(flag);
        if (file.exists()) {
            if (!file.delete()) {
                log.error("Не удалось удалить флаг " + file.getAbsolutePath());
            }
            return true;
        }
        return false;
    }

    /**
     * Сохраняет объект в файл name домашней директории
     */
    public static void saveObject(Object obj, String name) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getFile(name)));
        try {
            oos.writeObject(obj);
        } finally {
            oos.close();
        }
    }

    /**
     * Читает объект, сохраненный saveObject
     * @param delete удалить файл после чтения
     * @return объект или null, если файла нет или он не читается
     */
    public static Object readObject(String name, boolean delete) {
        File file = getFile(name);
        if (!file.exists()) {
            return null;
        }
        Object result = null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            result = ois.readObject();
        } catch (Exception ex) {
            log.error("Ошибка при чтении " + file.getAbsolutePath(), ex);
        } finally {
            FileUtil.close(ois, fis);
        }
        if (delete && !file.delete()) {
            log.error("Не удалось удалить " + file.getAbsolutePath());
        }
        return result;
    }

    /**
     * Версия обновления, переданная через -Dupdate.version
     */
    public static String getUpdateBuild() {
        return SystemProp.getUpdateVersion();
    }
}
