/*
 * Polls /sys/class/power_supply every 10 seconds and reads the online flag of the first supply
 * whose type is Mains; "0" there means battery power. When the reading changes, and on the first
 * known reading, it notifies each listener on the polling thread. If the current module's type is
 * 1, it then schedules toMainMenu on the AWT event thread. An unknown reading leaves the stored
 * state as it was. run is meant for its own thread, and interrupting that thread ends the loop.
 */
package ru.torteza.module.ups;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.module.Module;

/**
 * Следит за питанием терминала: сетевой источник (power_supply типа Mains в /sys/class/power_supply)
 * отключен - работа от ИБП. О смене режима сообщает слушателям; если терминал в главном меню,
 * меню перерисовывается, чтобы показать (или снять) блокировку.
 */
public class UPSManager implements Runnable {

    private static final UPSManager instance = new UPSManager();

    private static final File POWER_SUPPLY = new File("/sys/class/power_supply");

    private final Logger log = Logger.getLogger("maintenance");

    /**
     * Copy-on-write, so listeners can be added from other threads while run iterates over them.
     */
    private final List<UPSListener> listeners = new CopyOnWriteArrayList<UPSListener>();
    /**
     * Set from another thread; run reads it once into ctx, so the null check and the later use see
     * the same value.
     */
    private volatile ApplicationContext context;
    /**
     * Null until the first known reading, so that reading always notifies. Only the polling thread
     * touches it.
     */
    private Boolean onBattery;

    private UPSManager() {
    }

    public static UPSManager getInstance() {
        return instance;
    }

    public void addListener(UPSListener l) {
        listeners.add(l);
    }

    public void setContext(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Boolean battery = isOnBattery();
            // A null result (state unknown) never counts as a change.
            if (battery != null && !battery.equals(onBattery)) {
                onBattery = battery;
                log.info(battery ? "Питание от ИБП" : "Питание от сети");
                for (UPSListener l : listeners) {
                    if (battery) {
                        l.onBatteryMode();
                    } else {
                        l.onLineMode();
                    }
                }
                final ApplicationContext ctx = context;
                if (ctx != null) {
                    Module m = ctx.getModuleStore().getModule();
                    if (m != null && m.getType() == 1) {
                        // toMainMenu is GUI work, so it is posted to the AWT event thread rather
                        // than run on the polling thread.
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                ctx.toMainMenu();
                            }
                        });
                    }
                }
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that sleep cleared, so the loop condition stops the
                // loop.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * null - сетевой источник не найден (состояние неизвестно)
     */
    private Boolean isOnBattery() {
        File[] supplies = POWER_SUPPLY.listFiles();
        // listFiles returns null when the directory is missing or cannot be read.
        if (supplies == null) {
            return null;
        }
        for (File s : supplies) {
            try {
                // The first Mains supply decides. A read error on one supply is logged at debug
                // level and the next supply is tried.
                if ("Mains".equals(read(new File(s, "type")))) {
                    // Any value other than "0" counts as line power.
                    return "0".equals(read(new File(s, "online")));
                }
            } catch (IOException ex) {
                log.debug(ex);
            }
        }
        return null;
    }

    private String read(File f) throws IOException {
        // trim drops the trailing newline that the sysfs attribute files end with.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
    }
}
