/*
 * Drives a coin acceptor with payout tubes as both a validator and a hopper, all from the single
 * loop in run. Each cycle initialises the device through CurenzaApi if needed, polls it, handles
 * one queued activity, runs any pending payout and, at most every five seconds, a diagnostic
 * check. Payout requests come from other threads through payout, which parks one operation in an
 * AtomicReference for the loop to pick up. Any exception in a cycle closes the port and ends a
 * pending payout with the coins already counted or with an error. The next cycle then initialises
 * the device again.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.MoneyUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.hopper.DispenseListener;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.algorithm.Denomination;
import ru.torteza.hardware.device.hopper.algorithm.GreedyAlgorithmCalculator;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class Driver extends Validator implements IHopper {

    /**
     * Pause between loop cycles, and between polls while waiting for the reset activity or for a
     * dispense batch to finish.
     */
    private final static long SLEEP_TIME = 500;
    private final static long DIAGNOSTIC_INTERVAL = 5_000;
    /**
     * Together with SLEEP_TIME this allows about 25 × 500 ms = 12.5 s of sleeping per dispense
     * batch before the payout fails.
     */
    private final static int COUNT_POLL_AFTER_DISPENSE = 25;
    /**
     * Gives about 10 × 500 ms = 5 s of polling for the reset activity in enable.
     */
    private final static int COUNT_POLL_AFTER_RESET = 10;

    private final SerialPort port;
    private final CurenzaApi api;
    private final DeviceInfo info;

    /* Таблица монет: индекс типа монеты -> номинал,
     * и обратная таблица: номинал в базовых единицах -> индекс типа монеты */
    private final Map<Integer, CashUnit> billTable;
    private final Map<Integer, Integer> billTableMap;
    private final CashFactory cf;
    /**
     * Holds at most one pending payout. payout sets it through compareAndSet, and the loop clears
     * it when the payout ends or fails.
     */
    private final AtomicReference<PayoutOperation> payoutOperation;
    private final GreedyAlgorithmCalculator pc;
    /**
     * Coins dispensed so far by the current payout. The error handler in run reads it to report a
     * partial result, and it is null when no payout is running.
     */
    private Keeper payoutKeeper;
    /**
     * Starts at 0, so the first diagnostic runs on the first cycle.
     */
    private long lastDiagnostic;
    /**
     * Activities not yet handled. enable, run and processPayout fill it and run drains it one per
     * cycle, all on the thread that runs the loop.
     */
    private final LinkedList<Activity> activities = new LinkedList<>();

    public Driver(SerialPort port, String currency) {
        super("coin");
        this.port = port;
        info = new DeviceInfo(DeviceType.CurrenzaC2);
        info.setPort(port.getName());
        api = new CurenzaApi(port, log);
        billTable = new HashMap<>();
        billTableMap = new HashMap<>();
        cf = CashFactory.getInstance(currency);
        pc = new GreedyAlgorithmCalculator(20);
        payoutOperation = new AtomicReference<>();
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    /**
     * Loops until the thread is interrupted; the finally block disables and closes the device
     * however the loop ends.
     */
    @Override
    public void run() {
        try {
            log.info("Start thread");
            log.info("Device type: " + DeviceType.CurrenzaC2);
            log.info("Serial params: " + port.getParams());
            boolean inited = false;
            // Цикл работы
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Включение устройства
                    if (!inited) {
                        enable();
                        inited = true;
                        notifyStatus(ValidatorStatus.Init);
                    }
                    // Опрос устройства
                    List<Activity> polledActivities = api.poll();
                    if (polledActivities != null) {
                        activities.addAll(polledActivities);
                    }
                    // Only one activity is handled per cycle, so several activities from one poll
                    // are spread over several 500 ms cycles.
                    if (!activities.isEmpty()) {
                        processPoll(activities.removeFirst());
                    }
                    // Попытка выдачи монет
                    processPayout();
                    // Диагностическая проверка
                    processDiagnostic();
                    // Пауза
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException ex) {
                    // Restore interrupted state...
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {
                    log.info("I/O error", ex);
                    // Clearing inited makes the next cycle reopen and reinitialise the device
                    // through enable.
                    inited = false;
                    api.close();
                    // getAndSet takes the operation out so it cannot be reported twice. If any
                    // coins were already dispensed, the listener gets that partial keeper through
                    // onResult; otherwise it gets onError.
                    PayoutOperation po = payoutOperation.getAndSet(null);
                    // Надо проверить что мы там вытрясли перед выключением acceptor-a
                    if (po != null) {
                        if (payoutKeeper != null && !payoutKeeper.getSum().isEmpty()) {
                            po.getListener().onResult(payoutKeeper);
                        } else {
                            po.getListener().onError();
                        }
                        payoutKeeper = null;
                    }
                    // Pauses one second before the connection-error notice and the next
                    // reinitialisation attempt.
                    ThreadUtil.sleep(1_000);
                    notifyStatus(ValidatorStatus.ConnectionError);
                }
            }
            log.info("Disable coin acceptor");
        } finally {
            // Деинициализация устройства при остановке потока
            try {
                // Останавливаем фоновой поток
                enable = false;
                api.disable();
                api.close();
            } catch (IOException ex) {
                log.error("Error on set disable", ex);
            }
            log.info("Stop thread");
        }
    }

    /**
     * Opens the port and brings the device up in this order: mdbInit, reset, wait for the reset
     * activity, enable, read identity, then read setup to rebuild both coin tables. Any
     * IOException is logged and rethrown, so run treats it as a connection error.
     */
    private void enable() throws IOException {
        try {
            log.info("Try to open device on port: " + port.getName());
            api.open();
            // Будем пытаться проиницализировать устройство 4 раза, на всякий случай
            for (int i = 3; i >= 0; i--) {
                if (api.mdbInit()) {
                    break;
                }
                if (i == 0) {
                    throw new IOException("Не удалось проинициализировать устройство");
                }
            }
            log.info("Try to reset device");
            api.reset();
            // После сброса ожидаем reset activity
            int attempts = COUNT_POLL_AFTER_RESET;
            List<Activity> polledActivities;
            log.info("Wait reset activity");
            // Activities polled while waiting stay queued for run. Trace: attempts starts at 10,
            // and a break leaves it at 0 or more. Ten polls without the reset activity end on the
            // failing test 0 > 0, which still decrements it to -1, and that is what the check
            // below detects.
            while (attempts-- > 0) {
                ThreadUtil.sleep(SLEEP_TIME);
                polledActivities = api.poll();
                if (polledActivities == null) {
                    continue;
                }
                activities.addAll(polledActivities);
                if (polledActivities.contains(Activity.CHANGER_WAS_RESET_ACTIVITY)) {
                    break;
                }
            }
            if (attempts < 0) {
                log.error("No reset status polled after " + COUNT_POLL_AFTER_RESET + " attempts");
                throw new IOException("Coin acceptor not reset after " + COUNT_POLL_AFTER_RESET + " poll");
            }
            log.info("Reset status polled");
            log.info("Enable device");
            api.enable();
            // Получаем данные об устройстве
            Info nriInfo = api.info();
            info.setPort(port.getName());
            if (nriInfo != null) {
                info.setVendor(nriInfo.getCompany());
                info.setModel(nriInfo.getModel());
                info.setSerial(nriInfo.getSerial());
                info.setFirmware(nriInfo.getSoftware());
            }
            // Получаем список соответствий валют хоппера nri индексам
            log.info("Get coin description:");
            billTable.clear();
            billTableMap.clear();
            ThreadUtil.sleep(300);
            Status status = api.setup();
            log.info("Coin acceptor status: " + status);
            // Maps each of the 16 coin type indexes to a coin unit, taking the nominal as credit
            // divided by the scaling factor; credit 10 with factor 5 gives a Sum of 2.0.
            // billTableMap is keyed by basic sum, so indexes with equal nominals share one key and
            // the highest index wins.
            for (int i = 0; i < 0x10; i++) {
                long cs = status.getCoinTypeCredit(i);
                long css = status.getCoinScalingFactor();
                Sum s = new Sum(1.0 * cs / css);
                billTable.put(i, cf.getCoinUnitByNominal(s));
                billTableMap.put(s.getBasicSum(), i);
            }
            log.info("Coin table: " + billTable);
        } catch (IOException ex) {
            log.error("I/O error", ex);
            throw ex;
        }
    }

    /**
     * Dispatches one queued activity. Slug, coin-deposited and manual-dispense types are matched
     * first, and any other type is read through its status. Only escrow request, double arrival,
     * unplugged acceptor, tube jam, ROM checksum error and coin jam lead to a notification. A null
     * activity is ignored.
     */
    private void processPoll(Activity activity) throws IOException {
        if (activity == null) {
            return;
        }
        switch (activity.getActivityType()) {
            case Activity.ACTIVITY_TYPE_SLUG:
                log.info("Number of slugs since the last activity: " + activity.getNumberOfSlugs());
                return;
            case Activity.ACTIVITY_TYPE_COINT_DEPOSITED:
                processCoinDeposited(activity);
                return;
            case Activity.ACTIVITY_TYPE_COINT_DISPENSED_MANUALLY:
                log.info("Number of coins dispensed: " + activity.getNumberOfCoinsDispenced());
                return;
            default:
                switch (activity.getStatus()) {
                    case Activity.STATUS_ESCROW_REQUEST:
                        log.info("Escrow request");
                        notifyStatus(ValidatorStatus.Ok);
                        break;
                    case Activity.STATUS_CHANGER_PAYOUT_BUSY:
                        log.debug("Changer Payout Busy");
                        break;
                    case Activity.STATUS_NO_CREDIT:
                        log.info("No Credit");
                        break;
                    case Activity.STATUS_DEFECTIVE_TUBE_SENSOR:
                        log.info("Defective Tube Sensor");
                        break;
                    case Activity.STATUS_DEFECTIVE_DOUBLE_ARRIVAL:
                        log.info("Double Arrival");
                        notifyEvent(Event.CommonReject);
                        break;
                    case Activity.STATUS_ACCEPTOR_UNPLUGGED:
                        log.info("Acceptor Unplugged");
                        notifyStatus(ValidatorStatus.StackOut);
                        break;
                    case Activity.STATUS_TUBE_JAM:
                        log.info("Tube Jam");
                        notifyStatus(ValidatorStatus.JammInStack);
                        break;
                    case Activity.STATUS_ROM_CHECKSUM_ERROR:
                        log.info("ROM Checksum Error");
                        notifyStatus(ValidatorStatus.ConnectionError);
                        break;
                    case Activity.STATUS_COINT_ROUTING_ERROR:
                        log.info("Coin Routing Error");
                        break;
                    case Activity.STATUS_CHANGER_BUSY:
                        log.debug("Changer Busy");
                        break;
                    case Activity.STATUS_CHANGER_WAS_RESET:
                        log.info("Changer was Reset");
                        break;
                    case Activity.STATUS_COIN_JAM:
                        log.info("Coin Jam");
                        notifyStatus(ValidatorStatus.JammInStack);
                        break;
                    case Activity.STATUS_POSSIBLE_CREDITED_COIN_REMOVAL:
                        log.info("Possible Credited Coin Removal");
                        break;
                    default:
                        log.debug("Получено неизвестное состояние: " + activity.getStatus());
                } // switch(status)
        } // switch(activityType)

    }

    /**
     * Данные о внесении монеты
     */
    private void processCoinDeposited(Activity activity) throws IOException {
        // Repeats the type check, so the method does nothing when given another activity type.
        if (activity.getActivityType() != Activity.ACTIVITY_TYPE_COINT_DEPOSITED) {
            return;
        }

        // Монета направлена не в кассу и не в тубы
        if (activity.getCoinRouting() != Activity.COIN_ROUTING_CASH_BOX && activity.getCoinRouting() != Activity.COIN_ROUTING_TUBES) {
            // Such coins are only reported as rejected; no dispense command is sent for them.
            notifyEvent(Event.CommonReject);
            return;
        }

        // Нет хранилища - возвращаем монету
        if (cashStorage == null) {
            log.info("Cash storage is null. Return coin");
            api.dispense(activity);
            notifyEvent(Event.CommonReject);
            return;
        }

        // A null unit covers an index with no entry in the table. In that case, as with a coin the
        // storage does not permit, the same activity is passed back to dispense.
        CashUnit coin = billTable.get(activity.getCoinType());
        if (coin != null && cashStorage.cashPermit(coin)) {
            log.info("Coin accepted: " + coin);
            cashStorage.addCash(coin);
            notifyCash(coin);
        } else {
            log.info("Coin not permitted. Return coin");
            api.dispense(activity);
            notifyEvent(Event.CommonReject);
        }
    }

    /**
     * Runs the pending payout to completion within one loop cycle. It reads the tube counts, lets
     * the greedy calculator choose coins for the requested sum, then dispenses them type by type,
     * blocking the loop while the device reports payout busy. If the device stays busy, it throws
     * IOException and leaves payoutKeeper for run to report. On success the listener gets onResult
     * and the operation is cleared.
     */
    private void processPayout() throws IOException {
        PayoutOperation po = payoutOperation.get();
        if (po == null) {
            return;
        }
        log.info("Begin payout: " + po);
        Map<Denomination, Integer> presence = new HashMap<>();
        TubeStatus status = api.tubeStatus();
        log.info("Tube status: " + status);
        // Stock per denomination comes from the tube counts of the 16 indexes; indexes without a
        // unit are skipped.
        for (int i = 0; i < 0x10; i++) {
            CashUnit cu = billTable.get(i);
            if (cu != null) {
                presence.put(new Denomination(Denomination.TYPE_COIN, cu.getNominal().getBasicSum()), status.getCoinCount(i));
            }
        }
        log.info("Presence: " + presence);
        Map<Denomination, Integer> payoutSet = pc.calculate(presence, po.getSumPayout());
        log.info("Payout set: " + payoutSet);
        // Пытаемся выбить
        payoutKeeper = new Keeper();
        for (Map.Entry<Denomination, Integer> e:payoutSet.entrySet()) {
            Integer idx = billTableMap.get(e.getKey().getNominal());
            if (idx != null) {
                int i = 0;
                while (i < e.getValue()) {
                    ThreadUtil.sleep(SLEEP_TIME);
                    // Each command asks for at most 0x0F coins, so larger counts are split: 37
                    // coins go out as 15, 15 and 7.
                    int number = Math.min(0x0F, e.getValue() - i);
                    log.info("Dispense " + number + " coin(s) of type " + idx);
                    api.dispense(idx, number);
                    i += number;
                    // Записываем факт выдачи, до ожидания, чтобы частичный результат учел эти монеты
                    for (int k = 0; k < number; k++) {
                        payoutKeeper.addCash(billTable.get(idx));
                    }
                    // polling while payout busy
                    log.info("Wait while coin acceptor is busy");
                    int attempts = COUNT_POLL_AFTER_DISPENSE;
                    List<Activity> polledActivities;
                    // Poll errors are swallowed but still use up an attempt, and the first poll
                    // without the payout-busy activity ends the wait. List.remove takes out only
                    // the first busy entry, and everything else is queued for run.
                    while (attempts-- > 0) {
                        ThreadUtil.sleep(SLEEP_TIME);
                        polledActivities = null;
                        try {
                            polledActivities = api.poll();
                        } catch (IOException ex) {}
                        if (polledActivities == null) {
                            continue;
                        }
                        boolean isPayoutBusy = polledActivities.remove(Activity.CHANGER_PAYOUT_BUSY_ACTIVITY);
                        activities.addAll(polledActivities);
                        if (!isPayoutBusy) {
                            break;
                        }
                    }
                    // As in enable, attempts is -1 only when all 25 polls failed or found the
                    // device busy.
                    if (attempts < 0) {
                        log.error("Coin acceptor still busy after " + COUNT_POLL_AFTER_DISPENSE + " poll");
                        throw new IOException("Coin acceptor still busy after " + COUNT_POLL_AFTER_DISPENSE + " poll");
                    }
                    // Reports the cumulative basic sum of everything dispensed so far, not only
                    // this batch.
                    po.getListener().onProcess(payoutKeeper.getSum().getBasicSum());
                }
            } else {
                // Denominations with no coin index are skipped, so the keeper can hold less than
                // the requested sum.
                log.error("Unknown idx for " + e.getKey());
            }
        }
        log.info("Dispensed " + payoutKeeper);
        po.getListener().onResult(payoutKeeper);
        payoutKeeper = null;
        payoutOperation.set(null);
    }

    // Периодическая диагностика устройства
    private void processDiagnostic() throws IOException {
        // Runs at most once per DIAGNOSTIC_INTERVAL. lastDiagnostic is updated before the call, so
        // after a failing diagnostic the next one also waits out the interval.
        if (System.currentTimeMillis() - lastDiagnostic > DIAGNOSTIC_INTERVAL) {
            lastDiagnostic = System.currentTimeMillis();
            DiagnosticStatus status = api.diagnostic();
            if (status.getStatus() == DiagnosticStatus.STATUS_OK) {
                notifyStatus(ValidatorStatus.Ok);
            } else {
                if (status.getStatus() == DiagnosticStatus.STATUS_TUBE_MODULE_ERROR && status.getSubStatus() == DiagnosticStatus.SUBSTATUS_CASSETE_REMOVED) {
                    notifyStatus(ValidatorStatus.StackOut);
                }
            }
        }
    }

    /**
     * Loading coins is not supported; the call does nothing.
     */
    @Override
    public void add(MoneyUnit money, int count) throws HopperException, IOException {
        // Не реализуем.
    }

    /**
     * Only queues the request, which the loop picks up on its next cycle. A null payout or
     * listener is ignored without any callback. A request made while another is pending gets
     * onError at once.
     */
    @Override
    public void payout(PayoutOperation payout) throws HopperException, IOException {
        if (payout == null || payout.getListener() == null) {
            return;
        }
        // Если выдача уже в работе, сообщаем об ошибке
        if (!payoutOperation.compareAndSet(null, payout)) {
            log.error("Other payout operation in process");
            payout.getListener().onError();
        }
    }

    /**
     * Flow-down and clearing are not performed: flowDownCoins and clear never call their listener,
     * and getKeeper returns null.
     */
    @Override
    public void flowDownCoins(Keeper keeper, DispenseListener listener) throws HopperException, IOException {}

    @Override
    public void clear(DispenseListener listener, int dest, Keeper keeper) throws HopperException, IOException {
        log.info("Ручное опустошение");
    }

    @Override
    public boolean isFlowDownSupported() {
        return false;
    }

    @Override
    public Keeper getKeeper() {
        return null;
    }
}
