package ru.torteza.module.payment;

import ru.torteza.cash.manager.CashManager;
import ru.torteza.reference.service.Service;

/**
 * Какие средства приема наличных разрешены услуге (биты схемы оплаты: 0x1 наличные, 0x2 карта
 * возврата сдачи, 0x4 банковская карта).
 */
public class CashMobuleHelper {

    private CashMobuleHelper() {
    }

    /**
     * Можно ли внести карту возврата сдачи (пин-код): услуга ее принимает, а если уже внесены
     * наличные, то услуга принимает и наличные.
     */
    public static boolean isAllowCBC(Service service, boolean cashInserted) {
        int flags = service.getPaymentSchemaFlags();
        return (flags & 0x2) > 0 && (!cashInserted || (flags & 0x1) > 0);
    }

    /**
     * Маска устройств для CashManager.enable. Купюро- и монетоприемник включаются, если услуга
     * принимает наличные (или схема оплаты не задана), а при оплате только картой возврата - когда
     * карта уже внесена и остаток доплачивается наличными.
     */
    public static int getAllowDevices(Service service, boolean cbcInserted) {
        int flags = service.getPaymentSchemaFlags();
        int devices = 0;
        if ((flags & 0x2) > 0) {
            devices |= CashManager.CBC_DEVICE;
        }
        if ((flags & 0x1) > 0 || (flags & 0x3) == 0 || cbcInserted) {
            devices |= CashManager.CASH_DEVICE | CashManager.COIN_DEVICE;
        }
        return devices;
    }
}
