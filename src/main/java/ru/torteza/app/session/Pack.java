/*
 * Holds everything the session builds up for one payment: the payment list, the service,
 * commission and fee results, the money kept, limits, payback details and a set of flags. It has
 * no logic of its own; other code fills it and reads it through the accessors. No field is
 * transient, so serializing a pack writes every field. Each non-null value must therefore be
 * serializable, including the Object in paybackData, or writing fails with
 * NotSerializableException.
 */
package ru.torteza.app.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.operation.CashlessData;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

/**
 * Пакет текущего платежа в сессии: платежи, услуга, комиссия, принятые деньги (Keeper), итог
 * расчета, сдача и признаки хода платежа. Дата пакета - момент его создания (по ней считаются шаги
 * комиссии).
 */
public class Pack implements Serializable {
	private Sum recommendedSum;

	/**
	 * Changing this value makes packs serialized with the old value fail to read back with
	 * InvalidClassException.
	 */
	static final long	serialVersionUID	= 1L;
	/**
	 * Set once when the pack is constructed and never replaced, because there is no setter. A pack
	 * restored by deserialization keeps its creation time, not the load time.
	 */
	private Date date = new Date();
	/**
	 * Starts as an empty mutable list, so payments can be added at once. The getter returns this
	 * live list, not a copy, and setPayments swaps in a whole new list.
	 */
	private List<Payment> payments = new ArrayList<Payment>();
	private Keeper keeper;
	private Service service;
	private Commission commission;
	private SumResult sumResult;
	private FeeSum providerFee;
	/**
	 * These int codes default to 0 until set, and no range is checked here.
	 */
	private int paybackType;
	private int paymentType;
	private int paymentTool;
	private CashlessData cashlessData;
	private CashBackCard cbc;
	private Keeper change;
	private FraudControlRule fraudControlRule;
	/**
	 * These sums stay null until set, so readers must allow for null.
	 */
	private Sum operationSum;
	private Sum minSum;
	private Sum maxSum;
	/**
	 * Typed as Object, so any payload fits, but it must be serializable for the pack to serialize.
	 */
	private Object paybackData;
	private Service paybackService;
	private String sumDistributionType;
	/**
	 * All flags start false, so a new pack reads as not cancelled, not fraud, not a fixed sum and
	 * so on until code sets them.
	 */
	private boolean cancel;
	private boolean changeDispenseError;
	private boolean fixedSum;
	private boolean fraud;
	private boolean zeroAmount;
	private boolean undrawnFundsSum;
	private boolean partPaySum;
	private boolean unknownProcessResult;
	private boolean printByOne;
	private boolean allowReturn;

	public Date getDate() {
		return date;
	}

	public List<Payment> getPayments() {
		return payments;
	}

	public void setPayments(List<Payment> payments) {
		this.payments = payments;
	}

	public Keeper getKeeper() {
		return keeper;
	}

	public void setKeeper(Keeper keeper) {
		this.keeper = keeper;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public Commission getCommission() {
		return commission;
	}

	public void setCommission(Commission commission) {
		this.commission = commission;
	}

	public SumResult getSumResult() {
		return sumResult;
	}

	public void setSumResult(SumResult sumResult) {
		this.sumResult = sumResult;
	}

	public FeeSum getProviderFee() {
		return providerFee;
	}

	public void setProviderFee(FeeSum providerFee) {
		this.providerFee = providerFee;
	}

	public int getPaybackType() {
		return paybackType;
	}

	public void setPaybackType(int paybackType) {
		this.paybackType = paybackType;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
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

	public CashBackCard getCbc() {
		return cbc;
	}

	public void setCbc(CashBackCard cbc) {
		this.cbc = cbc;
	}

	public Keeper getChange() {
		return change;
	}

	public void setChange(Keeper change) {
		this.change = change;
	}

	public FraudControlRule getFraudControlRule() {
		return fraudControlRule;
	}

	public void setFraudControlRule(FraudControlRule fraudControlRule) {
		this.fraudControlRule = fraudControlRule;
	}

	public Sum getOperationSum() {
		return operationSum;
	}

	public void setOperationSum(Sum operationSum) {
		this.operationSum = operationSum;
	}

	public Sum getMinSum() {
		return minSum;
	}

	public void setMinSum(Sum minSum) {
		this.minSum = minSum;
	}

	public Sum getMaxSum() {
		return maxSum;
	}

	public void setMaxSum(Sum maxSum) {
		this.maxSum = maxSum;
	}

	public Object getPaybackData() {
		return paybackData;
	}

	public void setPaybackData(Object paybackData) {
		this.paybackData = paybackData;
	}

	public Service getPaybackService() {
		return paybackService;
	}

	public void setPaybackService(Service paybackService) {
		this.paybackService = paybackService;
	}

	public String getSumDistributionType() {
		return sumDistributionType;
	}

	public void setSumDistributionType(String sumDistributionType) {
		this.sumDistributionType = sumDistributionType;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isChangeDispenseError() {
		return changeDispenseError;
	}

	public void setChangeDispenseError(boolean changeDispenseError) {
		this.changeDispenseError = changeDispenseError;
	}

	public boolean isFixedSum() {
		return fixedSum;
	}

	public void setFixedSum(boolean fixedSum) {
		this.fixedSum = fixedSum;
	}

	public boolean isFraud() {
		return fraud;
	}

	public void setFraud(boolean fraud) {
		this.fraud = fraud;
	}

	public boolean isZeroAmount() {
		return zeroAmount;
	}

	public void setZeroAmount(boolean zeroAmount) {
		this.zeroAmount = zeroAmount;
	}

	public boolean isUndrawnFundsSum() {
		return undrawnFundsSum;
	}

	public void setUndrawnFundsSum(boolean undrawnFundsSum) {
		this.undrawnFundsSum = undrawnFundsSum;
	}

	public boolean isPartPaySum() {
		return partPaySum;
	}

	public void setPartPaySum(boolean partPaySum) {
		this.partPaySum = partPaySum;
	}

	public boolean isUnknownProcessResult() {
		return unknownProcessResult;
	}

	public void setUnknownProcessResult(boolean unknownProcessResult) {
		this.unknownProcessResult = unknownProcessResult;
	}

	public boolean isPrintByOne() {
		return printByOne;
	}

	public void setPrintByOne(boolean printByOne) {
		this.printByOne = printByOne;
	}

	public boolean isAllowReturn() {
		return allowReturn;
	}

	public void setAllowReturn(boolean allowReturn) {
		this.allowReturn = allowReturn;
	}

	public Sum getRecommendedSum() {
		return recommendedSum;
	}
}
