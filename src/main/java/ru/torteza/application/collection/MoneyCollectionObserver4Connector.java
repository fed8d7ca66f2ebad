/*
 * Listens for validator status changes. When a cassette is removed (StackOut), it turns the
 * point's collection-strategy bitmask into five step codes and passes them to
 * connector.onStackOut. Each step code is 0 when the step is off, 1 to perform it, or 2 to ask
 * first; the password code is 1 when a collector password is set, else 0. setContext and
 * setConnector must be called before the first StackOut, because both are used without null
 * checks.
 */
package ru.torteza.application.collection;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.io.utils.BU;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.system.util.CheckCollectorPwdHelper;

public class MoneyCollectionObserver4Connector implements ValidatorStatusListener {
    private MoneyCollectionHandler cashHandler;
    private MoneyCollectionHandler coinHandler;
    private ApplicationContext context;
    private Logger log;
    /**
     * Plain field, not synchronized: set while the codes are built and cleared after
     * connector.onStackOut returns.
     */
    private boolean busy;
    private Connector connector;
    
    public MoneyCollectionObserver4Connector(MoneyCollectionHandler cashHandler,
                                             MoneyCollectionHandler coinHandler) {
        if (cashHandler == null || coinHandler == null) {
            throw new IllegalArgumentException("Нуждаюсь в MoneyCollectionHandler");
        }
        this.cashHandler = cashHandler;
        this.coinHandler = coinHandler;
        this.log = Logger.getLogger("maintenance");
    }
    
    
    @Override
    public void update(ValidatorStatus status) {
        // Every status other than StackOut is ignored.
        if (status == ValidatorStatus.StackOut) {
            log.info("Произошло снятие кассеты");
            if (!busy) {
                busy = true;
    
                UserAction.getInstance().update();
    
                // Stays 0 when point options are null or unreadable, so Cash, Coin, Report and
                // Menu all end as 0.
                int strategy = 0;
                try {
                    PointOptions po = ReferenceManager.getInstance().getPointOptions();
                    if (po != null) {
                        strategy = po.getCollectionStrategy2();
                    }
                } catch (ReferenceException e) {
                }
                
                log.info("Strategy: " + BU.toHex(strategy));
                
                log.info("Шаг проверки пароля инкассатора");
                int Password = 0x00;
                if (CheckCollectorPwdHelper.checkCollectorPwdSet()) {
                    // если есть пароль на инкассацию
                    log.info("Пароль инкассатора задан");
                    Password = 0x01;
                }
                
                log.info("Шаг инкасации купюроприемника");
                int Cash = 0x00;
                // Bit 0 enables the step and bit 1 asks first. For example, 0x03 gives 2 and 0x01
                // gives 1, while 0x02 gives 0 because bit 1 alone is ignored.
                if ((strategy & (1 << 0)) > 0) {
                    log.info("Опция инкасации купюроприемника включена");
                    
                    if ((strategy & (1 << 1)) > 0) {
                        log.info("Произвести предварительный запрос");
                        Cash = 0x02;
                    } else {
                        Cash = 0x01;
                    }
                }
                
                log.info("Шаг инкасации монетоприемника");
                int Coin = 0x00;
                // Without a default coin validator, Coin stays 0 even if bits 2 and 3 are set.
                if (CashDeviceManager.getInstance().getDefaultCoinValidator() != null) {
                    if ((strategy & (1 << 2)) > 0) {
                        log.info("Опция инкасации монетоприемника включена");
    
                        if ((strategy & (1 << 3)) > 0) {
                            log.info("Произвести предварительный запрос");
                            Coin = 0x02;
                        } else {
                            Coin = 0x01;
                        }
                    }
                }
                
                log.info("Шаг печати z-отчета. Тип принтера: " + context.getPrinterQueue().getPrinterType());
                int Report = 0x00;
                // Bit 4 counts only when the printer queue reports a Kkm printer; bit 5 then asks
                // first.
                if ((strategy & (1 << 4)) > 0 &&
                        context.getPrinterQueue().getPrinterType() == PrinterType.Kkm) {
                    log.info("Опция печати z-отчета включена");
                    if ((strategy & (1 << 5)) > 0) {
                        log.info("Произвести предварительный запрос");
                        Report = 0x02;
                    } else {
                        Report = 0x01;
                    }
                }
                
                log.info("Шаг перехода в главное меню");
                int Menu = 0;
                // Example with strategy 0x5D (bits 0, 2, 3, 4 and 6): Cash 1, Coin 2 if a coin
                // validator exists, Report 1 on a Kkm printer, and Menu 1.
                if ((strategy & (1 << 6)) > 0) {
                    log.info("Опция перехода в главное меню включена");
                    if ((strategy & (1 << 7)) > 0) {
                        log.info("Произвести предварительный запрос");
                        Menu = 2;
                    } else {
                        Menu = 1;
                    }
                }
                
                // The argument order is fixed by onStackOut: password, cash, coin, report, menu.
                connector.onStackOut(Password,Cash, Coin, Report, Menu);
                
                
                busy = false;
            } else {
                log.error("Обрабатывается предыдущая stack инкассация ");
            }
        }
    }
    
    public void setContext(ApplicationContext context) {
        this.context = context;
    }
    
    public void setConnector(Connector connector) {
        this.connector = connector;
    }
}
