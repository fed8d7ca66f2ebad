/*
 * Turns updater callbacks into update statuses and events sent through the server client. Statuses
 * 0 to 3 go through process(), which sends a status only when it differs from the last one, so
 * repeated callbacks cause no duplicate traffic. A successful update reports 2, sends size and
 * speed figures, calls ManagerPL's exit hook and asks SafeReboot for a restart with
 * RESTART_FOR_UPDATE.
 */
package ru.torteza.application;

import ru.torteza.module.utils.managerpl.ManagerPL;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateSize;

public class SystemUpdateListener implements StateListener, RemoteStatusObserver {

    private ClientInterface client;
    private Short currentStatus;

    public SystemUpdateListener(ClientInterface client) {
        if (client == null) {
            throw new NullPointerException("ClientInterface");
        }
        this.client = client;
    }

    /**
     * A remote status without the update bit resets the status to 0 only from no status, 2 or 3;
     * while 1 is active it is ignored.
     */
    public synchronized void update(int remoteStatus) {
        if (!((remoteStatus & RemoteStatus.UPDATE) != 0)
                && (currentStatus == null || currentStatus.shortValue() == 2
                   || currentStatus.shortValue() == 3)) {
            process((short) 0);
        }
    }

    public void onStart() {
        process((short) 1);
    }

    public void onSkip() {
        process((short) 2);
    }

    public void onConfirm(UpdateSize updateSize) {
        client.sendEvent(new Event(EventType.Update, 
                "Confirm update: size=" + (updateSize.getSize() / 1024) + " kB, count=" + updateSize.getCount()));
    }

    public void onProgress(String fileName, int total, int progress) {
    }

    public void onSuccess(UpdateMetric updateMetric) {
        
        process((short) 2);
        
        String duration = String.format("%.2f", updateMetric.getDuration() * 1.0 / 1000);
        // Speed in kB/s: bytes / 1024 * 1000 / ms, e.g. 2 048 000 bytes in 4 000 ms gives 500.00.
        String speed = String.format("%.2f", updateMetric.getSize() * 1.0 / 1024 * 1000 / updateMetric.getDuration());
        client.sendEvent(new Event(EventType.Update, 
                "Update success: size=" + updateMetric.getSize() / 1024 + " kB, count=" + updateMetric.getCount() + 
                ", duration=" + duration + " s, speed=" + speed + " kBps"));
        
        ManagerPL.getInstance().onExit();
        // The restart is requested last, after the event is sent; SafeReboot exits with this code
        // once the terminal is idle.
        SafeReboot.getInstance().restart(SafeReboot.RESTART_FOR_UPDATE);
    }

    public void onCancel() {
        process((short) 3);
    }

    public void onLocalError(Exception ex, UpdateMetric updateMetric) {
        process((short) 3);
        client.sendEvent(new Event(EventType.UpdateFault, "Update error: " + ex.getMessage()));
    }

    public void onGlobalError(Exception ex) {
        process((short) 3);
        client.sendEvent(new Event(EventType.UpdateFault, "Update failure: " + ex.getMessage()));
    }

    private synchronized  void process(short status) {
        // A null currentStatus also passes, so the first status is always sent.
        if (currentStatus == null || currentStatus.shortValue() != status) {
            currentStatus = status;
            client.sendUpdateStatus(new UpdateState(status, (short) 0));
        }
    }
}
