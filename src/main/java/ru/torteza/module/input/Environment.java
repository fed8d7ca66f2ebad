/*
 * Serializable holder of per-payment state handed between modules. It keeps the chosen menu item
 * and service type, the locale, dealer, point and payment system, promos and bonuses, and the
 * accepted notes and coins. It also holds a printer error flag, references to the template, input,
 * payment, payout, processing, print, ending, reinit, present and completive modules, redirect
 * init data, a print operation, a redirect proxy, target ids and a change number. Every field is a
 * plain get/set pair except dateOfStartPayment, which is fixed when the object is built.
 * ComplexScreenListener reads the menu item, point and locale and writes the locale;
 * EmptyInputModule reads the init data.
 */
package ru.torteza.module.input;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.module.RedirectProxy;
import ru.torteza.module.completive.CompletiveModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.template.TemplateModule;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.present.PresentModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.module.reinit.ReinitModule;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.ServiceType;

/**
 * No field is transient, so serializing an instance needs every non-null value, the module objects
 * included, to be serializable. With no declared serialVersionUID, the JVM derives one from the
 * class shape, so changing members stops older serialized forms from being read.
 */
public class Environment implements Serializable {

	/**
	 * Must be set before a ComplexScreenListener handles Next, which calls
	 * getMenuItem().getService() with no null check; a null service is allowed.
	 */
	private MenuItem menuItem;
	private ServiceType serviceType;
	/**
	 * Selects the localized dialog texts; ComplexScreenListener.onLocale replaces it in place.
	 */
	private Locale locale;
	private Dealer dealer;
	/**
	 * If its secret phone is set, every entered value is compared with it on Next.
	 */
	private Point point;
	private PaymentSystem paymentSystem;
	private Promo[] promos;
	private Bonus[] bonuses;

	/**
	 * Stored and returned without copying, so every holder of the set shares it with this object;
	 * the same holds for the promos and bonuses arrays.
	 */
	private Set<CashUnit> allowedNotes;
	private Set<CashUnit> allowedCoins;
	/**
	 * False until set.
	 */
	private boolean printerError;

	private TemplateModule templateModule;
	private InputModule inputModule;
	private PaymentModule paymentModule;
	private PayoutModule payoutModule;
	private ProcessingModule processingModule;
	private PrintModule printModule;
	private EndingModule endingModule;
	private ReinitModule reinitModule;
	private PresentModule presentModule;
	/**
	 * Null means no redirect data; EmptyInputModule copies its entries into a new map instead of
	 * using it directly.
	 */
	private Map<String, Object> initData;
	private CompletiveModule completiveModule;

	private Operation printOperation;

	/**
	 * Taken when the Environment is built and never reset, since there is no setter.
	 */
	private Date dateOfStartPayment = new Date();

	private RedirectProxy redirectProxy;

	/**
	 * Boxed, so these can be null; unboxing a null one throws NullPointerException.
	 */
	private Integer targetServiceId;
	private Integer targetGroupLabel;

	private String changeNumber;

	public Set<CashUnit> getAllowedCoins() {
		return allowedCoins;
	}

	public void setAllowedCoins(Set<CashUnit> allowedCoins) {
		this.allowedCoins = allowedCoins;
	}

	public Set<CashUnit> getAllowedNotes() {
		return allowedNotes;
	}

	public void setAllowedNotes(Set<CashUnit> allowedNotes) {
		this.allowedNotes = allowedNotes;
	}

	public Dealer getDealer() {
		return dealer;
	}

	public void setDealer(Dealer dealer) {
		this.dealer = dealer;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}

	public void setMenuItem(MenuItem menuItem) {
		this.menuItem = menuItem;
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

	public boolean isPrinterError() {
		return printerError;
	}

	public void setPrinterError(boolean printerError) {
		this.printerError = printerError;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public void setServiceType(ServiceType serviceType) {
		this.serviceType = serviceType;
	}

	public PayoutModule getPayoutModule() {
		return payoutModule;
	}

	public void setPayoutModule(PayoutModule payoutModule) {
		this.payoutModule = payoutModule;
	}

	public ProcessingModule getProcessingModule() {
		return processingModule;
	}

	public void setProcessingModule(ProcessingModule processingModule) {
		this.processingModule = processingModule;
	}

	public PaymentModule getPaymentModule() {
		return paymentModule;
	}

	public void setPaymentModule(PaymentModule paymentModule) {
		this.paymentModule = paymentModule;
	}

	public EndingModule getEndingModule() {
		return endingModule;
	}

	public void setEndingModule(EndingModule endingModule) {
		this.endingModule = endingModule;
	}

	public ReinitModule getReinitModule() {
		return reinitModule;
	}

	public void setReinitModule(ReinitModule reinitModule) {
		this.reinitModule = reinitModule;
	}

	public PresentModule getPresentModule() {
		return presentModule;
	}

	public void setPresentModule(PresentModule presentModule) {
		this.presentModule = presentModule;
	}

	public PrintModule getPrintModule() {
		return printModule;
	}

	public void setPrintModule(PrintModule printModule) {
		this.printModule = printModule;
	}

	public Promo[] getPromos() {
		return promos;
	}

	public void setPromos(Promo[] promos) {
		this.promos = promos;
	}

	public Bonus[] getBonuses() {
		return bonuses;
	}

	public void setBonuses(Bonus[] bonuses) {
		this.bonuses = bonuses;
	}

	public Map<String, Object> getInitData() {
		return initData;
	}

	public void setInitData(Map<String, Object> initData) {
		this.initData = initData;
	}

	public Operation getPrintOperation() {
		return printOperation;
	}

	public void setPrintOperation(Operation printOperation) {
		this.printOperation = printOperation;
	}

	public TemplateModule getTemplateModule() {
		return templateModule;
	}

	public void setTemplateModule(TemplateModule templateModule) {
		this.templateModule = templateModule;
	}

	public InputModule getInputModule() {
		return inputModule;
	}

	public void setInputModule(InputModule inputModule) {
		this.inputModule = inputModule;
	}

	/**
	 * Only read access; the value always reflects construction time.
	 */
	public Date getDateOfStartPayment() {
		return dateOfStartPayment;
	}

	public CompletiveModule getCompletiveModule() {
		return completiveModule;
	}

	public void setCompletiveModule(CompletiveModule completiveModule) {
		this.completiveModule = completiveModule;
	}

	public RedirectProxy getRedirectProxy() {
		return redirectProxy;
	}

	public void setRedirectProxy(RedirectProxy redirectProxy) {
		this.redirectProxy = redirectProxy;
	}

	public Integer getTargetServiceId() {
		return targetServiceId;
	}

	public void setTargetServiceId(Integer targetServiceId) {
		this.targetServiceId = targetServiceId;
	}

	public Integer getTargetGroupLabel() {
		return targetGroupLabel;
	}

	public void setTargetGroupLabel(Integer targetGroupLabel) {
		this.targetGroupLabel = targetGroupLabel;
	}

	public String getChangeNumber() {
		return changeNumber;
	}

	public void setChangeNumber(String changeNumber) {
		this.changeNumber = changeNumber;
	}
}
