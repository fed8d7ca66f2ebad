/*
 * Describes one menu group: its id, display strings and style, per-language entries, ordering and
 * flags, the menu items it holds and its child groups. Groups nest through the types array, so a
 * whole menu is a tree of these objects, and code walks it by recursing into each child. JAXB
 * binds the fields directly. setLangs is the only setter that copies its input; every other setter
 * and getter passes references through.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.reference.service.Service;

/**
 * Группа услуг меню.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceTypeStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String image;
    private String style;
    /**
     * The map is keyed by string, with one ServiceTypeLang per key.
     */
    private HashMap<String, ru.torteza.reference.service.ServiceTypeLang> langs;
    private String name;
    /**
     * Boxed Short, so null can stand for "no hotkey position", while sortOrder is a primitive that
     * always has a value, 0 by default.
     */
    private Short hotkeyPosition;
    private String invitation;
    private short sortOrder;
    private ru.torteza.reference.service.ScreenType screenType;
    /**
     * Boxed Boolean, so it has three states: null, true and false. Unboxing a null into boolean
     * throws NullPointerException, so callers need a null check; the same holds for hidden.
     */
    private Boolean blocked;
    private String desc;
    /**
     * Boxed Integer; null when absent rather than 0.
     */
    private Integer label;
    private Boolean hidden;
    /**
     * Starts as an empty list, so a new group can take keys through add without a null check;
     * setMenuGroupKeys can still set it to null.
     */
    private ArrayList<MenuGroupKeyStub> menuGroupKeys = new ArrayList<MenuGroupKeyStub>();
    private MenuItemStub[] menuItems;
    /**
     * Child groups of the same type. A recursive walk stops only at a group whose types is null or
     * empty; nothing here limits the depth.
     */
    private ServiceTypeStub[] types;

    public ServiceTypeStub() {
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

    /**
     * Returns the stored copy itself, so changes made through it do alter this group.
     */
    public HashMap<String, ru.torteza.reference.service.ServiceTypeLang> getLangs() {
        return langs;
    }

    /**
     * Accepts any Map but keeps a new HashMap with the same entries, so later changes to the
     * caller's map do not reach this group; null stays null. The ServiceTypeLang values are
     * shared, not copied.
     */
    public void setLangs(java.util.Map<String, ru.torteza.reference.service.ServiceTypeLang> langs) {
        this.langs = langs == null ? null : new HashMap<String, ru.torteza.reference.service.ServiceTypeLang>(langs);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Short getHotkeyPosition() {
        return hotkeyPosition;
    }

    public void setHotkeyPosition(Short hotkeyPosition) {
        this.hotkeyPosition = hotkeyPosition;
    }

    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    public short getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(short sortOrder) {
        this.sortOrder = sortOrder;
    }

    public ru.torteza.reference.service.ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenType(ru.torteza.reference.service.ScreenType screenType) {
        this.screenType = screenType;
    }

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

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns the live list; adding to or removing from it changes this group.
     */
    public ArrayList<MenuGroupKeyStub> getMenuGroupKeys() {
        return menuGroupKeys;
    }

    /**
     * Stores the given list itself, null included, replacing the initial empty list.
     */
    public void setMenuGroupKeys(ArrayList<MenuGroupKeyStub> menuGroupKeys) {
        this.menuGroupKeys = menuGroupKeys;
    }

    public MenuItemStub[] getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(MenuItemStub[] menuItems) {
        this.menuItems = menuItems;
    }

    public ServiceTypeStub[] getTypes() {
        return types;
    }

    /**
     * Stores the child array as given; passing null makes this group a leaf for recursive walks.
     */
    public void setTypes(ServiceTypeStub[] types) {
        this.types = types;
    }
}
