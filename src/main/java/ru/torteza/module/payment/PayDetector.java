/*
 * Decides how much of the inserted cash sum can be paid, for one service or for a pack of
 * services, and whether the payment may go ahead. An instance holds the service, commission, min
 * and max bounds, the optional operation sum, start date, pack sums, provider fee and the
 * ignoreMMC flag. Each calculate variant passes these, together with the keeper's current sum, to
 * CommissionCalculator tagged "CASH", choosing between the pack calculation and the single-service
 * one by its own condition. canPay, isUndrawnFunds and canPayPart turn the same inputs into yes/no
 * rules, and the static calculateRequierSum computes the amount the user must insert.
 */
package ru.torteza.module.payment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.module.PackUtility;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

public class PayDetector {

	private final Service service;
	private final Commission commission;
	/**
	 * min and max stay changeable through setters. min is the lower bound for canPay and for the
	 * minimum checks; max is passed as the upper bound and serves as the fallback divide sum.
	 */
	private Sum min;
	private Sum max;
	private final Date dateOfStartPayment;
	private final List<Sum> packSums;
	private final boolean ignoreMMC;
	private final FeeSum providerFee;

	/**
	 * maxDiffSum starts null. Both maxDiffSum and operationSum are read on each calculate call, so
	 * set them before calculating.
	 */
	private Sum maxDiffSum;
	private Sum operationSum;

	/**
	 * Stores each argument by reference exactly as passed; maxDiffSum is not among them.
	 */
	public PayDetector(final Service service, final Commission commission, final Sum min, final Sum max,
					   final Sum operationSum, final Date dateOfStartPayment, final List<Sum> packSums,
					   final boolean ignoreMMC, final FeeSum providerFee) {
		this.service = service;
		this.commission = commission;
		this.min = min;
		this.max = max;
		this.operationSum = operationSum;
		this.dateOfStartPayment = dateOfStartPayment;
		this.packSums = packSums;
		this.ignoreMMC = ignoreMMC;
		this.providerFee = providerFee;
	}

	public Sum getMin() {
		return min;
	}

	public void setMin(Sum min) {
		this.min = min;
	}

	public Sum getMax() {
		return max;
	}

	public void setMax(Sum max) {
		this.max = max;
	}

