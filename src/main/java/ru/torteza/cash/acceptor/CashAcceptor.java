package ru.torteza.cash.acceptor;

import java.io.File;
import java.util.Set;

import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;

/**
 * Интерфейс драйвера купюроприемника/монетоприемника
 *
 */
public interface CashAcceptor {

    /**
     * Включает купюроприемник и принимает купюры из заданного набора в пределах
     * лимита наброса. Набросом считается факт заприходования купюры
     * соответствующий ей сумме
     *
     * @param bills купюры к приему
     * @param coins монетки к приему
     */
    public void enable(Set<CashUnit> bills, Set<CashUnit> coins);

    /**
     * Выключает купюроприемник. В выключенном состоянии приемник не принимает
     * ни купюр ни монет
     */
    public void disable();

    /**
     * Устанавливает максимальный размер наброса. Последующие набросы не будут
     * превышать установленного лимита.
     */
    public void setMaxSum(Sum s);

    /**
     * The interface fixes no unit for this timeout; its meaning comes from the implementing
     * driver.
     */
    public int getExtraTimeout();

    /**
     * Loads firmware from the given file and reports progress and outcome through the listener,
     * since the method returns nothing.
     */
    public void updateFirmware(File file, UpdateFirmwareListener listener);

    /**
     * Gives access to the underlying driver control object.
     */
    public DriverControl getDriverControl();
}
