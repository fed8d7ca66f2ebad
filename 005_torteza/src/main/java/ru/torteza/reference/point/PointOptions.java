package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Параметры точки из справочников. Шаблоны чека и инкассации не заданы (null) - печать идет
 * типовым шаблоном.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PointOptions")
public class PointOptions implements Serializable {

    static final long serialVersionUID = 1L;
    @XmlAttribute(name = "useFiscalDepartments")
    private boolean useFiscalDepartments;
    @XmlAttribute(name = "checkRender")
    private String checkRender;
    @XmlAttribute(name = "inkassRender")
    private String inkassRender;

    public boolean isUseFiscalDepartments() {
        return useFiscalDepartments;
    }

    public String getCheckRender() {
        return checkRender;
    }

    public String getInkassRender() {
        return inkassRender;
    }
}