	public SumResult calculate(Keeper keeper){
		// The service's divide sum counts only when it is non-null and non-empty; otherwise divSum
		// is null.
		final Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ?
				service.getDivideSum()
				: null;

		// The pack path needs all four conditions: divided group commission, no operation sum, no
		// non-empty maxDiffSum, and either a divide sum or at least one pack sum. max stands in
		// for a missing divide sum.
		if(service.isGroupPaymentDividedCommission() &&
				operationSum == null &&
				(maxDiffSum == null || maxDiffSum.isEmpty()) &&
				(divSum != null || (packSums != null && !packSums.isEmpty()))) {

			return CommissionCalculator.calculatePack(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), packSums, divSum==null ? max : divSum,
					max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC);
		} else {
			// В противном случае оплата одной услуги
			Sum trade = ((maxDiffSum != null) && (operationSum == null)) ? maxDiffSum : operationSum;

			// trade is maxDiffSum only when operationSum is null, and otherwise operationSum,
			// which may itself be null. For example, with operationSum null and maxDiffSum 300,
			// trade is 300. The argument after max is null here.
			return CommissionCalculator.calculate(keeper.getSum(), keeper, commission, service.getMinComm(),
					service.getCommission(), trade, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee);
		}

	}

	/**
	 * Always takes the single-service path, even for pack services, with the same trade choice as
	 * calculate.
	 */
	public SumResult calculateWithoutChange(Keeper keeper){
		Sum trade = ((maxDiffSum != null) && (operationSum == null)) ? maxDiffSum : operationSum;

		return CommissionCalculator.calculateWithoutChange(keeper.getSum(), keeper, commission, service.getMinComm(),
				service.getCommission(), trade, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee);
	}

	public SumResult calculate2(Keeper keeper){
		final Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ?
				service.getDivideSum()
				: null;

		// A looser condition than calculate: any divided group commission service with a divide
		// sum takes the pack path, regardless of operationSum, maxDiffSum or packSums.
		if(service.isGroupPaymentDividedCommission() &&
				divSum != null) {

			return CommissionCalculator.calculatePack(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), packSums, divSum,
					max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC);
		} else {
			// В противном случае оплата одной услуги
			Sum trade = ((maxDiffSum != null) && (operationSum == null)) ? maxDiffSum : operationSum;

			return CommissionCalculator.calculate(keeper.getSum(), keeper, commission, service.getMinComm(),
					service.getCommission(), trade, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee);
		}


	}


	/**
	 * Рассчитывает список результатов: по пачке платежей либо по одной услуге.
	 */
	public List<SumResult> calculateList(Keeper keeper){
		final Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ?
				service.getDivideSum()
				: null;

		// Uses the same pack condition as calculate. The single path differs: it passes
		// operationSum as trade and maxDiffSum as the separate argument after max, and wraps the
		// result in an immutable one-element list.
		if(service.isGroupPaymentDividedCommission() &&
				operationSum == null &&
				(maxDiffSum == null || maxDiffSum.isEmpty()) &&
				(divSum != null || (packSums != null && !packSums.isEmpty()))) {

			return CommissionCalculator.calculatePackForList(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), packSums, divSum==null ? max : divSum,
					max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC);
		} else {
			// В противном случае оплата одной услуги
			return Collections.singletonList(CommissionCalculator.calculate(keeper.getSum(), keeper, commission, service.getMinComm(),
					service.getCommission(), operationSum, max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC, providerFee));
		}

	}

	/**
	 * Рассчитывает список результатов: по пачке платежей либо по одной услуге.
	 */
	public List<SumResult> calculateList2(Keeper keeper){
		// Every divided group commission service takes the pack path here, with max as the divide
		// sum when the service has none.
		if(service.isGroupPaymentDividedCommission()) {
			final Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ?
					service.getDivideSum()
					: max;
			return CommissionCalculator.calculatePackForList(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), packSums, divSum,
					max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC);
		} else {
			// В противном случае оплата одной услуги
			return Collections.singletonList(CommissionCalculator.calculate(keeper.getSum(), keeper, commission, service.getMinComm(),
					service.getCommission(), operationSum, max, maxDiffSum, dateOfStartPayment, "CASH", ignoreMMC, providerFee));
		}


	}

	public SumResult calculateNoDiff(Keeper keeper){

		// Takes the pack path whenever operationSum is null for a divided group commission
		// service. maxDiffSum is never passed; null goes in its place in both branches.
		if(service.isGroupPaymentDividedCommission() &&
				operationSum == null) {

			final Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ?
					service.getDivideSum()
					: max;
			return CommissionCalculator.calculatePack(keeper.getSum(), keeper, commission, service.getMinComm(), service.getCommission(), packSums, divSum,
					max, null, dateOfStartPayment, "CASH", ignoreMMC);
		} else {
			// В противном случае оплата одной услуги
			return CommissionCalculator.calculate(keeper.getSum(), keeper, commission, service.getMinComm(),
					service.getCommission(), operationSum, max, null, dateOfStartPayment, "CASH", ignoreMMC, providerFee);
		}


	}

	public boolean canPay(SumResult sr) {
		// For example, with min 100, an out sum of 100 passes and 99 fails; an empty out sum
		// always fails.
		return ((!(sr.getOut().isEmpty())) && sr.getOut().compareTo(min) >= 0);
	}

	public boolean isDisableTakeBills(SumResult sr, Integer use) {
		// A null or zero use turns the check off; any other value applies the same rule as canPay.
		if(use == null || use == 0)
			return false;
		
		return ((!(sr.getOut().isEmpty())) && sr.getOut().compareTo(min) >= 0);
	}

	/**
	 * Проверяет, недостаточно ли внесенных средств для проведения платежа.
	 */
	public boolean isUndrawnFunds(Keeper keeper, boolean byTimeout) {
		Logger log = Logger.getLogger("pay");

		log.info("isUndrawnFunds: maxDiffSum = " + maxDiffSum);
		log.info("isUndrawnFunds: operationSum = " + operationSum);
		log.info("isUndrawnFunds: min = " + min);
		log.info("isUndrawnFunds: byTimeout = " + byTimeout);
		log.info("isUndrawnFunds: LimitForUndrawnFunds = " + service.getLimitForUndrawnFunds());

		// The commission is computed as if min were being paid, against the current inserted sum.
		Sum minSumComm = CommissionCalculator.calculateCommission(keeper.getSum(), keeper, commission,
				service.getMinComm(), service.getCommission(), min, max, null, dateOfStartPayment, "CASH", ignoreMMC,
				providerFee);

		log.info("isUndrawnFunds: minSumComm = " + minSumComm);

		// For example, with min 100 and a commission of 5, inserting 104 gives 105 > 104, so the
		// method returns true.
		if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {// проверка на минималку, если внесено меньше, тогда не обслуживаем вообще
			log.info("isUndrawnFunds:(min+minSumComm > sumIn) result = true");
			return true;
		}


		// Past the minimum check, only a set operationSum that is not covered together with its
		// commission can still lead to true; without an operationSum, the result is false.
		if (operationSum != null) {
			Sum operationSumComm = CommissionCalculator.calculateCommission(keeper.getSum(), keeper, commission,
					service.getMinComm(), service.getCommission(), operationSum, max, null, dateOfStartPayment, "CASH", ignoreMMC,
					providerFee);
			if (operationSum.add(operationSumComm).compareTo(keeper.getSum()) > 0) { // Проверка с учетом комиссии

				// A limit no higher than the basic sum of the service minimum counts as no limit,
				// and any shortfall then returns true.
				if (service.getLimitForUndrawnFunds() <= service.getMinSum().getBasicSum()) {// лимит не задан
					log.info("isUndrawnFunds: (limit не задан && fixedSum > sumIn) result = true");
					return true;
				}

				// Counts as group when the session pack has more than one payment, or when a
				// non-empty divide sum is smaller than the inserted sum; for example, a divide sum
				// of 500 with 600 inserted is group.
				boolean isGroupPay = ((Session.getInstance().getPack().getPayments() != null) && (Session.getInstance()
						.getPack().getPayments().size() > 1)) || (service.getDivideSum() != null && !service.getDivideSum().isEmpty() && service.getDivideSum().compareTo(keeper.getSum())<0);// если платеж групповой(было несколько элементов) или внесено больше суммы разделения
				if (isGroupPay) { // Если групповой способ оплаты и не набрано требуемой суммы.
					log.info("isUndrawnFunds:(fixedSum > sumIn && isGroupPay) result = true");
					return true;
				}

				// For example, with a limit of 500 and an operation sum of 1000 plus commission,
				// 400 inserted gives true, while 600 inserted falls through to false.
				if (keeper.getSum().getBasicSum() < service.getLimitForUndrawnFunds()) { // кидаем, если внесенная сумма меньше лимита.
					log.info("isUndrawnFunds: (fixedSum > sumIn && sumIn < limit) result = true");
					return true;
				}

				// Both remaining returns are false, so byTimeout only changes the log line here;
				// canPayPart is where the timeout matters.
				if (byTimeout) { // если таймаут, то не кидаем
					log.info("isUndrawnFunds:(sumIn > limit && timeout && sumIn < fixedSum -> partPay need) result = false");
					return false;
				}

				log.info("isUndrawnFunds:(sumIn < fixedSum) result = false");
				return false;


			}
		}

		log.info("isUndrawnFunds: result = false");
		return false;
	}

	/**
	 * Проверяет, возможна ли частичная оплата внесенной суммой.
	 */
	public boolean canPayPart(Keeper keeper, boolean byTimeout) {
		Logger log = Logger.getLogger("pay");

		log.info("canPayPart: maxDiffSum = " + maxDiffSum);
		log.info("canPayPart: operationSum = " + operationSum);
		log.info("canPayPart: min = " + min);
		log.info("canPayPart: LimitForUndrawnFunds = " + service.getLimitForUndrawnFunds());

		// The checks run in order (no limit, below minimum plus commission, group payment), and
		// each one answers false before the shortfall test is reached.
		if (service.getLimitForUndrawnFunds() <= service.getMinSum().getBasicSum()) {// лимит не задан - частичная оплата невозможна
			log.info("canPayPart: result = false");
			return false;
		}


		Sum minSumComm = CommissionCalculator.calculateCommission(keeper.getSum(), keeper, commission,
				service.getMinComm(), service.getCommission(), min, max, null, dateOfStartPayment, "CASH", ignoreMMC,
				providerFee);

		if (min.add(minSumComm).compareTo(keeper.getSum()) > 0) {// проверка на минималку, если внесено меньше, тогда не обслуживаем вообще
			log.info("canPayPart:(sumIn < min) result = false");
			return false;
		}

		boolean isGroupPay = ((Session.getInstance().getPack().getPayments() != null) && (Session.getInstance()
				.getPack().getPayments().size() > 1)) || (service.getDivideSum() != null && !service.getDivideSum().isEmpty() && service.getDivideSum().compareTo(keeper.getSum())<0);// если платеж групповой(было несколько элементов) или внесено больше суммы разделения
		if (isGroupPay) { // Если групповой способ оплаты то возвращаем false
			log.info("canPayPart:(fixedSum > sumIn && groupPayment) result = false");
			return false;
		}


		if (operationSum != null) {
			Sum operationSumComm = CommissionCalculator.calculateCommission(keeper.getSum(), keeper, commission,
					service.getMinComm(), service.getCommission(), operationSum, max, null, dateOfStartPayment, "CASH", ignoreMMC,
					providerFee);
			if (operationSum.add(operationSumComm).compareTo(keeper.getSum()) > 0) { // Проверка с учетом комиссии

				// Partial payment needs a timeout, a shortfall against operationSum plus
				// commission, and an inserted basic sum of at least the limit. For example, with
				// limit 500 and 600 inserted against 1000, the result is true on timeout and false
				// otherwise; isUndrawnFunds gives false for the same case.
				if (byTimeout && keeper.getSum().getBasicSum() >= service.getLimitForUndrawnFunds()) { // возвращаем тру если таймаут и внесенная сумма больше или равна лимиту
					log.info("canPayPart:(fixedSum > sumIn && timeout && sumIn >= limit) result = true");
					return true;
				} else {
					log.info("canPayPart:(fixedSum > sumIn) result = false");
					return false;
				}
			}
		}

		// Reached when there is no operationSum, or when the inserted sum already covers it with
		// commission.
		log.info("canPayPart: result = false");
		return false;
	}

	/**
	 * A non-empty maxDiffSum takes calculate and calculateList off the pack path.
	 */
	public void setMaxDiffSum(Sum maxDiffSum) {
		this.maxDiffSum = maxDiffSum;
	}

	public Sum getMaxDiffSum() {
		return maxDiffSum;
	}

	public Sum getOperationSum() {
		return operationSum;
	}

	/**
	 * A non-null operationSum takes calculate, calculateList and calculateNoDiff off the pack
	 * path.
	 */
	public void setOperationSum(Sum operationSum) {
		this.operationSum = operationSum;
	}

	/**
	 * Рассчитаем требуемую сумму для оплаты к внесению. Используется в сообщениях о недостаточности средств.
	 */
	public static Sum calculateRequierSum(Pack pack, Sum opr, Commission commission, Service service, Date dateOffStartPayment, boolean ignoreMinMaxCommission, Sum min, FeeSum providerFee) {
		// Any exception is logged with its stack to the pay log and turned into null, the same
		// result as having nothing to compute.
		try {
			boolean groupPaymentDividedCommission = service.isGroupPaymentDividedCommission();// может выбираться ли сумма для оплаты и платиться набор услуг в один платеж
			List<Sum> packSums=null;
			if(pack!=null){
				// packSums stays null without a pack, which stops the first branch below from
				// running.
				packSums = PackUtility.getPackSums(pack);
			}
			//в пачке несколько элементов и сумма еще не задана(она может быть задана для счетов и групповых платежей если комиссия сплитится)

			//простой дифф платеж, если один элемент то возьмем из атрибута пачки нужную сумму.
			if (groupPaymentDividedCommission && (packSums!=null) && (opr == null || opr.isEmpty())) {
				// With pack sums and no operation sum, the pack sums alone decide the result.
				return CommissionCalculator.calculate(packSums, commission, service.getCommission(), dateOffStartPayment, "CASH", ignoreMinMaxCommission, providerFee);
			}

			//сплит комиссии +день. максимум + операционная сумма задана
			if (groupPaymentDividedCommission && service.getDivideSum() != null && !service.getDivideSum().isEmpty()) {
				if(opr!=null && !opr.isEmpty()){// простейший тривиальный расчет, если операционна задана
					//создадим псевдо пак отсюда и вытащим тривиально сумму
					Pack pack2 = null;
					// An existing pack is reused as it is, and opr is not written into it; without
					// a pack, a temporary Pack carries the service and opr for getPackDivSums.
					if(pack != null)
					{
						pack2 = pack;
						packSums=PackUtility.getPackDivSums(pack2);
					}
					else
					{
						pack2=new Pack();
						pack2.setService(service);
						pack2.setOperationSum(opr);
						packSums=PackUtility.getPackDivSums(pack2);
					}
					return CommissionCalculator.calculate(packSums, commission, service.getCommission(), service.getMinComm(), dateOffStartPayment, "CASH", ignoreMinMaxCommission, providerFee);
				}
				// Without opr, the result is built from min and the service divide sum.
				return CommissionCalculator.calculate(min, service.getDivideSum(), commission, service.getCommission(), dateOffStartPayment, "CASH", ignoreMinMaxCommission, providerFee);
			}

			// Outside the divided-commission divide-sum case, an empty operation sum leaves no
			// amount to compute, so the method returns null.
			if (opr == null || opr.isEmpty()) {
				return null;
			}
			return CommissionCalculator.calculate(opr, commission, service.getMinComm(), service.getCommission(), dateOffStartPayment, "CASH", ignoreMinMaxCommission, providerFee);
		} catch (Exception ex) {
			Logger.getLogger("pay").info(ex.getMessage());
			Logger.getLogger("pay").info(Arrays.toString(ex.getStackTrace()));
			return null;
		}
	}
}
