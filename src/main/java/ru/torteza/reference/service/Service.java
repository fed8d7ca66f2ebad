/*
 * A JAXB-bound service record. Flags, codes, texts and nullable tri-state options are XML
 * attributes, while collections, sums, commissions, enums and the provider and operator dealers
 * are child elements. Instances come from JAXB through the no-arg constructor, from Service(int)
 * with only an id, or from the copy constructor, which lets a caller change fields such as the
 * print name without touching the source. That copy shares every referenced object with the
 * source, so only reassigned fields diverge. Setters exist only for the id, name, print name,
 * print text, provider and commission.
 */
package ru.torteza.reference.service;

import java.util.List;
import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.point.Dealer;
import ru.torteza.service.comission.Commission;

/**
 * Услуга из меню: номер, названия для экрана и чека, шаблон чека, поставщик и оператор,
 * свойства из кабинета.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Service")
public class Service implements Serializable {

    static final long serialVersionUID = 1L;
    @XmlAttribute(name = "togetherServicesId")
    private String togetherServicesId;
    @XmlAttribute(name = "fiscalService")
    private boolean fiscalService;
    @XmlAttribute(name = "paymentSameDetails")
    private boolean paymentSameDetails;
    @XmlAttribute(name = "printSingleCheckOnMobileChange")
    private boolean printSingleCheckOnMobileChange;
    /**
     * This wrapper type, and those for notTakeMoneyReachesAmount, paperRequire, printCheckDialog,
     * serviceTypeId and notFiscal, give three states: null when the attribute is absent, otherwise
     * its value.
     */
    @XmlAttribute(name = "autoProcessDueToInactivity")
    private Integer autoProcessDueToInactivity;
    @XmlAttribute(name = "changeType")
    private int changeType;
    /**
     * Collection fields such as this one, langs, limits and paymentSources are not initialized, so
     * they stay null unless JAXB or the copy constructor fills them.
     */
    private List<Integer> childServices;
    @XmlAttribute(name = "code")
    private int code;
    /**
     * Returned as stored; setCommission replaces only this field and leaves minComm as bound.
     */
    private Commission commission;
    private Commission minComm;
    @XmlAttribute(name = "currencyCode")
    private String currencyCode;
    /**
     * The four Sum limits are bound as child elements and are null when their element is missing.
     */
    private Sum divideSum;
    private Sum minSum;
    private Sum maxSum;
    private Sum maxInputSum;
    @XmlAttribute(name = "image")
    private String image;
    private HashMap<String, ServiceLang> langs;
    @XmlAttribute(name = "limitForUndrawnFunds")
    private int limitForUndrawnFunds;
    private List<ServiceLimit> limits;
    private ServiceModules modules;
    @XmlAttribute(name = "notTakeMoneyReachesAmount")
    private Integer notTakeMoneyReachesAmount;
    @XmlAttribute(name = "paperRequire")
    private Short paperRequire;
    @XmlAttribute(name = "paymentSchemaFlags")
    private int paymentSchemaFlags;
    private List<String> paymentSources;
    @XmlAttribute(name = "printCheckDialog")
    private Boolean printCheckDialog;
    /**
     * Enum elements bound by constant name, for example Online or HalfOnline; each is null when
     * absent.
     */
    private ProcessingType processingType;
    private VerifyType verifyType;
    private ProviderType providerType;
    @XmlAttribute(name = "serviceTypeId")
    private Short serviceTypeId;
    @XmlAttribute(name = "warning")
    private String warning;
    @XmlAttribute(name = "autoFinishPayment")
    private boolean autoFinishPayment;
    @XmlAttribute(name = "groupPaymentDividedCommission")
    private boolean groupPaymentDividedCommission;
    @XmlAttribute(name = "sendZeroAmount")
    private boolean sendZeroAmount;
    @XmlAttribute(name = "showConfirm")
    private boolean showConfirm;
    @XmlAttribute(name = "useInAdSending")
    private boolean useInAdSending;
    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "printName")
    private String printName;
    @XmlAttribute(name = "printText")
    private String printText;
    /**
     * Имя файла шаблона чека; null или пустая строка - шаблон точки.
     */
    @XmlAttribute(name = "checkRender")
    private String checkRender;
    /**
     * TRUE - платеж не отправляется на фискализацию.
     */
    @XmlAttribute(name = "notFiscal")
    private Boolean notFiscal;
    private Dealer provider;
    private Dealer operator;
    /**
     * Starts as an empty map, and getProperties returns it directly. The copy constructor swaps it
     * for the source's map, so a copy and its source share property entries.
     */
    private HashMap<String, String> properties = new HashMap<String, String>();
    /** Реквизиты банка получателя: расчетный счет, БИК, название */
    private String bankRs;
    private String bankBik;
    private String bankName;

    /**
     * No-arg constructor for JAXB; all fields stay at their defaults until binding fills them.
     */
    public Service() {
    }

    /**
     * Only the id is set. Collections and dealers stay null, except properties, which is an empty
     * map.
     */
    public Service(int id) {
        this.id = id;
    }

    /**
     * Копия услуги (поля не клонируются); вызывающий меняет в копии, например, название для чека.
     */
    public Service(Service other) {
        // Each assignment copies a reference or a value, not a deep copy. other must be non-null,
        // or this first statement throws NullPointerException.
        this.togetherServicesId = other.togetherServicesId;
        this.fiscalService = other.fiscalService;
        this.paymentSameDetails = other.paymentSameDetails;
        this.printSingleCheckOnMobileChange = other.printSingleCheckOnMobileChange;
        this.autoProcessDueToInactivity = other.autoProcessDueToInactivity;
        this.changeType = other.changeType;
        // Lists and maps are shared: adding to childServices, langs, limits, paymentSources or
        // properties through the copy changes the source too.
        this.childServices = other.childServices;
        this.code = other.code;
        this.commission = other.commission;
        this.minComm = other.minComm;
        this.currencyCode = other.currencyCode;
        this.divideSum = other.divideSum;
        this.minSum = other.minSum;
        this.maxSum = other.maxSum;
        this.maxInputSum = other.maxInputSum;
        this.image = other.image;
        this.langs = other.langs;
        this.limitForUndrawnFunds = other.limitForUndrawnFunds;
        this.limits = other.limits;
        this.modules = other.modules;
        this.notTakeMoneyReachesAmount = other.notTakeMoneyReachesAmount;
        this.paperRequire = other.paperRequire;
        this.paymentSchemaFlags = other.paymentSchemaFlags;
        this.paymentSources = other.paymentSources;
        this.printCheckDialog = other.printCheckDialog;
        this.processingType = other.processingType;
        this.verifyType = other.verifyType;
        this.providerType = other.providerType;
        this.serviceTypeId = other.serviceTypeId;
        this.warning = other.warning;
        this.autoFinishPayment = other.autoFinishPayment;
        this.groupPaymentDividedCommission = other.groupPaymentDividedCommission;
        this.sendZeroAmount = other.sendZeroAmount;
        this.showConfirm = other.showConfirm;
        this.useInAdSending = other.useInAdSending;
        this.id = other.id;
        this.name = other.name;
        // Strings are immutable, so calling setPrintName on the copy, for instance with a shorter
        // text, leaves the source's printName unchanged.
        this.printName = other.printName;
        this.printText = other.printText;
        this.checkRender = other.checkRender;
        this.notFiscal = other.notFiscal;
        // provider and operator are the same Dealer objects, so editing one's properties map shows
        // through both services. By contrast, setProvider on the copy replaces only the copy's
        // reference.
        this.provider = other.provider;
        this.operator = other.operator;
        this.properties = other.properties;
        this.bankRs = other.bankRs;
        this.bankBik = other.bankBik;
        this.bankName = other.bankName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Only assigns the field, with no null or empty check.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getPrintName() {
        return printName;
    }

    public void setPrintName(String printName) {
        this.printName = printName;
    }

    public String getPrintText() {
        return printText;
    }

    public void setPrintText(String printText) {
        this.printText = printText;
    }

    /**
     * Returns the raw value; the fallback to the point template for null or empty is left to the
     * caller.
     */
    public String getCheckRender() {
        return checkRender;
    }

    /**
     * Returns the Boolean wrapper, so unboxing it directly in a condition throws
     * NullPointerException when the attribute was absent; compare it with Boolean.TRUE instead.
     */
    public Boolean isNotFiscal() {
        return notFiscal;
    }

    public Dealer getProvider() {
        return provider;
    }

    public void setProvider(Dealer provider) {
        this.provider = provider;
    }

    public Dealer getOperator() {
        return operator;
    }

    /**
     * Hands out the live map, so writes through it change this service and any copy sharing the
     * map.
     */
    public HashMap<String, String> getProperties() {
        return properties;
    }

    public String getBankRs() {
        return bankRs;
    }

    public String getBankBik() {
        return bankBik;
    }

    public String getBankName() {
        return bankName;
    }

    public Integer getAutoProcessDueToInactivity() {
        return autoProcessDueToInactivity;
    }

    /**
     * A plain int that is 0 when the attribute is missing.
     */
    public int getChangeType() {
        return changeType;
    }

    public List<Integer> getChildServices() {
        return childServices;
    }

    public int getCode() {
        return code;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    public Commission getMinComm() {
        return minComm;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Sum getDivideSum() {
        return divideSum;
    }

    public Sum getMinSum() {
        return minSum;
    }

    public Sum getMaxSum() {
        return maxSum;
    }

    public Sum getMaxInputSum() {
        return maxInputSum;
    }

    public String getImage() {
        return image;
    }

    /**
     * May be null, since langs has no default value.
     */
    public HashMap<String, ServiceLang> getLangs() {
        return langs;
    }

    public int getLimitForUndrawnFunds() {
        return limitForUndrawnFunds;
    }

    public List<ServiceLimit> getLimits() {
        return limits;
    }

    public ServiceModules getModules() {
        return modules;
    }

    public Integer getNotTakeMoneyReachesAmount() {
        return notTakeMoneyReachesAmount;
    }

    /**
     * Returns a Short that is null when unset; unboxing it to short without a check throws.
     */
    public Short getPaperRequire() {
        return paperRequire;
    }

    /**
     * Returns the raw flag bits; decoding them is left to callers.
     */
    public int getPaymentSchemaFlags() {
        return paymentSchemaFlags;
    }

    public List<String> getPaymentSources() {
        return paymentSources;
    }

    /**
     * The same tri-state rule applies: null means the attribute was not given.
     */
    public Boolean getPrintCheckDialog() {
        return printCheckDialog;
    }

    public ProcessingType getProcessingType() {
        return processingType;
    }

    public VerifyType getVerifyType() {
        return verifyType;
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    public Short getServiceTypeId() {
        return serviceTypeId;
    }

    public String getWarning() {
        return warning;
    }

    public boolean isAutoFinishPayment() {
        return autoFinishPayment;
    }

    public boolean isGroupPaymentDividedCommission() {
        return groupPaymentDividedCommission;
    }

    public boolean isSendZeroAmount() {
        return sendZeroAmount;
    }

    public boolean isShowConfirm() {
        return showConfirm;
    }

    public boolean isUseInAdSending() {
        return useInAdSending;
    }

    /**
     * Returns the raw attribute string without parsing it; it is null when the attribute is
     * absent.
     */
    public String getTogetherServicesId() {
        return togetherServicesId;
    }

    public boolean isFiscalService() {
        return fiscalService;
    }

    public boolean isPaymentSameDetails() {
        return paymentSameDetails;
    }

    public boolean isPrintSingleCheckOnMobileChange() {
        return printSingleCheckOnMobileChange;
    }
}
