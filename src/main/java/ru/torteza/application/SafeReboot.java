/*
 * Carries out reboot, power-off and software-restart requests on one daemon thread by ending the
 * JVM with an exit code once the terminal is idle. Request methods only store the action in
 * volatile fields and wake the thread through the shared lock. The thread waits up to ten minutes,
 * then up to another sixty, for the module type from onChange to be 0 or 1 with no current keeper
 * or an empty sum, and an error code of 13 keeps it waiting. Then it pauses briefly and exits
 * regardless.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.cash.Keeper;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.system.util.DaemonUtil;

public class SafeReboot implements ModuleTypeListener {

    /**
     * RESTART_FOR_UPDATE is passed to restart(int) by the update listener and becomes the process
     * exit code.
     */
    public final static int RESTART_FOR_UPDATE=17;
    public final static int POWEROFF=15;
    public final static int ACTION_REBOOT = 1;
    public final static int ACTION_RESTART = 2;
    public final static int ACTION_POWEROFF = 3;

    /**
     * Created eagerly, so the checker thread starts when the class is first loaded.
     */
    private static SafeReboot instance = new SafeReboot();
    private volatile int moduleType;
    /**
     * The last request wins: a later call overwrites an earlier action before the checker reads
     * it.
     */
    private volatile int action;
    private volatile int restartCode;
    private volatile String restartCause;

    private Logger log;
    private final Object sync = new Object();

    private SafeReboot(){
        log = Logger.getLogger("app");
        Thread th = new Thread(new Checker(), "SaveRebootChecker");
        th.setDaemon(true);
        th.start();
    }

    public static SafeReboot getInstance(){
        return instance;
    }

    public void reboot(){
        log.info("Set reboot flag");
        action = ACTION_REBOOT;
        // The action is written before notifyAll, so the woken checker sees it.
        synchronized(sync){
            sync.notifyAll();
        }
    }

    public void poweroff(){
        log.info("Set poweroff flag");
        action = ACTION_POWEROFF;
        synchronized(sync){
            sync.notifyAll();
        }
    }

    public void restart(int code){
        log.info("Set restart software flag, code: "+code);
        action = ACTION_RESTART;
        restartCode = code;
        synchronized(sync){
            sync.notifyAll();
        }
    }

    /**
     * Leaves restartCode as it is (0 unless set earlier); the cause is written as an exit flag
     * before exiting.
     */
    public void restart(String cause){
        log.info("Set restart software flag, cause: "+cause);
        action = ACTION_RESTART;
        restartCause = cause;
        synchronized(sync){
            sync.notifyAll();
        }
    }

    public void onChange(int moduleType) {
        this.moduleType = moduleType;
    }

    private class Checker implements Runnable{

        public void run() {
            log.info("Thread Start");
            boolean waitAlways = false;
            while (!Thread.currentThread().isInterrupted()){
                try {
                    synchronized(sync){
                        // On the first pass it waits only if no action is set yet, so a request
                        // made before the thread started is not lost; after that it always waits
                        // for a new notification.
                        if (waitAlways || action == 0) {
                            sync.wait();
                        }
                    }
                    waitAlways = true;

                    // The fields are read once, so a request that arrives during the idle wait
                    // does not change the action being carried out.
                    int act = action;
                    int exitCode = restartCode;
                    String exitCause = restartCause;

                    if (act > 0){
                        log.info("Process action "+act+" with code "+exitCode);

                        String currentReason = "";
                        // 600 checks one second apart, about ten minutes, leaving early once idle.
                        for (int i=0;i<10*60;i++){ // ждем до 10 минут
                            Keeper k = Session.getInstance().getCurrentKeeper();
                            if ((moduleType == 1 || moduleType == 0) && (k == null || k.getSum().isEmpty())) {
                                break;
                            }
                            String reason = ""+moduleType+" "+k;
                            if (!currentReason.equals(reason)) {
                                currentReason = reason;
                                log.info("Wait reason: "+reason);
                            }
                            Thread.sleep(1000);
                        }

                        // 120 checks 30 s apart, about an hour; while error code 13 is reported,
                        // the idle test is not made.
                        for (int i=0;i<60*2;i++){ // ждем до 60 минут
                            int error = StateFacade.getState().getErrorCode();
                            if(error==13){
                                String reason = ""+moduleType+", error="+error;
                                if (!currentReason.equals(reason)) {
                                    currentReason = reason;
                                    log.info("Wait reason: "+reason);
                                }
                                Thread.sleep(30*1000);
                            }else{
                                Keeper k = Session.getInstance().getCurrentKeeper();
                                if ((moduleType == 1 || moduleType == 0) && (k == null || k.getSum().isEmpty())) {
                                    break;
                                }
                                String reason = ""+moduleType+" "+k;
                                if (!currentReason.equals(reason)) {
                                    currentReason = reason;
                                    log.info("Wait reason: "+reason);
                                }
                                Thread.sleep(30 * 1000);
                            }
                        }

                        log.info("Software in main menu");
                        Thread.sleep(5000);

                        // Reboot exits with status 20, restart with the stored code, and any other
                        // action with 21.
                        if (act==ACTION_REBOOT) {
                            System.exit(20);
                        }
                        else if (act==ACTION_RESTART) {
                            log.info("Exit");
                            if(exitCause!=null){
                                DaemonUtil.createExitFlag(exitCause);
                            }
                            System.exit(exitCode);
                        }else {
                            System.exit(21);
                        }
                    }
                } catch (InterruptedException ex) {
                    // An interrupt ends the loop; any other throwable is logged and the thread
                    // goes back to waiting.
                    log.error(ex, ex);
                    Thread.currentThread().interrupt();
                }catch (Throwable ex){
                    log.error(ex, ex);
                }
            }
            log.info("Thread Stop");
        }
    }
}
