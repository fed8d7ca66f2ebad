/*
 * Holds one node of a tree of service types: display data, localizations keyed by String, attached
 * menu items and an array of subtypes that are themselves ServiceType nodes. Two filter methods
 * build fresh arrays for display. One drops subtypes that are hidden or whose name starts with
 * '#'. The other drops menu items whose isHideUnactive is true. Identity for equals and hashCode
 * is the numeric id only, so nodes can serve as set members or map keys by id.
 */
package ru.torteza.reference.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.torteza.reference.menu.MenuGroupKey;
import ru.torteza.reference.menu.MenuItem;

/**
 * Тип услуг
 *
 */
public class ServiceType implements Serializable {


    /**
     * An explicit serialVersionUID keeps Java deserialization from rejecting stored objects after
     * compatible class changes; changing the value breaks reading such streams.
     */
    static final long serialVersionUID = 2570599596431724224L;
    /**
     * Ид
     */
    private int id;
    /**
     * Название
     */
    private String name;
    /**
     * Иконка
     */
    private String image;
    /**
     * Стиль-класс
     */
    private String style;

    /**
     * Порядковый номер группы
     */
    private short sortOrder;
    /**
     * Локализации
     */
    private Map<String, ServiceTypeLang> langs;
    /**
     * Подключенные пункты меню
     */
    private MenuItem[] menuItems;
    /**
     * Подтипы
     */
    private ServiceType[] types;
    /**
     * Приглашение к действию
     */
    private String invitation;
    /**
     * Тип экрана
     */
    private ScreenType screenType;
    /**
     * Номер горячей клавиши
     */
    private Short hotkeyPosition;
    /**
     * Блокировать услуги данного типа
     */
    private Boolean blocked;
    /**
     * Описание
     */
    private String desc;

    /**
     * Label для типа услуги
     */
    private Integer label;
    /**
     * признак скрытого типа услуг. Не попадает в список видимых подтипов.
     */
    private boolean hidden;

    private List<MenuGroupKey> menuGroupKeys;

    /**
     * Every other field keeps its default: id 0, sortOrder 0, hidden false and null arrays, so
     * both visible-list methods return empty arrays.
     */
    public ServiceType(String name) {
        this.name = name;
    }

    /**
     * Builds a nameless container holding only the given subtypes; the array reference is stored
     * as passed, so later changes to it show through getTypes and getVisibleTypes.
     */
    public ServiceType(ServiceType[] types) {
        this.types = types;
    }

    public ServiceType() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Map<String, ServiceTypeLang> getLangs() {
        return langs;
    }

    public void setLangs(Map<String, ServiceTypeLang> langs) {
        this.langs = langs;
    }

    public MenuItem[] getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(MenuItem[] menuItems) {
        this.menuItems = menuItems;
    }

    /**
     * Builds a new array on each call, keeping items whose isHideUnactive() is false in their
     * original order; a null menuItems yields an empty array, never null.
     */
    public MenuItem[] getVisibleMenuItems() {
        List<MenuItem> nTypes = new ArrayList<>();
        if (menuItems != null) {
            for (MenuItem st : menuItems) {
                if (!st.isHideUnactive()) {
                    nTypes.add(st);
                }
            }
        }
        return nTypes.toArray(new MenuItem[nTypes.size()]);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ServiceType[] getTypes() {
        return types;
    }


    /**
     * Worked cases: name "#a" is dropped, name "a" with hidden true is dropped, name "a" with
     * hidden false is kept, and a null name is kept whatever hidden says, because the null check
     * short-circuits the rest. The result is a fresh array, empty when types is null.
     */
    public ServiceType[] getVisibleTypes() {
        List<ServiceType> nTypes = new ArrayList<>();
        if (types != null) {
            for (ServiceType st : types) {
                if (st.getName() == null || (!st.getName().startsWith("#") && !st.getHidden())) {
                    nTypes.add(st);
                }
            }
        }
        return nTypes.toArray(new ServiceType[nTypes.size()]);
    }

    public void setTypes(ServiceType[] types) {
        this.types = types;
    }

    public short getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(short sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    public ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
    }

    public Short getHotkeyPosition() {
        return hotkeyPosition;
    }

    public void setHotkeyPosition(Short hotkeyPosition) {
        this.hotkeyPosition = hotkeyPosition;
    }

    /**
     * Boolean wrapper, so null means the flag was never set, distinct from false; unboxing it
     * directly throws when null.
     */
    public Boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getLabel() {
        return label;
    }

    public void setLabel(Integer label) {
        this.label = label;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public List<MenuGroupKey> getMenuGroupKeys() {
        return menuGroupKeys;
    }

    public void setMenuGroupKeys(List<MenuGroupKey> groupKeys) {
        this.menuGroupKeys = groupKeys;
    }

    /**
     * Equality rests on id alone, so nodes with different names or subtypes but the same id are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof ServiceType) {
            ServiceType oth = (ServiceType) obj;
            return id == oth.id;
        }
        return false;
    }

    /**
     * The hash is built from id alone, as equals compares id alone. For example, id 1 gives
     * 47 * 5 + 1 = 236.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 47 * hash + this.id;
        return hash;
    }

    @Override
    public String toString() {
        return "ServiceType[id=" + id + ",name="+name+",sort=" + sortOrder + ",lang=" + langs + ",screen=" + screenType + ",label=" + label + ",hidden=" + hidden + "]";
    }
}
