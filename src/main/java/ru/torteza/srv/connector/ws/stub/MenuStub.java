/*
 * Menu description for a terminal: the strings iclass, iface and menuDesign, a screen type, an
 * array of service types, and optional flags and hotkey auto-assign values, all bound by JAXB
 * field access.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.reference.service.Service;

/**
 * Меню.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MenuStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private String iclass;
    private String iface;
    private String menuDesign;
    private ru.torteza.reference.service.ScreenType screenType;
    /**
     * The types array is returned as stored, so changes to its elements are seen by every holder
     * of this menu.
     */
    private ServiceTypeStub[] types;
    /**
     * flags is an Integer here, unlike the short flags of MenuItemStub, so it may be null and is
     * then omitted from the XML.
     */
    private Integer flags;
    /**
     * autoassignFreeHotkeys is a Short, so null leaves the element out instead of sending 0.
     */
    private Short autoassignFreeHotkeys;

    public MenuStub() {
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

    public ru.torteza.reference.service.ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenType(ru.torteza.reference.service.ScreenType screenType) {
        this.screenType = screenType;
    }

    public ServiceTypeStub[] getTypes() {
        return types;
    }

    public void setTypes(ServiceTypeStub[] types) {
        this.types = types;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public Short getAutoassignFreeHotkeys() {
        return autoassignFreeHotkeys;
    }

    public void setAutoassignFreeHotkeys(Short autoassignFreeHotkeys) {
        this.autoassignFreeHotkeys = autoassignFreeHotkeys;
    }
}
