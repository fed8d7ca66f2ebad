/*
 * Plain bean for a version of the ported-numbers database. It holds the file CRC, the version
 * number and the bounds of the versions for which the update server has patches. It only stores
 * these four longs and prints them.
 */
package ru.torteza.module.input.mobile;

/**
 * Версия базы перебежчиков: CRC файла, номер версии и диапазон версий, для которых есть патчи
 * (minVersion - maxVersion) на сервере обновлений.
 */
public class DefectorsVersion {

    private long crc;
    private long version;
    private long minVersion;
    private long maxVersion;

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(long minVersion) {
        this.minVersion = minVersion;
    }

    public long getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(long maxVersion) {
        this.maxVersion = maxVersion;
    }

    @Override
    public String toString() {
        // Example output: DefectorsVersion{crc=7, version=5, min=2, max=4}.
        return "DefectorsVersion{crc=" + crc + ", version=" + version + ", min=" + minVersion + ", max=" + maxVersion + '}';
    }
}
