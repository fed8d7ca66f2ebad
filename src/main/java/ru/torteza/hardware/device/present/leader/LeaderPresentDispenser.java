/*
 * Drives a networked Leader present dispenser. Callers queue present counts through givePresent. A
 * thread running run() first reports device info, then loops until interrupted. In each pass it
 * polls the device status, maps it to a numeric Status for the listener, and dispenses any queued
 * count one present at a time. The blocking queue is the only hand-off between the calling threads
 * and the worker thread.
 */
package ru.torteza.hardware.device.present.leader;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.present.Dispenser;
import ru.torteza.hardware.device.present.DispenserNetworkOptions;
import ru.torteza.hardware.device.present.DispenserOptions;
import ru.torteza.hardware.device.present.Status;
import ru.torteza.hardware.device.present.StatusListener;

public class LeaderPresentDispenser extends Dispenser {
    private DispenserOptions pdo;
    private DispenserNetworkOptions pnc;
    private StatusListener statusListener;
    private DeviceInfoListener infoListener;
    private BlockingQueue<Integer> queue;
    private LeaderApi api;
    private Logger log;
    /**
     * Last status code read by the worker thread.
     */
    private int status;

    public LeaderPresentDispenser(DispenserOptions pdo, DispenserNetworkOptions pnc, StatusListener statusListener, DeviceInfoListener infoListener) {
        if (pdo == null)
            throw new NullPointerException("PresentDispenserOptions");
        if (statusListener == null)
            throw new NullPointerException("StatusListener");
        if (infoListener == null)
            throw new NullPointerException("DeviceInfoListener");


        this.pdo = pdo;
        this.pnc = pnc;
        this.statusListener = statusListener;
        this.infoListener = infoListener;

        api = new LeaderApi(pnc!=null&&pnc.getHost()!=null&&!pnc.getHost().isEmpty()?pnc.getHost():"127.0.0.1", pnc!=null&&pnc.getPort()!=null&&pnc.getPort()>0?pnc.getPort():20000);
        queue = new LinkedBlockingQueue<Integer>();
        log = Logger.getLogger("present");

    }

    @Override
    public void givePresent(int count) {
        // Each request must be 1 to 100 presents.
        if (count <= 0 || count > 100)
            throw new IllegalArgumentException("Count must be in range 1..100");
        // The queue is unbounded, so add does not block. The worker thread takes the count on its
        // next poll.
        queue.add(count);
    }

    @Override
    public int getPresentCost(int count) {
        // Price is the configured unit cost times count. For example, a cost of 15 and a count of
        // 3 gives 45.
        return pdo.getCost() * count;
    }

    @Override
    public void run() {
        log.info("Start thread");
        DeviceInfo di = new DeviceInfo(DeviceType.LeaderCandy);
        di.setModel("Конфетница лидер");
        di.setVendor("Лидер");
        infoListener.onDeviceInfo(di);
        try {

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    status = api.getStatus();
                    log.info("Status="+StatusMessages.get(status));
                    // OK maps to 0, CONN to 1, JAMM to 2, EMPTY2 to 3 and EMPTY to 4. Every other
                    // code, including BUSY, STALL and ERROR, maps to 10.
                    if (status == LeaderApi.STATUS_OK) {
                        statusListener.onStatus(new Status(0));
                    } else if (status == LeaderApi.STATUS_JAMM) {
                        statusListener.onStatus(new Status(2));
                    } else if (status == LeaderApi.STATUS_EMPTY) {
                        statusListener.onStatus(new Status(4));
                    } else if (status == LeaderApi.STATUS_EMPTY2) {
                        statusListener.onStatus(new Status(3));
                    } else if (status == LeaderApi.STATUS_CONN) {
                        statusListener.onStatus(new Status(1));
                    } else {
                        statusListener.onStatus(new Status(10));
                    }
                    // Waits up to 10 seconds for a request. This wait sets how often the status is
                    // polled when nothing is queued.
                    Integer cnt = queue.poll(10, TimeUnit.SECONDS);
                    if (cnt != null) {
                        log.info("Needs to give "+cnt+" presents");
                        // Each present is a separate givePresent call on its own connection, with
                        // a one-second pause between them. A false result is only logged.
                        for (int i=0; i<cnt; i++) {
                            log.info("Give present "+i+", result: "+api.givePresent());
                            Thread.sleep(1000);
                        }
                        log.info("Done");
                    }
                } catch (IOException ex) {
                    // Any I/O failure in status polling or dispensing is reported as a connection
                    // error (Status 1). The worker then waits a second before polling again.
                    statusListener.onStatus(new Status(1));
                    log.error(ex);
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException ex) {
            // poll or sleep was interrupted, which ends the loop. Restoring the interrupt flag
            // keeps the interruption visible to the thread's owner.
            Thread.currentThread().interrupt();
        }
        log.info("Stop thread");
    }


}
