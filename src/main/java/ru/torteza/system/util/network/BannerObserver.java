package ru.torteza.system.util.network;

/**
 * Наблюдатель баннеров, полученных со справочником.
 */
public interface BannerObserver {
    void update(ru.torteza.reference.adv.Banner[] banners);
}
