/*
 * Holds one selectable entry: a title shown to the user, the value it stands for, an optional
 * image, a Data object and a free-form map. All of these are plain mutable properties. The
 * no-argument constructor leaves every one null, and the two-argument form sets only title and
 * value.
 */
package ru.torteza.input.model.field.selector;

import java.io.Serializable;
import java.util.Map;

import ru.torteza.input.model.Data;

/**
 * Пункт селектора: заголовок, значение, картинка, данные пункта и произвольные данные
 * (customData попадают в данные модуля при выборе пункта).
 */
public class SelectorItem implements Serializable {

    public static final long serialVersionUID = 0L;

    private String title;
    private String value;
    private String image;
    private Data data;
    /**
     * Stored by reference, so the setter, the getter and the caller all share the same map.
     */
    private Map<String, Object> customData;

    public SelectorItem() {
    }

    public SelectorItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    @Override
    public String toString() {
        // Prints only title, value and image and leaves out data and customData.
        return "SelectorItem{title=" + title + ", value=" + value + ", image=" + image + '}';
    }
}
