/*
 * Forwards each keeper event to two observers, in a fixed order: the module's observer first, then
 * the external one. Either one may be null and is then skipped, for both update and
 * notifyNoMoreNeed.
 */
package ru.torteza.module.payment;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;

/**
 * Передает события хранителя двум наблюдателям: модуля оплаты и внешнему (его может не быть).
 */
public class KeeperObserverProxy implements KeeperObserver {

    /**
     * Called first in both methods; may be null.
     */
    private final KeeperObserver observer;
    /**
     * Called second; may be null when there is no external observer.
     */
    private final KeeperObserver externalObserver;

    public KeeperObserverProxy(KeeperObserver observer, KeeperObserver externalObserver) {
        this.observer = observer;
        this.externalObserver = externalObserver;
    }

    @Override
    public void update(Keeper keeper, Sum sum) {
        if (observer != null) {
            observer.update(keeper, sum);
        }
        if (externalObserver != null) {
            externalObserver.update(keeper, sum);
        }
    }

    @Override
    public void notifyNoMoreNeed() {
        if (observer != null) {
            observer.notifyNoMoreNeed();
        }
        if (externalObserver != null) {
            externalObserver.notifyNoMoreNeed();
        }
    }
}
