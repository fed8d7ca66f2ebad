package ru.torteza.service.comission;

import java.io.Serializable;
import java.util.HashSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * Класс, описывающий комиссию услуги
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Commission")
public class Commission implements Serializable {

    /**
     * Fixed serialization id. Change it only when older serialized commissions must stop
     * deserializing.
     */
    static final long serialVersionUID = -8634451698859229975L;
    /**
     * Ид
     */
    @XmlAttribute(name = "id")
    private int id;
    
    /**
     * Название
     */
    @XmlAttribute(name = "name")
    private String name;
    /**
     * Тип комиссии
     */
    @XmlAttribute(name = "type")
    private CommissionType type = CommissionType.Direct;
    /**
     * Минимальная сумма
     */    
    @XmlElement(name = "min")
    private Sum min;
    /**
     * Максимальная сумма
     */
    @XmlElement(name = "max")
    private Sum max;
    /**
     * Ступени комиссии
     */
    @XmlElement(name = "steps")
    private TreeSet<CommissionStep> steps;
    /**
     * Распределение комиссии по номиналам купюр
     */
    @XmlElement(name = "units")
    private HashSet<CommissionUnit> units;

    /**
     * CommissionNominal has no equals or hashCode, so this set keeps two entries with the same
     * nominal as separate elements. The same holds for units.
     */
    @XmlElement(name = "nominals")
    private HashSet<CommissionNominal> nominals;


    /**
     * Порядок округления комиссии
     */
    @XmlElement(name = "round")
    private Sum roundOrder;
    /**
     * Процентное значение комиссии
     */
    @XmlAttribute(name = "percent")
    private double percentValue;
    /**
     * Фиксированное значение комиссии
     */
    @XmlElement(name = "fixed")
    private Sum fixedValue;


    /**
     * Boxed type, so this is null when the attribute is absent, not false. Callers must handle
     * null.
     */
    @XmlAttribute(name = "useTiming")
    private Boolean useTiming;

    /**
     * The XML attribute name differs from the field name. Renaming the field keeps "separateUTC"
     * in the XML.
     */
    @XmlAttribute(name = "separateUTC")
    private Boolean separateUnitTypesCalc;
    /**
     * Конструктор по-умолчанию
     */
    public Commission() {
    }
   

    /**
     * setName is not called here, so the name stays null. The type keeps its default, Direct.
     */
    public Commission(int id) {
        this.id = id;
    }
    /**
     * Конструктор с параметрами
     * @param id Ид комиссии
     * @param name Название комиссии
     * @param type Тип комиссии
     * @param percent процентное значение комиссии
     */
    public Commission(int id, String name, CommissionType type, double percent) {
        // Values go through the setters, so a null name throws IllegalArgumentException. A null
        // type is accepted and replaces the Direct default.
        this(id);
        setName(name);
        setType(type);
        setPercentValue(percent);
        setRoundOrder(null);
    }
    /**
     * Конструктор с параметрами
     * @param id Ид комиссии
     * @param name Название комиссии
     * @param type Тип комиссии
     * @param percent процентное значение 
     * @param fixed фиксированное значение
     */
    public Commission(int id, String name, CommissionType type, double percent, Sum fixed) {
        this(id);
        setName(name);
        setType(type);
        setPercentValue(percent);
        setFixedValue(fixed);
        setRoundOrder(null);
    }
    /**
     * Конструктор с параметрами
     * @param id Ид комиссии
     * @param name Название комиссии
     * @param type Тип комиссии
     * @param min Минимальная сумма
     * @param max Максимальная сумма
     * @param roundOrder Порядок округления
     * @param percent процентное значение
     * @param fixed фиксированное значение
     * @param commissionSteps Ступени комиссии
     */
    public Commission(int id, String name, CommissionType type, Sum min, Sum max, Sum roundOrder, double percent, Sum fixed, TreeSet<CommissionStep> commissionSteps) {
        this(id);
        setName(name);
        setType(type);
        setMin(min);
        setMax(max);
        setRoundOrder(roundOrder);
        setPercentValue(percent);
        setFixedValue(fixed);
        // The given TreeSet is stored as is. Its order comes from CommissionStep.compareTo.
        setSteps(commissionSteps);
    }

