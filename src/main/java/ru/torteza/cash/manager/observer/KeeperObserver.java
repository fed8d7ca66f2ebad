package ru.torteza.cash.manager.observer;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;

/**
 * Наблюдатель за поступлением средств в хранитель.
 */
public interface KeeperObserver {

    /**
     * Состояние хранителя изменилось.
     */
    void update(Keeper keeper, Sum sum);

    /**
     * Больше средств не требуется.
     */
    void notifyNoMoreNeed();
}
