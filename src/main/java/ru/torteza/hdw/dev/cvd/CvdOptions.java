package ru.torteza.hdw.dev.cvd;

/**
 * Параметры диспенсера карт: емкость основного и бракованного отсеков, таймаут и два флага.
 */
public class CvdOptions {

    /**
     * Параметры модели без файла params.properties: ничего не задано.
     */
    public static final CvdOptions DEFAULT = new CvdOptions(0, 0, 0, false, false);

    private final int mainCapacity;
    private final int rejectCapacity;
    private final int timeout;
    private final boolean flag1;
    private final boolean flag2;

    public CvdOptions(int mainCapacity, int rejectCapacity, int timeout, boolean flag1, boolean flag2) {
        this.mainCapacity = mainCapacity;
        this.rejectCapacity = rejectCapacity;
        this.timeout = timeout;
        this.flag1 = flag1;
        this.flag2 = flag2;
    }
}
