/*
 * A background loop that moves surplus coins out of the cash box through the hopper. run builds a
 * target Keeper from per-nominal limits in configuration. It then repeatedly checks whether any
 * nominal in the box holds at least its target plus the configured flow count. When that holds,
 * the current module has type 1 and UserAction reports 20 elapsed, it shows a wait screen and
 * starts the flow-down. A listener hides the wait screen on error or result. The loop runs until
 * the thread is interrupted.
 */
package ru.torteza.application;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.module.Module;
import ru.torteza.system.util.ThreadUtil;

public class HopperThrowDownThread implements Runnable {

    private ApplicationContext context;
    private CashBox box;
    private Logger log = Logger.getLogger("app");
    /**
     * 120000 ms: the pause between checks, and also the pause after a flow-down starts.
     */
    private long TIMEOUT = 120000;//2 minute
    /**
     * Created once in the constructor and reused for every flow-down.
     */
    private final WaitScreen waitScreen;

    public HopperThrowDownThread(ApplicationContext context, CashBox box) {
        this.context = context;
        this.box = box;
        waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    }

    public void run() {

        CashUnit[] coinUnits = CashFactory.getDefaultInstance().getCoinUnits();
        if (coinUnits == null || coinUnits.length == 0) {
            return;
        }
        Keeper target = new Keeper();
        //read from config file
        for (CashUnit cu : coinUnits) {
            // The key is "hopper.flowdown.limit" followed by the nominal's basic sum; for basic
            // sum 100 it ends in "limit100". Nominals with no limit or a limit of 0 stay out of
            // the target, so they never trigger a flow-down.
            int lim = AppDefaults.getInstance().getIntegerValue("hopper.flowdown.limit" + cu.getNominal().getBasicSum(), 0);
            if (lim > 0) {
                target.addCash(cu, AppDefaults.getInstance().getIntegerValue("hopper.flowdown.limit" + cu.getNominal().getBasicSum(), 0));
            }
        }

        IHopper hopper = Hopper.getDefaultHopper();
        int flowCount = AppDefaults.getInstance().getIntegerValue("hopper.flowdown.count", 0);
        // With no hopper or a flow count of 0 or less, the thread ends at once.
        if (hopper == null || flowCount <= 0) {
            return;
        }

        while (!Thread.currentThread().isInterrupted()) {
            if (isNeedFlowDown(target, flowCount)) {
                //соблюдаем условие запуска
                Module mm = context.getModuleStore().getModule();
                // When these conditions are not met, the thread waits 10 s and checks again,
                // skipping the two-minute pause.
                if (mm != null && mm.getType() == 1 && UserAction.getInstance().isElapsed(20)) {
                    try {
                        waitScreen.setText(B.get("Dialog.wait.hopper-service"));
                        context.showWait(waitScreen);
                        hopper.flowDownCoins(target, new LocalDispenseListner());
                        // After this sleep, control falls through to the sleep at the end of the
                        // loop, so 240000 ms pass before the next check.
                        ThreadUtil.sleep(TIMEOUT);
                    } catch (Throwable ex) {
                        log.error(ex, ex);
                        // The wait screen is hidden if starting the flow-down throws.
                        context.showWait(null);
                    }
                } else {
                    log.info("Wait MainMenu and timeout 20 sec");
                    ThreadUtil.sleep(10000);
                    continue;
                }
            }
            ThreadUtil.sleep(TIMEOUT);
        }
    }

    private boolean isNeedFlowDown(Keeper target, int limit) {
        log.info("is need");
        Keeper keeper = box.getKeeper();
        // Returns false when the box has no keeper or holds nothing.
        if (keeper == null || keeper.getSum().isEmpty()) {
            return false;
        }
        for (CashUnit cu : keeper.getCashUnits().keySet()) {
            Integer count = target.getCashUnits().get(cu);
            log.info("c " + count + " " + keeper.getCashUnits().get(cu));
            // For example, with a target of 200 and a flow count of 50, a count of 250 or more
            // triggers a flow-down. Nominals in the box but not in the target are skipped.
            if (count != null && keeper.getCashUnits().get(cu) >= count + limit) {
                log.info("CoinBox contains " + keeper.getCashUnits().get(cu) + " coins of " + cu.getNominal() + ". Need to flow down.");
                return true;
            }
        }
        return false;
    }

    private class LocalDispenseListner extends DispenseAdapter {

        @Override
        public void onError() {
            context.showWait(null);
        }

        @Override
        public void onProcess(int sumDispensed) {
            // UserAction is updated for each dispensed amount reported during the flow-down.
            UserAction.getInstance().update();
        }

        @Override
        public void onResult(Keeper keeper) {
            context.showWait(null);
        }
    }
}
