package ru.torteza.reference.menu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torteza.reference.service.ScreenType;
import ru.torteza.reference.service.ServiceType;

/**
 * Меню.
 * <p>
 * Класс содержит в себе все Услуги (ServiceType), 
 * разбитые по категориям.
 * <p>
 */
public class Menu implements Serializable {

    /**
     * A bit in flags. Test it with (getFlags() & USE_HOTKEY_RATES) != 0, since other bits may be
     * set alongside it.
     */
    public static final int USE_HOTKEY_RATES = 0x01;
    private static final long serialVersionUID = -8447220616430114608L;
    private ServiceType[] types;
    private String iface;
    private String iclass;
    private ScreenType screenType;
    private String menuDesign;
    private int flags;
    /**
     * Short, so null means unset, as distinct from 0.
     */
    private Short autoassignFreeHotkeys;

    /**
     * Экран терминала, на котором расположено меню.
     */
    public ScreenType getScreenType() {
        return screenType;
    }

    /**
     * Экран терминала, на котором расположено меню.
     * @param screenType
     */
    public void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
    }

    /**
     * Категории услуг.
     * <p>
     * Специальные категории ServiceType:
     * name начинается с "#" - специальная категория, которая не выводится в меню
     * <p>
     * Если свойство "hidden" для Категории отмечено,
     * такие Категории не возвращаются методом getVisibleTypes.
     */
    public ServiceType[] getTypes() {
        // Returns the stored array itself, so changes made by callers show up in this Menu.
        return types;
    }

    /**
     * Возвращает видимые пользователю категории.
     */
    public ServiceType[] getVisibleTypes() {
        // Always returns a new array, never null. It is empty when types is null.
        List<ServiceType> nTypes = new ArrayList<>();
        if (types != null) {
            for (ServiceType st : types) {
                // The "#" and hidden checks apply only when the name is non-null, so a category
                // with a null name is always kept, even if marked hidden.
                if (st.getName() != null && (st.getName().startsWith("#") || st.getHidden())) {
                    continue;
                }
                nTypes.add(st);
            }
        }
        return nTypes.toArray(new ServiceType[nTypes.size()]);
    }

    /**
     * Услуги сгруппированные по Категориям.
     * @see #getVisibleTypes() 
     */
    public void setTypes(ServiceType[] types) {
        this.types = types;
    }

    public String getIclass() {
        return iclass;
    }

    public void setIclass(String iclass) {
        this.iclass = iclass;
    }

    public String getIface() {
        return iface;
    }

    public void setIface(String iface) {
        this.iface = iface;
    }

    public String getMenuDesign() {
        return menuDesign;
    }

    public void setMenuDesign(String menuDesign) {
        this.menuDesign = menuDesign;
    }

    /**
     * Опции Меню.
     * @see #USE_HOTKEY_RATES
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Опции Меню.
     * @see #USE_HOTKEY_RATES
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Short getAutoassignFreeHotkeys() {
        return autoassignFreeHotkeys;
    }

    public void setAutoassignFreeHotkeys(Short autoassignFreeHotkeys) {
        this.autoassignFreeHotkeys = autoassignFreeHotkeys;
    }

    @Override
    public String toString() {
        // Only types and screen type appear. iface, flags and the other fields are omitted.
        return "Menu[types=" + Arrays.toString(types) + ", screen-type=" + screenType + "]";
    }
}
