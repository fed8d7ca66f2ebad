package ru.torteza.hdw.dev.cvd;

/**
 * Описание модели диспенсера карт: битовая маска возможностей (features из params.properties).
 */
public class CvdDescriptor {

    /**
     * Описание модели, для которой нет params.properties: без возможностей.
     */
    public static final CvdDescriptor DEFALT = new CvdDescriptor(0);

    private final int features;

    public CvdDescriptor(int features) {
        this.features = features;
    }
}
