/*
 * Base class for server connectors. Subclasses implement the online and offline calls and
 * checkServerAddresses, and they call the protected notify methods to pass events to registered
 * observers. Each kind of observer has its own list. Observers can be added from any thread while
 * a notification runs. A notification walks a snapshot of its list, so an observer added during
 * delivery misses that round.
 */
package ru.torteza.srv.connector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.torteza.reference.adv.Banner;
import ru.torteza.system.util.network.BannerObserver;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RefVersionObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Связь с сервером: все серверные вызовы плюс рассылка наблюдателям состояния связи, версии
 * справочника, статуса терминала и баннеров.
 */
public abstract class ServerInterface implements OnlineInterface, OfflineInterface {

    /**
     * Copy-on-write lists let observers register during delivery without
     * ConcurrentModificationException. No observer is ever removed, and duplicates are kept, so an
     * observer added twice is notified twice.
     */
    private final List<NetObserver> netObservers = new CopyOnWriteArrayList<NetObserver>();
    private final List<RefVersionObserver> refVersionObservers = new CopyOnWriteArrayList<RefVersionObserver>();
    private final List<RemoteStatusObserver> remoteStatusObservers = new CopyOnWriteArrayList<RemoteStatusObserver>();
    private final List<BannerObserver> bannerObservers = new CopyOnWriteArrayList<BannerObserver>();

    /**
     * Повторно проверяет адреса сервера, бывшие в ошибке.
     */
    public abstract void checkServerAddresses();

    public void addNetObserver(NetObserver observer) {
        netObservers.add(observer);
    }

    public void addRefVersionObserver(RefVersionObserver observer) {
        refVersionObservers.add(observer);
    }

    public void addRemoteStatusObserver(RemoteStatusObserver observer) {
        remoteStatusObservers.add(observer);
    }

    public void addBannerObserver(BannerObserver observer) {
        bannerObservers.add(observer);
    }

    /**
     * Observers are called in registration order with netError true on a connection failure. If
     * one observer throws, the loop stops and later observers are not notified.
     */
    protected void notifyStatus(boolean netError) {
        for (NetObserver o : netObservers) {
            o.update(netError);
        }
    }

    protected void notifyRefVersion(long version) {
        for (RefVersionObserver o : refVersionObservers) {
            o.update(version);
        }
    }

    protected void notifyRemoteStatus(int remoteStatus) {
        for (RemoteStatusObserver o : remoteStatusObservers) {
            o.update(remoteStatus);
        }
    }

    protected void notifyBanners(Banner[] banners) {
        for (BannerObserver o : bannerObservers) {
            o.update(banners);
        }
    }
}
