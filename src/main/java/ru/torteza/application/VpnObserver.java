/*
 * Turns remote-status updates into VPN start and stop commands. update reads the VPN bit into the
 * desired state and raises a changed flag. A daemon thread started by the constructor checks that
 * flag every 30 seconds and sends the matching command through OsApi. Both flags are volatile
 * because update and the polling thread run on different threads.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.system.util.os.OsApi;

public class VpnObserver implements RemoteStatusObserver {

    private Logger log = Logger.getLogger("app");

    private volatile boolean vpn;

    private volatile boolean changed;

    public VpnObserver() {
        Thread th = new Thread(new Checker());
        th.setDaemon(true);
        th.start();
    }

    @Override
    public void update(int remoteStatus) {
        // Acts only when the VPN bit flips, so repeated updates with the same bit leave changed
        // untouched and send no command.
        if (this.vpn != ((remoteStatus & RemoteStatus.VPN) > 0)) {
            this.vpn = (remoteStatus & RemoteStatus.VPN) > 0;
            log.info("Новый статус VPN: " + this.vpn);
            changed = true;
        }
    }

    private class Checker implements Runnable {

        @Override
        public void run() {
            while(!Thread.currentThread().isInterrupted()) {
                if (changed) {
                    log.info("Посылаю команду управления VPN");
                    // Cleared before the command runs, so a status change during the call raises
                    // the flag again and is handled on a later pass; a failed command is only
                    // logged and is not retried.
                    changed = false;
                    try {
                        if (vpn) {
                            OsApi.getInstance().startVpn();
                        } else {
                            OsApi.getInstance().stopVpn();
                        }
                        log.info("Команда успешно выполнена");
                    } catch (Exception ex) {
                        log.error("Ошибка при работе с VPN", ex);
                    }
                }
                // A change can wait up to 30 seconds before its command is sent.
                ThreadUtil.sleep(30000);
            }
        }
    }
}