    public int getId() {
        return id;
    }
    /**
     * Метод задает максимальную сумму комиссии
     * @param max Максимальная сумма комиссии
     */
    public void setMax(Sum max) {
        this.max = max;
    }

    public Sum getMax() {
        return max;
    }
    /**
     * Метод задает минимальную сумму комиссии
     * @param min Минимальная сумма комиссии
     */
    public void setMin(Sum min) {
        this.min = min;
    }

    public Sum getMin() {
        return min;
    }
    /**
     * Метод задает название комиссии. Не может быть пустым (null)
     * @param name Предполагаемое значение названия комиссии
     * @exception IllegalArgumentException
     */
    public void setName(String name) {
        // Only null is rejected; an empty name is accepted. JAXB with field access bypasses this
        // setter, so an unmarshalled commission can still have a null name.
        if(name== null)
            throw new IllegalArgumentException("Наименование комиссии не может быть null");
        this.name = name;
    }

    public String getName() {
        return name;
    }
    /**
     * Метод задает ступени комиссии
     * @param steps Ступени комиссии
     */
    public void setSteps(TreeSet<CommissionStep> steps) {
        this.steps = steps;
    }

    public TreeSet<CommissionStep> getSteps() {
        return steps;
    }
    /**
     * Метод задает тип комиссии
     * @param type Тип комиссии
     */
    public void setType(CommissionType type) {
        this.type = type;
    }

    public CommissionType getType() {
        return type;
    }
    /**
     * Метод задает порядок округления комиссии
     * @param roundOrder порядок округления комиссии
     */
    public void setRoundOrder(Sum roundOrder) {
        this.roundOrder = roundOrder;
    }

    public Sum getRoundOrder() {
        return roundOrder;
    }

    public Sum getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(Sum fixedValue) {
        this.fixedValue = fixedValue;
    }

    public double getPercentValue() {
        return percentValue;
    }

    public void setPercentValue(double percentValue) {
        this.percentValue = percentValue;
    }

    public HashSet<CommissionUnit> getUnits() {
        return units;
    }

    public void setUnits(HashSet<CommissionUnit> units) {
        this.units = units;
    }

    public Boolean getUseTiming() {
        return useTiming;
    }

    public void setUseTiming(Boolean useTiming) {
        this.useTiming = useTiming;
    }

    public Boolean getSeparateUnitTypesCalc() {
        return separateUnitTypesCalc;
    }

    public void setSeparateUnitTypesCalc(Boolean separateUnitTypesCalc) {
        this.separateUnitTypesCalc = separateUnitTypesCalc;
    }

    public HashSet<CommissionNominal> getNominals() {
        return nominals;
    }

    public void setNominals(HashSet<CommissionNominal> nominals) {
        this.nominals = nominals;
    }

    @Override
    public String toString() {
        return "Comission[id=" + id+ ", name=" + name + ",min=" + min + ",max=" + max + ",type=" + type + ",round=" + roundOrder + ",perc=" + percentValue + ",fixed=" + fixedValue + ",steps=" + steps  + ",units=" + units+"]";
    }
    /**
     * True when both steps and units are null or empty. Nominals, bounds, fixed value and timing
     * are not considered.
     */
    public boolean isSimple(){
        return (steps == null || steps.isEmpty()) && (units == null || units.isEmpty());
    }
    /**
     * Проверка наличия ограничений на сумму комиссии
     * @return да/нет
     */
    public boolean hasBounds(){
        // && binds tighter than ||, so this is true when min or max is non-null and not empty by
        // Sum.isEmpty.
        return min!=null && !min.isEmpty() || max!=null && !max.isEmpty();
    }
}
