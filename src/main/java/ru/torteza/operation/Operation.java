/*
 * Holds the state of a single payment operation: its service, commission, cash handling, form
 * fields and several flag bits. Callers fill it through setters, and they edit the ordered form,
 * view, title and input-element maps directly through their getters. The copy constructor copies
 * the maps and the sum result into new objects but shares every other referenced object with the
 * source. Equality and hashing use only the operation id, the check number and the date.
 * getLocalDate derives the point's local time from the date and the point's time zone each time it
 * is called.
 */
package ru.torteza.operation;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public class Operation implements Serializable{
    /**
     * The serial version is fixed, so instances serialized earlier stay readable while the field
     * layout stays compatible. Changing the value makes earlier serialized instances fail to
     * deserialize with InvalidClassException.
     */
    static final long serialVersionUID = 5587199856230760758L;
    /** Оплата наличными */
    public static final int PAYMENT_TOOL_CASH = 0;
    /** Безналичная оплата */
    public static final int PAYMENT_TOOL_CASHLESS = 1;
    /** Не печатать документ */
    public static final int FLAG_DOC_NOT_PRINTED = 1;
    /** Дубликат документа */
    public static final int FLAG_DOC_COPY = 2;
    /** Онлайн платеж */
    public static final int FLAG_ONLINE_PAYMENT = 0x10;
    /** Фискальный документ */
    public static final int FLAG_FISCAL_PAYMENT = 0x20;
    public static final int FLAG_FRAUD_BLOCKING = 0x40;
    /** Согласие на услуги СМС информирования (при проведении платежа) */
    public static final int FLAG_SMS_AGREE = 0x80;
    /** Безопасный платеж */
    public static final int FLAG_SAFE_SERVICE = 0x100;
    /** Отправлять СМС с квитанцией */
    public static final int SEND_SMS_CHECK = 0x200;
    /*Операция с нулевой суммой*/
    public static final short FLAG_ZERO_AMOUNT = 0x400;
    /** Сумма платежа зафиксирована */
    public static final int FLAG_PAYMENT_FIXED_SUM = 0x800;
    /** Подтверждение невыданной суммы */
    public static final int FLAG_UNDRAWN_FUNDS = 0x1000;
    /** Идентификатор операции */
    private int idOperation;
    /** Номер чека для печати */
    private int checkNumber;
    /** Тип услуги */
    private ServiceType serviceType;
    /** Услуга */
    private Service service;
    /** Комиссия */
    private Commission commission;
    /** Дата */
    private Date date;
    /** Локальная дата */
    private Date localDate;
    /** Поля */
    private Map<String, String> form;
    /** Отображаемые значения */
    private Map<String, String> views;
    /** Описание */
    private Map<String, String> titles;
    /** Элементы ввода */
    private Map<String, InputElement> inputElements;
    /** Размен */
    private Keeper keeper;
    /** Как разменяли */
    private Keeper change;
    /** Суммы */
    private SumResult sumResult;
    /** Пин код */
    private String pinCode;
    /** Номинал пин кода */
    private Sum pinCodeNominal;
    /** Таблица итогов */
    private TableItem[] tableItems;
    /**
     * The copy constructor shares these reference objects with the source operation instead of
     * duplicating them.
     */
    private Point point;
    private Dealer dealer;
    private PaymentSystem paymentSystem;
    private Bank bank;
    private boolean copy;
    private Locale locale;
    /**
     * Meant to hold PAYMENT_TOOL_CASH or PAYMENT_TOOL_CASHLESS, but the setter stores any int
     * without checking it.
     */
    private int paymentTool;
    private CashlessData cashlessData;
    /** Биты свойств с префиксом FLAG */
    private int flags;
    /** Неизвестный результат проведения платежа */
    private boolean unknownProcessResult;
    private long lastProcess;
    private Date changeDate;
    private int paybackType;
    private boolean offlinePayment;
    /** Ошибка при выдаче сдачи */
    private boolean changeDispenseError;
    private String feHash;
    private FraudControlRule fraudControlRule;

    /**
     * The date is stamped with the creation time. LinkedHashMap keeps fields, views and titles in
     * insertion order when they are iterated.
     */
    public Operation() {
        this.date = new Date();
        this.form = new LinkedHashMap<String, String>();
        this.views = new LinkedHashMap<String, String>();
        this.titles = new LinkedHashMap<String, String>();
        this.inputElements = new LinkedHashMap<String, InputElement>();
    }

    /**
     * A null argument leaves every field at its Java default, so the maps and the date stay null,
     * unlike after the no-argument constructor.
     */
    public Operation(Operation oth) {
        if (oth != null) {
            this.idOperation = oth.idOperation;
            this.checkNumber = oth.checkNumber;
            this.service = oth.service;
            this.serviceType = oth.serviceType;
            this.commission = oth.commission;
            this.date = oth.date;
            // New maps mean that adding or removing keys in the copy does not touch the source,
            // but values such as InputElement objects are still shared.
            this.form = new LinkedHashMap<String, String>(oth.form);
            this.views = new LinkedHashMap<String, String>(oth.views);
            this.titles = new LinkedHashMap<String, String>(oth.titles);
            this.inputElements = new LinkedHashMap<String, InputElement>(oth.inputElements);
            this.keeper = oth.keeper;
            this.change = oth.change;
            // The sum result gets its own SumResult through its copy constructor, and a null
            // source value stays null.
            this.sumResult = oth.sumResult == null ? null : new SumResult(oth.sumResult);
            this.pinCode = oth.pinCode;
            this.pinCodeNominal = oth.pinCodeNominal;
            // Only the array reference is copied, so replacing an element in either operation is
            // seen by both.
            this.tableItems = oth.tableItems;
            this.point = oth.point;
            this.dealer = oth.dealer;
            this.paymentSystem = oth.paymentSystem;
            this.bank = oth.bank;
            this.copy	= oth.copy;
            this.locale = oth.locale;
            this.paymentTool = oth.paymentTool;
            this.cashlessData = oth.cashlessData;
            this.flags = oth.flags;
            this.unknownProcessResult = oth.unknownProcessResult;
            this.lastProcess = oth.lastProcess;
            this.changeDate = oth.changeDate;
            this.paybackType = oth.paybackType;
            this.offlinePayment = oth.offlinePayment;
            this.changeDispenseError = oth.changeDispenseError;
            this.feHash = oth.feHash;
            this.fraudControlRule = oth.fraudControlRule;
        }
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPaymentTool() {
        return paymentTool;
    }

    public void setPaymentTool(int paymentTool) {
        this.paymentTool = paymentTool;
    }

    public CashlessData getCashlessData() {
        return cashlessData;
    }

    public void setCashlessData(CashlessData cashlessData) {
        this.cashlessData = cashlessData;
    }

	public Date getDate() {
        return this.date;
    }

    /**
     * The value is recomputed from date and point on every call rather than read from the
     * localDate field.
     */
    public Date getLocalDate() {
        return this.calculateDateInTZ();
    }

    public int getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(int idOperation) {
        this.idOperation = idOperation;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Keeper getChange() {
        return change;
    }

    public void setChange(Keeper change) {
        this.change = change;
    }

    public Keeper getKeeper() {
        return keeper;
    }

    public void setKeeper(Keeper keeper) {
        this.keeper = keeper;
    }

    public SumResult getSumResult() {
        return sumResult;
    }

    public void setSumResult(SumResult sumResult) {
        this.sumResult = sumResult;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    /**
     * Returns the live map, and callers fill it in place, since form has no setter.
     */
    public Map<String, String> getForm() {
        return form;
    }
    
    public Map<String, String> getViews() {
        return views;
    }
    
    public Map<String, String> getTitles() {
        return titles;
    }    
    
    public Map<String, InputElement> getInputElements() {
        return inputElements;
    }

    /**
     * Replaces the map reference itself, so whatever map the caller passes, whatever its ordering,
     * is the one used from then on.
     */
    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public TableItem[] getTableItems() {
        return tableItems;
    }

    public void setTableItems(TableItem[] tableItems) {
        this.tableItems = tableItems;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }
    
    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Overwrites all bits at once. To change one flag, read getFlags, apply OR or AND-NOT with a
     * FLAG_ constant, and write the result back.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getLastProcess() {
        return lastProcess;
    }

    public void setLastProcess(long lastProcess) {
        this.lastProcess = lastProcess;
    }
    
    /**
     * @return the copy
     */
    public boolean isCopy() {
        return copy;
    }

    /**
     * @param copy the copy to set
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }
    
    public Locale getLocale() {
        return locale;
    }
        
    public void setLocale(Locale locale) {
        this.locale = locale;
    }    

    public Sum getPinCodeNominal() {
        return pinCodeNominal;
    }

    public void setPinCodeNominal(Sum pinCodeNominal) {
        this.pinCodeNominal = pinCodeNominal;
    }

    public boolean isUnknownProcessResult() {
        return unknownProcessResult;
    }
    
    public boolean isUndrawnFundsSum() {
        // Tests the single 0x1000 bit. For example, flags 0x1010 gives true, and 0x0810 gives
        // false.
        return (this.flags & Operation.FLAG_UNDRAWN_FUNDS) != 0;
    }

    public void setUnknownProcessResult(boolean unknownProcessResult) {
        this.unknownProcessResult = unknownProcessResult;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    public int getPaybackType() {
        return paybackType;
    }

    public void setPaybackType(int paybackType) {
        this.paybackType = paybackType;
    }

    public boolean isOfflinePayment() {
        return offlinePayment;
    }

    public void setOfflinePayment(boolean offlinePayment) {
        this.offlinePayment = offlinePayment;
    }

    public boolean isChangeDispenseError() {
        return changeDispenseError;
    }

    public void setChangeDispenseError(boolean changeDispenseError) {
        this.changeDispenseError = changeDispenseError;
    }

    /**
     * @return the feHash
     */
    public String getFeHash() {
        return feHash;
    }

    /**
     * @param feHash the feHash to set
     */
    public void setFeHash(String feHash) {
        this.feHash = feHash;
    }

    /**
     * @return the fraudControlRule
     */
    public FraudControlRule getFraudControlRule() {
        return fraudControlRule;
    }

    public void setFraudControlRule(FraudControlRule fraudControlRule) {
        this.fraudControlRule = fraudControlRule;
    }

    /**
     * Identity rests only on id, check number and date, so a copy made by the copy constructor
     * equals its source even after its other fields change.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance is never equal to a plain Operation.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Operation other = (Operation) obj;
        if (this.idOperation != other.idOperation) {
            return false;
        }
        if (this.checkNumber != other.checkNumber) {
            return false;
        }
        // The date check treats two null dates as equal, and a null date against a non-null one as
        // unequal.
        if (this.date != other.date && (this.date == null || !this.date.equals(other.date))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. For example, id 1, check 2 and a null date give 5,
        // then 47*5+1=236, then 47*236+2=11094, then 47*11094+0=521418.
        int hash = 5;
        hash = 47 * hash + this.idOperation;
        hash = 47 * hash + this.checkNumber;
        hash = 47 * hash + (this.date != null ? this.date.hashCode() : 0);
        return hash;
    }

    private Date calculateDateInTZ() {
        // Starting from the default zone makes the shift zero when the point has no zone. Point
        // and date must be non-null here.
        int pointTimezoneOffset = TimeZone.getDefault().getRawOffset();
        if (this.point.getTimeZone() != null) {
            // An ID that TimeZone does not recognise resolves to GMT, giving an offset of 0.
            pointTimezoneOffset = TimeZone.getTimeZone(this.point.getTimeZone()).getRawOffset();
        }
        // Shifts by the raw-offset difference, so daylight saving is ignored. For example, a
        // default zone of GMT+03:00 and a point in GMT+07:00 add 4 hours, turning 12:00 into
        // 16:00.
        return new Date(this.date.getTime() + (pointTimezoneOffset - TimeZone.getDefault().getRawOffset()));
    }

    @Override
    public String toString() {
        // The service must be set, because its name is read. The PIN code prints as *** when
        // present and as null otherwise, so its value never appears in the text.
        return "Operation[" +
                "service=" + this.service.getName() +
                ", inputElements=" + this.inputElements +
                ", id=" + this.idOperation +
                ", check=" + this.checkNumber +
                ", pinCode=" + (this.pinCode != null ? "***" : null) +
                ", pinCodeNominal=" + this.pinCodeNominal +
                ", fraudControlRule=" + this.fraudControlRule +
                "]";
    }
}
