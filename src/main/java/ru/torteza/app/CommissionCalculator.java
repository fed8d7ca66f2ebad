/*
 * Computes payment commissions and derives how an inserted amount splits into payment out,
 * commission and change, wrapped in SumResult. A rate (Commission) can combine a percent, a fixed
 * part, tiered steps filtered by payment source, weekday and time of day, per-banknote fees,
 * min/max bounds and rounding. A provider FeeSum, when given, replaces all rate logic with a flat
 * fee. Most public entry points score the dealer rate, then compare it with a minimum and a
 * maximum rate unless ignoreMMC is set, and record the winning rate in the session pack through
 * updCurrentCommission. Reverse calculations find the input needed for a desired output, either by
 * stepping and halving searches or by closed formulas. The static formatter and calendar are
 * shared state, touched only inside the synchronized isStepEnable.
 */
package ru.torteza.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

/**
 * Every member is static; the only shared state is the formatter and calendar below, so the class
 * needs no instance.
 */
public class CommissionCalculator {
    /**
     * SimpleDateFormat is not thread-safe; its only use is inside the synchronized isStepEnable,
     * which serializes every access.
     */
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
    /**
     * Mutable calendar reused by isStepEnable to read the day of week; setTime overwrites it on
     * each call under the same lock.
     */
    private static final GregorianCalendar dayCalendar = new GregorianCalendar();

    /**
     * Result for a given input: with a provider fee the flat-fee path runs and the session is left
     * untouched; otherwise the chosen rate is always written to the session pack, unlike the
     * overload that takes setCurrentComm.
     */
    public static SumResult calculate(Sum in, Keeper keeper, Commission commission, Commission minCommission,
                                      Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee){
        if(providerFee != null)
            return calculate(in, keeper, providerFee, trade, maxPaymentSum, diffSum);

        SumResult dealerResult = calculate(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
        // Raw commission from calculateCommissionSum, used for comparisons; it differs from
        // dealerResult's commission when the payment is rejected, because the rejected SumResult
        // carries zero commission.
        Sum dealerCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);

        // The session holds the dealer rate by default and is overwritten below only when the
        // minimum or maximum rate wins.
        updCurrentCommission(commission);
        
        // The minimum rate is weighed only when the dealer rate accepted the payment. It wins if
        // it rejects the payment itself or charges more; for example dealer 10 against minimum 15
        // returns the minimum result.
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculate(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
            Sum serviceCommission = calculateCommissionSum(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceResult.getOut().isEmpty() || serviceCommission.compareTo(dealerCommission) > 0) {
                dealerResult = serviceResult;
                updCurrentCommission(minCommission);
                return dealerResult;
            }
        }
        // The maximum rate acts as a cap and is checked even when the dealer result is empty:
        // dealer 50 against maximum 30 recomputes the whole result with the maximum rate.
        if (maxCommission != null && !ignoreMMC){
            Sum serviceCommission = calculateCommissionSum(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceCommission.compareTo(dealerCommission) < 0){
                updCurrentCommission(maxCommission);
                return calculate(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource);
            }
        }
        return dealerResult;
    }

    /**
     * Builds the commission in a fixed order: per-banknote fees, base sum, tier step, type
     * formula, fixed parts, min then max bounds, then rounding up. The order matters, since bounds
     * apply before rounding and the step choice depends on the base sum.
     */
    public static Sum calculateCommissionSum(Sum in, Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum,
                                             Sum diffSum, Date time, String pSource){
        if (in == null)
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        if (commission == null)
            throw new IllegalArgumentException("Ставка комиссии не может быть null");

        Sum nomSum = new Sum();
        Sum nomComm = new Sum();
        // Per-banknote fees: each CommissionUnit with a fixed value is matched by id against the
        // keeper's cash units, and the count scales both totals. For example a fee of 5 on a 100
        // note inserted three times gives nomSum 300 and nomComm 15.
        if( keeper != null &&
                keeper.getCashUnits() != null && !keeper.getCashUnits().isEmpty() &&
                commission.getUnits() != null && !commission.getUnits().isEmpty() ) {
            for (CommissionUnit cu : commission.getUnits()) {
                for (CashUnit cashUnit : keeper.getCashUnits().keySet()) {
                    if (cu.getCashUnit() == cashUnit.getId() && cu.getFixedValue() != null) {
                        int count = keeper.getCashUnits().get(cashUnit);
                        nomSum = nomSum.add(cashUnit.getNominal().mul(count));
                        nomComm = nomComm.add(cu.getFixedValue().mul(count));
                    }
                }
            }
        }

        // Base sum priority: a non-empty trade, then diffSum if below the input, then
        // maxPaymentSum if below the input, otherwise the input itself.
        Sum baseSum = null;
        if(trade != null && !trade.isEmpty())
            baseSum = trade;
        else if (diffSum != null && !diffSum.isEmpty() && diffSum.compareTo(in) < 0)
            baseSum = diffSum;
        else if (maxPaymentSum != null && !maxPaymentSum.isEmpty() && maxPaymentSum.compareTo(in) < 0)
            baseSum = maxPaymentSum;
        else {
            baseSum = in;
            // Boolean.TRUE.equals treats a null flag as false. When it is set, notes that carry
            // their own per-unit fee leave the percentage base, so they are charged only nomComm.
            if (Boolean.TRUE.equals(commission.getSeparateUnitTypesCalc()))
                baseSum = baseSum.sub(nomSum);
        }

        Sum sumCommission = null;
        double percentValue = commission.getPercentValue();
        Sum fixedValue = commission.getFixedValue();
        CommissionStep cs = null;
        // Steps are walked from the highest threshold down, and the first enabled step whose
        // threshold does not exceed the base wins. With thresholds 0, 1000 and 5000 and base 3000,
        // step 1000 supplies percent and fixed value; with no match the rate's own values stay.
        if (commission.getSteps() != null && commission.getSteps().size() > 0) {
            for (CommissionStep step : commission.getSteps().descendingSet()) {
                if (isStepEnable(step, time, pSource) && step.getSum().compareTo(baseSum) <= 0) {
                    cs = step;
                    percentValue = step.getPercentValue();
                    fixedValue = step.getFixedValue();
                    break;
                }
            }
        }
        // Direct takes the percent of the base, so 1000 at 2% gives 20. Inverce treats the base as
        // already including the commission, so 1020 at 2% gives 1020*2/102 = 20.
        switch (commission.getType()) {
            case Direct:
                sumCommission = new Sum(baseSum.getSum() * percentValue / 100);
                break;
            case Inverce:
                sumCommission = new Sum(baseSum.getSum() * percentValue / (100 + percentValue));
                break;
        }
        // The fixed value comes from the chosen step if one matched, otherwise from the rate;
        // per-banknote fees are added on top of it.
        if (fixedValue != null)
            sumCommission = sumCommission.add(fixedValue);
        if(!nomComm.isEmpty())
            sumCommission = sumCommission.add(nomComm);

        // A step minimum takes precedence, and the rate minimum is checked only when the step
        // minimum did not raise the value. Step minimum 10, rate minimum 15 and a computed 8 give
        // 10; a computed 12 passes the step check and is raised to 15.
        if (cs != null && cs.getMin() != null && !cs.getMin().isEmpty() && sumCommission.compareTo(cs.getMin()) < 0)
            sumCommission = cs.getMin();
        else if (commission.getMin() != null && !commission.getMin().isEmpty() && sumCommission.compareTo(commission.getMin()) < 0)
            sumCommission = commission.getMin();

        // The maximum follows the same precedence and runs after the minimum, so when the bounds
        // conflict the maximum decides the value.
        if (cs != null && cs.getMax() != null && !cs.getMax().isEmpty() && sumCommission.compareTo(cs.getMax()) > 0)
            sumCommission = cs.getMax();
        else if (commission.getMax() != null && !commission.getMax().isEmpty() && sumCommission.compareTo(commission.getMax()) > 0)
            sumCommission = commission.getMax();

        // Rounds up to a multiple of the round order: if divRest yields the remainder, 23 with
        // order 10 leaves rest 3 and becomes 23 + 7 = 30. An exact multiple is left as it is.
        if (commission.getRoundOrder() != null && !commission.getRoundOrder().isEmpty()) {
            Sum rest = sumCommission.divRest(commission.getRoundOrder());
            if (!rest.isEmpty())
                sumCommission = sumCommission.add(commission.getRoundOrder().sub(rest));
        }
        return sumCommission;
    }
    
    /**
     * Расчитывает основную сумму юра ставкам комиссии
     * @param trade Сумма для которой будет расчитываться комиссия
     * @param commission Ставка комиссии
     * @return результат выполения операции
     */
    public static Sum calculate(Sum trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee){
        // Delegates with setCurrentComm true, so the winning rate is written to the session pack.
        return calculate(trade, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, true);
    }
    
    /**
     * Same selection as the overload without setCurrentComm, but dealerCommission here is the
     * SumResult commission. A rejected result therefore compares as zero commission, so a maximum
     * rate that rejects the payment is returned as the lower one.
     */
    public static SumResult calculate(Sum in, Keeper keeper, Commission commission, Commission minCommission,
            Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm){
        if(providerFee != null)
            return calculate(in, keeper, providerFee, trade, maxPaymentSum, diffSum);

        SumResult dealerResult = calculate(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
        Sum dealerCommission = dealerResult.getCommission();

        // The session is updated only when the caller asks, letting previews run without changing
        // the pack's current rate.
        if (setCurrentComm)
            updCurrentCommission(commission);
        
        // The minimum rate is weighed only after the dealer rate accepted; its rejection or higher
        // commission makes it win.
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculate(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceResult.getOut().isEmpty() || serviceResult.getCommission().compareTo(dealerCommission) > 0) {
                dealerResult = serviceResult;
                if (setCurrentComm)
                    updCurrentCommission(minCommission);
                return dealerResult;
            }
        }
        // The maximum rate's full result is computed up front and returned directly when its
        // commission is below the dealer's.
        if (maxCommission != null && !ignoreMMC){
            SumResult serviceResult = calculate(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource);
            Sum serviceCommission = serviceResult.getCommission();
            if (serviceCommission.compareTo(dealerCommission) < 0){
                if (setCurrentComm)
                    updCurrentCommission(maxCommission);
                return serviceResult;
            }
        }
        return dealerResult;
    }

    /**
     * Расчитывает сумму на выход при заданной сумме на вход
     * @param keeper Распределение средств на вход
     * @param commission Ставка комиссии
     * @param minCommission Минимальная ставка
     * @param maxCommission Максимальная ставка
     * @param trade Желаемая сумма на выход
     * @return результат выполения операции
     */
    public static SumResult calculate(Keeper keeper, Commission commission, Commission minCommission,
                                      Commission maxCommission, Sum trade, Sum maxPaymentSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee){
        // Delegates with setCurrentComm true.
        return calculate(keeper, commission, minCommission, maxCommission, trade, maxPaymentSum, time, pSource, ignoreMMC, providerFee, true);
    }
    
    /**
     * Keeper-based selection: the input is the keeper's total rather than a separate sum. Unlike
     * the sum-based overloads, the minimum rate is weighed even when the dealer result has no out.
     */
    public static SumResult calculate(Keeper keeper, Commission commission, Commission minCommission,
            Commission maxCommission, Sum trade, Sum maxPaymentSum, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm){
        if(providerFee != null)
            return calculate(keeper, providerFee, trade);

        // The dealer result is computed first; the session gets the dealer rate before any
        // comparison.
        SumResult dealerResult = calculate(keeper, commission, trade, maxPaymentSum, time, pSource);
        if (setCurrentComm)
            updCurrentCommission(commission);
        // The minimum rate wins only if its commission is strictly higher; equal commissions keep
        // the dealer result.
        if (minCommission != null && !ignoreMMC){
            SumResult serviceResult = calculate(keeper, minCommission, trade, maxPaymentSum, time, pSource);
            if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) > 0) {
                dealerResult = serviceResult;
                if (setCurrentComm)
                    updCurrentCommission(minCommission);
                return dealerResult;
            }
        }
        // The maximum rate wins only if its commission is strictly lower than the current dealer
        // result.
        if (maxCommission != null && !ignoreMMC){
            SumResult serviceResult = calculate(keeper, maxCommission, trade, maxPaymentSum, time, pSource);
            if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) < 0){
                if (setCurrentComm)
                    updCurrentCommission(maxCommission);
                return serviceResult;
            }
        }
        return dealerResult;
    }

    /**
     * Single-rate calculation on a keeper. It follows calculateCommissionSum, but without
     * per-banknote fees or diffSum and maxPaymentSum bases, and it throws on an unknown commission
     * type.
     */
    private static SumResult calculate(Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum, Date time, String pSource){
        if (keeper == null)
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        if (commission == null)
            throw new IllegalArgumentException("Ставка комиссии не может быть null");

        Sum baseSum;
        // A non-empty trade is the base; otherwise the keeper's whole sum is.
        if(trade != null && !trade.isEmpty())
            baseSum = trade;
        else
            baseSum = keeper.getSum();
        double percentValue = commission.getPercentValue();
        Sum fixedValue = commission.getFixedValue();
        CommissionStep cs = null;
        if (commission.getSteps() != null && commission.getSteps().size() > 0) {
            for (CommissionStep step : commission.getSteps().descendingSet())
                if (isStepEnable(step, time, pSource) && step.getSum().compareTo(baseSum) <= 0) {
                    cs = step;
                    percentValue = step.getPercentValue();
                    fixedValue = step.getFixedValue();
                    break;
                }
        }
        Sum sumCommission = null;
        switch (commission.getType()) {
            case Direct:
                sumCommission = new Sum(baseSum.getSum() * percentValue / 100);
                break;
            case Inverce:
                sumCommission = new Sum(baseSum.getSum() * percentValue / (100 + percentValue));
                break;
            default:
                throw new IllegalArgumentException("Unknown commission type");
        }
        if (fixedValue != null)
            sumCommission = sumCommission.add(fixedValue);

        if (cs != null && cs.getMin() != null && !cs.getMin().isEmpty() && sumCommission.compareTo(cs.getMin()) < 0)
            sumCommission = cs.getMin();
        else if (commission.getMin() != null && !commission.getMin().isEmpty()  && sumCommission.compareTo(commission.getMin()) < 0)
            sumCommission = commission.getMin();

        if (cs != null && cs.getMax() != null && !cs.getMax().isEmpty() && sumCommission.compareTo(cs.getMax()) > 0)
            sumCommission = cs.getMax();
        else if (commission.getMax() != null && !commission.getMax().isEmpty() && sumCommission.compareTo(commission.getMax()) > 0)
            sumCommission = commission.getMax();


        if (commission.getRoundOrder() != null && !commission.getRoundOrder().isEmpty()) {
            Sum rest = sumCommission.divRest(commission.getRoundOrder());
            if (!rest.isEmpty())
                sumCommission = sumCommission.add(commission.getRoundOrder().sub(rest));
        }


        // The payment is rejected only when commission exceeds the keeper sum: out and commission
        // are zero and the whole sum is change. A commission equal to the sum passes and yields
        // zero out.
        if (sumCommission.compareTo(keeper.getSum()) > 0)
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), keeper.getSum(), null);

        Sum sumOut = keeper.getSum().sub(sumCommission);
        // Trade mode fixes out at trade and leaves the rest as change: sum 1000, commission 20 and
        // trade 950 give change 30. If commission plus trade exceed the sum, the payment is
        // rejected.
        if(trade!= null && !trade.isEmpty()){
            if (sumOut.compareTo(trade) < 0)
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), keeper.getSum(), null);
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), trade, trade, sumCommission, sumOut.sub(trade), null);
        }

        // With no trade, everything after commission goes out and change is zero.
        return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, new Sum(0), null);
    }

    /**
     * Расчитывает сумму на выход при заданной сумме на вход
     * @param in Сумма на вход
     * @param keeper Распределение средств на вход
     * @param commission Ставка комиссии
     * @param trade Желаемая сумма на выход
     * @param diffSum Разница между входной суммой и максимальной суммой платежа
     * @return результат выполения операции
     */
    private static SumResult calculate(Sum in, Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum,
                                       Sum diffSum, Date time, String pSource){

        if (in == null)
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        if (commission == null)
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        
        Sum nomSum = new Sum();
        Sum nomComm = new Sum();
        if( keeper != null &&
                keeper.getCashUnits() != null && !keeper.getCashUnits().isEmpty() &&
                commission.getUnits() != null && !commission.getUnits().isEmpty() ) {
            for (CommissionUnit cu : commission.getUnits()) {
                for (CashUnit cashUnit : keeper.getCashUnits().keySet()) {
                    if (cu.getCashUnit() == cashUnit.getId() && cu.getFixedValue() != null) {
                        int count = keeper.getCashUnits().get(cashUnit);
                        nomSum = nomSum.add(cashUnit.getNominal().mul(count));
                        nomComm = nomComm.add(cu.getFixedValue().mul(count));
                    }
                }
            }
        }

        // The commission comes from calculateCommissionSum with the same arguments, which gathers
        // per-banknote fees and picks the base sum itself.
        Sum sumCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);

        Sum sumOut = null;
        Sum keeperCashSum = keeper.getCashSum();
        // The payment is rejected when commission reaches or exceeds the input, so 100 in with
        // commission 100 is rejected and all 100 return as change.
        if (sumCommission.compareTo(in) >= 0)
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), in, null);

        sumOut = in.sub(sumCommission);
        // Trade mode: out is exactly trade and change is input minus commission minus trade; a
        // shortfall rejects the payment.
        if(trade!= null && !trade.isEmpty()){
            if (sumOut.compareTo(trade) < 0)
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), in, null);
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), trade, trade, sumCommission, sumOut.sub(trade), null);
        }

        // diffSum mode: diffSum is the payment including commission and the rest of the input is
        // change. Input 1000, diffSum 600 and commission 12 give out 588 and change 400; diffSum
        // above the input rejects.
        if (diffSum != null && !diffSum.isEmpty()) {
            sumOut = diffSum.sub(sumCommission);
            Sum change = in.sub(diffSum);
            if(change.compareTo(new Sum()) >= 0)
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, sumCommission, change, null);
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), in, null);
        }
        // Cap by maxPaymentSum. Input 1000 and cap 500 make the base 500; at 2%, commission 10
        // leaves out 990, which is cut to 500 with change 1000 - 500 - 10 = 490.
        if (maxPaymentSum != null && !maxPaymentSum.isEmpty() && sumOut.compareTo(maxPaymentSum) > 0) {
            sumOut = maxPaymentSum;
            Sum change = in.sub(sumOut).sub(sumCommission);
            if(change.compareTo(new Sum()) >= 0)
                return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, sumCommission, change, null);
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), in, null);
        }

        // No trade, diffSum or cap in effect: everything after commission goes out, with no
        // change.
        return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, sumCommission, new Sum(0), null);
    }

    /**
     * Reverse direction: returns the input needed to deliver trade. A single service rate acts as
     * a cap, winning only if it needs strictly less input.
     */
    public static Sum calculate(Sum trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm){
        if(providerFee != null)
            return calculate(trade, providerFee);

        Sum dealerResult = calculate(trade, commission, time, pSource);
        if (setCurrentComm)
            updCurrentCommission(commission);
        if (serviceCommission != null && !ignoreMMC) {
            Sum serviceResult = calculate(trade, serviceCommission, time, pSource);
            if (serviceResult.compareTo(dealerResult) < 0) {
                if (setCurrentComm)
                    updCurrentCommission(serviceCommission);
                return serviceResult;
            }
        }
        return dealerResult;
    }
    
    /**
     * Reverse direction with both bounds: the minimum service rate wins first if it needs strictly
     * more input, otherwise the service rate wins if it needs strictly less.
     */
    public static Sum calculateWithMinMax(Sum trade, Commission commission, Commission serviceCommission, Commission minServiceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm){
        if(providerFee != null)
            return calculate(trade, providerFee);

        Sum dealerResult = calculate(trade, commission, time, pSource);
        if (setCurrentComm)
            updCurrentCommission(commission);
        if (!ignoreMMC) {
            if (minServiceCommission != null) {
                Sum minServiceResult = calculate(trade, minServiceCommission, time, pSource);
                if (minServiceResult.compareTo(dealerResult) > 0) {
                    if (setCurrentComm)
                        updCurrentCommission(minServiceCommission);
                    return minServiceResult;
                }
            }
            if (serviceCommission != null) {
                Sum serviceResult = calculate(trade, serviceCommission, time, pSource);
                if (serviceResult.compareTo(dealerResult) < 0) {
                    if (setCurrentComm)
                        updCurrentCommission(serviceCommission);
                    return serviceResult;
                }
            }
        }
        return dealerResult;
    }
    
    /**
     * Finds the smallest input that delivers trade under one rate.
     */
    private static Sum calculate(Sum trade, Commission commission, Date time, String pSource){
        if (commission == null)
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        // Shortcut: an enabled step whose threshold equals trade exactly and whose percent is zero
        // means trade plus the step's fixed value, with no search.
        if(commission.getSteps()!=null && commission.getSteps().size() > 0 )
            for(CommissionStep step : commission.getSteps().descendingSet())
                if(isStepEnable(step, time, pSource) && step.getSum().compareTo(trade) == 0 && step.getPercentValue()==0)
                    return trade.add(step.getFixedValue());

        // Linear search from trade.intSum() upward. Each candidate runs in trade mode, where out
        // stays empty until the input covers trade plus commission.
        Sum in = trade.intSum();
        SumResult res;
        Sum step = new Sum(1);
        // Each iteration builds a fresh single-card keeper for the candidate. For trade 100 at a
        // direct 2%, the base stays 100 and commission 2, so the loop stops at the first candidate
        // reaching 102.
        for(res = calculate(in, getKeeperBySum(in), commission, trade, null, null, time, pSource); res.getOut().compareTo(trade) < 0; res = calculate(in, getKeeperBySum(in), commission, trade, null, null, time, pSource))
            in = in.add(step);
        return in;
    }

    /**
     * Находит максимальную сумму платежа по предельной сумме с учетом комиссии
     * @param limitSum Предельная сумма
     * @param commission Ставка коммисии
     * @return результат выполения операции
     */
    public static Sum calculateMaxPurchase(Sum limitSum, Commission commission, Date time, String pSource){
        if (commission == null)
            throw new IllegalArgumentException("Ставка комиссии не может быть null");
        // Closed form, used when the rate has no steps list at all.
        if (commission.getSteps() == null && commission.getSteps() == null){
            Sum result = limitSum;
            // The fixed part is taken off the limit before the percent is removed.
            if (commission.getFixedValue() != null)
                result = result.sub(commission.getFixedValue());

            // Direct: multiplying by 1 - p/(100+p), which equals 100/(100+p), turns limit 1020 at
            // 2% into 1000, leaving commission 20. Inverce uses (100+p)/(100+2p) instead.
            double percentValue = commission.getPercentValue();
            if(commission.getType() == CommissionType.Inverce)
                result = result.mul((100.0+percentValue)/(100.0+2*percentValue));
            else
                result = result.mul(1-percentValue/(100+percentValue));

            // The commission implied by the result is checked against the rate's bounds; a
            // violated bound fixes the result to limit minus that bound.
            Sum comm = limitSum.sub(result);

            if (comm.compareTo(commission.getMin()) < 0)
                result = limitSum.sub(commission.getMin());

            if (!commission.getMax().isEmpty() && comm.compareTo(commission.getMax()) > 0)
                result =  limitSum.sub(commission.getMax());
            return result;
        }
        // Search for rates with steps: candidates are tried with an empty keeper, and dif holds
        // how far the previous candidate plus its commission overshoots the limit in basic units.
        Sum tmp;
        Sum res = new Sum(0);
        Sum step = limitSum.div(2.0);
        Sum in = limitSum;
        int dif = 0;
        // подбор суммы с уменьшением шага вдвое
        while (true) {
            tmp = in;
            in = in.sub(step);
            SumResult sumResult = calculate(in, new Keeper(), commission, null, null, null, time, pSource);
            res = sumResult.getCommission();
            // While the previous overshoot is below the step size, the step is halved and the next
            // candidate restarts from the last one plus the halved step.
            if(dif<step.getBasicSum()){
                step = step.div(2.0);
                in = tmp.add(step);
            }
            // The search returns only once the overshoot is not positive and the step has reached
            // one basic unit, taking one final step down.
            if (dif <= 0 && step.getBasicSum() == 1) {
                in = in.sub(step);
                return in;
            }
            dif = (res.add(in)).getBasicSum() - limitSum.getBasicSum();
        }
    }


    /**
     * Builds a keeper that holds only one CashBackCard with id 0 for the amount, used to run
     * sum-based calculations during searches.
     */
    private static Keeper getKeeperBySum(Sum in) {
        Keeper keeper = new Keeper();
        keeper.addCashBackCard(new CashBackCard(0, in));
        return keeper;
    }


    /**
     * Расчитывает сумму в валюте оператора по сумме в валюте провайдера
     * @param provTrade Сумма в валюте провайдера
     */    
    public static Sum calculate(Sum provTrade, double rate, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
            // Delegates with setCurrentComm true.
            return calculate(provTrade, rate, commission, minCommission, maxCommission, time, pSource, ignoreMMC, providerFee, true);
    }
    
    public static Sum calculate(Sum provTrade, double rate, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        // Converts the provider-currency amount by multiplying by rate, so 10 at rate 75 gives
        // 750; a provider fee is then added to the converted amount.
        Sum operTrade = provTrade.mul(rate);
        if(providerFee != null)
            return calculate(operTrade, providerFee);
        // providerFee is known to be null at this point, so the rate path below always runs.
        return calculate(operTrade, commission, minCommission, maxCommission, time, pSource, ignoreMMC, providerFee, setCurrentComm);
    }
    
    public static Sum calculate(Sum operTrade, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        // Delegates with setCurrentComm true.
        return calculate(operTrade, commission, minCommission, maxCommission, time, pSource, ignoreMMC, providerFee, true);
    }

    /**
     * Reverse direction with bounds: the minimum rate returns at once if it needs more input; the
     * maximum rate replaces the result if it needs less, and the session follows whichever wins.
     */
    public static Sum calculate(Sum operTrade, Commission commission, Commission minCommission, Commission maxCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        if(providerFee != null)
            return calculate(operTrade, providerFee);

        Sum dealerResult = calculate(operTrade, commission, time, pSource);

        if (setCurrentComm)
            updCurrentCommission(commission);
        if (minCommission != null && !ignoreMMC){
            Sum serviceResult = calculate(operTrade, minCommission, time, pSource);
            if (serviceResult.compareTo(dealerResult) > 0) {
                dealerResult = serviceResult;

                if (setCurrentComm)
                    updCurrentCommission(minCommission);
                return dealerResult;
            }
        }
        if (maxCommission != null && !ignoreMMC){
            Sum serviceResult = calculate(operTrade, maxCommission, time, pSource);
            if (serviceResult.compareTo(dealerResult) < 0){
                dealerResult = serviceResult;

                if (setCurrentComm)
                    updCurrentCommission(maxCommission);
            }
        }
        return dealerResult;
    }

    /**
     * Synchronized because it shares the static formatter and calendar. A blank step payment
     * source matches any source, and the time window applies only when days, fromTime, toTime and
     * time are all set.
     */
    public static synchronized boolean isStepEnable(CommissionStep step, Date time, String pSource){
        if (step == null) return false;
        if (step.getPaymentSource()!=null && !step.getPaymentSource().trim().isEmpty() && !step.getPaymentSource().equals(pSource)) return false;
        if (step.getDays() != null && step.getFromTime() != null && step.getToTime() != null && time != null) {
            try {
                // Formatting to HH:mm:ss and parsing back keeps only the time of day. Bounds are
                // inclusive, since only strictly-after fromTime or strictly-before toTime fails.
                if (step.getFromTime().after(timeFormatter.parse(timeFormatter.format(time))))
                    return false;
                if (step.getToTime().before(timeFormatter.parse(timeFormatter.format(time))))
                    return false;
                dayCalendar.setTime(time);
                int day = dayCalendar.get(Calendar.DAY_OF_WEEK);
                // Maps DAY_OF_WEEK to a Monday-based bit index: Monday 2 becomes 0, Wednesday 4
                // becomes 2 (mask value 4), Saturday 7 becomes 5 and Sunday 1 becomes 6.
                if (day == Calendar.SUNDAY) day = 6; else day-=2;
                // A step inside its time window but outside its day mask falls through to false; a
                // parse or format exception instead leaves the step enabled.
                if (((step.getDays() & (1<<day))) != 0) return true;
            }catch (Exception e){ return true; }
        }else return true;
        return false;
    }


    /**
     * Splits one input into several payments. With no trade list it slices the input by diffSum or
     * by the smaller of the caps; with a trade list it pays each trade in turn from the previous
     * payment's change.
     */
    public static List<SumResult> calculatePackForList(Sum in, Keeper keeper, Commission commission, Commission minCommission,
                                                          Commission maxCommission, List<Sum> trade, Sum maxPaymentSum, Sum maxTotal,
                                                          Sum diffSum, Date time, String pSource, boolean ignoreMMC) {
            List<SumResult> sums = new LinkedList<>();
            SumResult dealerResult = null;
            Sum income = in;

            // обычный режим
            if (trade == null || trade.isEmpty()) {
                // Only the first slice uses the original rate; the flag switches later slices to
                // the copy built below.
                boolean first = true;

                // копия ставки комиссии с нулевым массивом банкнот
                Commission zeroUnitsComm = new Commission(commission.getId(), commission.getName(), commission.getType(),
                    commission.getMin(), commission.getMax(), commission.getRoundOrder(),
                    commission.getPercentValue(), commission.getFixedValue(), commission.getSteps());

                // Nominals, timing and the separate-unit flag are copied onto the copy, which from
                // the second slice onward replaces the original rate.
                zeroUnitsComm.setNominals(commission.getNominals());
                zeroUnitsComm.setUseTiming(commission.getUseTiming());
                zeroUnitsComm.setSeparateUnitTypesCalc(commission.getSeparateUnitTypesCalc()); 

                // ost holds the input still to be sliced and shrinks as each slice is taken.
                Sum ost = in;

                // общая сумма исходящих платежей + комиссии с учетом списка диапазонов ставок
                Sum maxOutComSum = new Sum();

                while (true) {
                    // наименьшая из двух сумм
                    Sum mx = maxPaymentSum;
                    // mx is the smaller of maxPaymentSum and the remaining maxTotal, either of
                    // which may be null. It is recomputed every round because maxTotal decreases.
                    if (mx == null && maxTotal != null)
                        mx = maxTotal;
                    else {
                        if (mx != null && maxTotal != null && mx.compareTo(maxTotal) > 0)
                            mx = maxTotal;
                    }

                    // коорекция исходной ставки для всех диапазонов, кроме первого
                    if (!first) commission = zeroUnitsComm;
                    first = false;

                    // наименьшая из ост суммы и разницы между ней и суммой вывода
                    if (diffSum != null && diffSum.compareTo(ost) < 0) {
                        // Slicing: a diffSum chunk if below the remainder, else (only without
                        // diffSum) an mx chunk, else the whole remainder, which empties ost. Input
                        // 2500 with mx 1000 gives slices 1000, 1000, 500.
                        income = diffSum;
                        ost = ost.sub(diffSum);
                    } else if (diffSum == null && mx != null && mx.compareTo(ost) < 0) {
                        income = mx;
                        ost = ost.sub(mx);
                    } else {
                        income = ost;
                        ost = new Sum();
                    }

                    // Per-slice rate selection mirrors the single-payment overloads, but never
                    // touches the session pack.
                    dealerResult = calculate(income, keeper, commission, null, mx, diffSum, time, pSource);

                    if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
                        SumResult serviceResult = calculate(income, keeper, minCommission, null, mx, diffSum, time, pSource);
                        if (serviceResult.getOut().isEmpty() || serviceResult.getCommission().compareTo(dealerResult.getCommission()) > 0)
                            dealerResult = serviceResult;
                    }
                    if (maxCommission != null && !ignoreMMC) {
                        SumResult serviceResult = calculate(income, keeper, maxCommission, null, mx, diffSum, time, pSource);
                        if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) < 0)
                            dealerResult = serviceResult;
                    }

                    // If the very first slice is rejected, the whole input comes back as change in
                    // a single rejecting result.
                    if (dealerResult.getOut().isEmpty() && sums.isEmpty())
                        return Collections.singletonList(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), in, null));
                    // Once ost is empty the next slice has zero income, which calculate rejects
                    // while its commission is not negative; this is the usual way out of the loop
                    // besides maxTotal.
                    if (dealerResult.getOut().isEmpty()) {
                        // подправим сдачу в первом
                        sums.get(0).setChange(dealerResult.getChange());
                        break;
                    } else {
                        // Running total of out plus commission over accepted slices, used for the
                        // final change.
                        maxOutComSum  = maxOutComSum.add(dealerResult.getOut().add(dealerResult.getCommission()));
                        // Cash and cashless stay only on the first entry, and change is zeroed on
                        // each one, so calculatePack counts them once.
                        if (!sums.isEmpty()) {
                            dealerResult.setCash(new Sum());
                            dealerResult.setCashLess(new Sum());
                        }
                        dealerResult.setChange(new Sum());
                        sums.add(dealerResult);
                        // Each accepted out reduces maxTotal, and the loop stops once nothing of
                        // it is left.
                        if (maxTotal != null) {
                            maxTotal = maxTotal.sub(dealerResult.getOut());
                            if (maxTotal != null && maxTotal.getBasicSum() <= 0)
                                break;
                        }
                    }
                }

                Sum cashSum = keeper.getCashSum();
                Sum cashLessSum = keeper.getCashlessSum();
                if (!sums.isEmpty() && cashSum != null && cashLessSum != null) {
                    // Final change on the first entry is cash plus cashless minus all outs and
                    // commissions: cash 2500, outs with commissions 2470, change 30. This replaces
                    // the change set on rejection above.
                    sums.get(0).setChange(cashSum.add(cashLessSum.sub(maxOutComSum)));
                }

                return sums;
            } else {
                for (Sum s : trade) {
                    // per-unit fees for the deposited notes are counted only in the first payment
                    Keeper unitKeeper = sums.isEmpty() ? keeper : new Keeper();
                    // Each trade is paid from the previous payment's change. Input 1000 with
                    // trades 300 and 500 at commission 10 leaves 690, then 180, which ends up on
                    // the first entry.
                    dealerResult = calculate(income, unitKeeper, commission, s, maxPaymentSum, diffSum, time, pSource);
                    if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
                        SumResult serviceResult = calculate(income, unitKeeper, minCommission, s, maxPaymentSum, diffSum, time, pSource);
                        if (serviceResult.getOut().isEmpty() || serviceResult.getCommission().compareTo(dealerResult.getCommission()) > 0)
                            dealerResult = serviceResult;
                    }
                    if (maxCommission != null && !ignoreMMC) {
                        SumResult serviceResult = calculate(income, unitKeeper, maxCommission, s, maxPaymentSum, diffSum, time, pSource);
                        if (serviceResult.getCommission().compareTo(dealerResult.getCommission()) < 0)
                            dealerResult = serviceResult;
                    }
                    // Any rejected trade voids the whole list and returns the full input as change
                    // in one result.
                    if (dealerResult.getOut().isEmpty())
                        return Collections.singletonList(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), in, null));
                    income = dealerResult.getChange();
                    if (!sums.isEmpty()) {
                        dealerResult.setCash(new Sum());
                        dealerResult.setCashLess(new Sum());
                    }
                    dealerResult.setChange(new Sum());
                    // Entries after the first carry zero cash, cashless and change, so only the
                    // first entry holds the remaining income.
                    sums.add(dealerResult);                

                }
                // сдача остается в первой операции
                sums.get(0).setChange(income);

                return sums;
            }
    }

    /**
     * Sums every field of the per-payment list into one SumResult. Cash, cashless and change are
     * non-zero only on the first entry, so the totals equal one payment's funding plus all outs
     * and commissions.
     */
    public static SumResult calculatePack(Sum in, Keeper keeper, Commission commission, Commission minCommission,
                                          Commission maxCommission, List<Sum> trade, Sum maxPaymentSum, Sum maxTotal,
                                          Sum diffSum, Date time, String pSource, boolean ignoreMMC) {
        List<SumResult> sums = calculatePackForList(in, keeper, commission, minCommission, maxCommission, trade, maxPaymentSum, maxTotal,
                                                    diffSum, time, pSource, ignoreMMC);

        // Every field starts at an empty Sum so the additions below have a value to add to.
        SumResult sr = new SumResult();
        sr.setCash(new Sum());
        sr.setCashLess(new Sum());
        sr.setChange(new Sum());
        sr.setCommission(new Sum());
        sr.setOut(new Sum());
        sr.setOutProv(new Sum());

        for (SumResult s : sums) {
            sr.setCash(sr.getCash().add(s.getCash()));
            sr.setCashLess(sr.getCashLess().add(s.getCashLess()));
            sr.setChange(sr.getChange().add(s.getChange()));
            sr.setCommission(sr.getCommission().add(s.getCommission()));
            sr.setOut(sr.getOut().add(s.getOut()));
            sr.setOutProv(sr.getOutProv().add(s.getOutProv()));
        }

        return sr;
    }

    public static Sum calculate(List<Sum> trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        // Delegates with setCurrentComm true.
        return calculate(trade, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, true);
    }    
    
    /**
     * Adds up the input needed for each trade with both service bounds; the session is updated per
     * trade, so it ends with the last trade's winning rate.
     */
    public static Sum calculate(List<Sum> trade, Commission commission, Commission serviceCommission, Commission minServiceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        Sum sr = new Sum();
        for (Sum st : trade) {
            Sum s = calculateWithMinMax(st, commission, serviceCommission, minServiceCommission, time, pSource, ignoreMMC, providerFee, true);
            sr = sr.add(s);
        }
        return sr;
    }
    
    /**
     * Adds up the input needed for each trade under the dealer rate and the service cap.
     */
    public static Sum calculate(List<Sum> trade, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        Sum sr = new Sum();
        for (Sum st : trade) {
            Sum s = calculate(st, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, setCurrentComm);
            sr = sr.add(s);
        }
        return sr;
    }    

    public static Sum calculate(Sum min, Sum div, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee) {
        // Delegates with setCurrentComm true.
        return calculate(min, div, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, true);
    }    
    
    /**
     * Splits min into chunks of div plus a final remainder, then totals the input needed for each:
     * 2500 with div 1000 gives 1000, 1000, 500. A null min gives a single zero chunk, and div must
     * be above zero for the loop to end.
     */
    public static Sum calculate(Sum min, Sum div, Commission commission, Commission serviceCommission, Date time, String pSource, boolean ignoreMMC, FeeSum providerFee, boolean setCurrentComm) {
        Sum m = min == null ? new Sum() : min;
        List<Sum> sums = new LinkedList<>();
        while (true) {
            if (m.compareTo(div) <= 0) {
                sums.add(m);
                break;
            }
            sums.add(div);
            m = m.sub(div);
        }
       return calculate(sums, commission, serviceCommission, time, pSource, ignoreMMC, providerFee, setCurrentComm);
    }

    /**
     * Input needed for a given out. Rates with steps use a search priced at the session pack date
     * with source CASH; all other rates use the closed formula below.
     */
    public static Sum calculateSumIn(Sum sumOut, Commission commission) {
        // расчет с использованием перебора сумм
        if(commission.getSteps()!=null && commission.getSteps().size() > 0 ){
            Sum in = sumOut;
            Sum step = sumOut.div(2.0);
            Sum res;
            while (true) {
                Date d = Session.getInstance().getPack().getDate();
                res = calculate(in, getKeeperBySum(in), commission, null, null, null, d, "CASH").getOut();
                // When the candidate covers sumOut, the step is halved and the candidate lowered;
                // otherwise it rises by the unchanged step. The search ends on a covering
                // candidate once the step is one basic unit.
                if(res.compareTo(sumOut) >= 0){
                    if(step.getBasicSum()==1) break;
                    in = in.sub(step);
                    step = step.div(2.0);
                }
                else in = in.add(step);
            }
            return in;
        }

        // расчет  без использования перебора сумм
        int sumOutValue = sumOut.getBasicSum();
        float maxPercent = (float)commission.getPercentValue();
        int commFixValue = commission.getFixedValue()==null ? 0 : commission.getFixedValue().getBasicSum();
        int comm, fixCom;
        // The formulas invert the forward ones. Inverce: out 1000 at 2% gives 20, input 1020.
        // Direct: out 980 at 2% gives 980*2/98 = 20, input 1000.
        if(commission.getType()== CommissionType.Inverce){
            comm = Math.round(sumOutValue * maxPercent / 100);
            fixCom = Math.round(commFixValue * maxPercent / 100);
        } else {
            comm =  Math.round(sumOut.getBasicSum() * maxPercent / (100 - maxPercent));
            fixCom = Math.round(commFixValue * maxPercent / (100 - maxPercent));
        }

        // The fixed fee is added plus the percent charged on that fee (fixCom), then clamped by
        // the minimum, treated as zero when null, and by the maximum when it is non-zero.
        comm += commFixValue + fixCom;
        int minValue = commission.getMin()==null ? 0 : commission.getMin().getBasicSum() ;
        comm = Math.max(comm, minValue);
        if(commission.getMax()!=null && commission.getMax().getBasicSum() != 0)
            comm = Math.min(comm, commission.getMax().getBasicSum());
        return new Sum(sumOutValue+comm);
    }

    /**
     * Расчитывает сумму на выход при заданной сумме на вход
     * @param in Сумма на вход
     * @param providerFee ставка комиссии постоянная
     * @param trade Желаемая сумма на выход
     * @param diffSum Разница между входной суммой и максимальной суммой платежа
     * @return результат выполения операции
     */
    private static SumResult calculate(Sum in, Keeper keeper, FeeSum providerFee,  Sum trade, Sum maxPaymentSum,
                                       Sum diffSum) {
        if (in == null)
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        if (providerFee == null)
            throw new IllegalArgumentException("Ставка комиссии провайдера не может быть null");

        // Flat fee as commission; acceptance and change follow the same branches as the rate-based
        // input calculation.
        Sum sumCommission = new Sum(providerFee.getFee());
        // A fee reaching or exceeding the input rejects the payment, returning the whole input as
        // change.
        if (sumCommission.compareTo(in) >= 0)
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), in,
                    createFeeSumStub(providerFee));

        Sum sumOut = in.sub(sumCommission);
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0)
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), in,
                        createFeeSumStub(providerFee));
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), trade, trade, sumCommission, sumOut.sub
                    (trade), createFeeSumStub(providerFee));
        }

        // In diffSum mode change is the input beyond diffSum and the fee comes out of diffSum
        // itself.
        if (diffSum != null && !diffSum.isEmpty()) {
            sumOut = diffSum.sub(sumCommission);
            Sum change = in.sub(diffSum);
            if (change.compareTo(new Sum()) >= 0)
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, change,
                        createFeeSumStub(providerFee));
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), in,
                    createFeeSumStub(providerFee));
        }

        // The maxPaymentSum cap works as in the rate variant: out is cut to the cap and the fee is
        // taken from what remains.
        if (maxPaymentSum != null && !maxPaymentSum.isEmpty() && sumOut.compareTo(maxPaymentSum) > 0) {
            sumOut = maxPaymentSum;
            Sum change = in.sub(sumOut).sub(sumCommission);
            if (change.compareTo(new Sum()) >= 0)
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, change,
                        createFeeSumStub(providerFee));
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), in,
                    createFeeSumStub(providerFee));
        }

        return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, new Sum(0),
                createFeeSumStub(providerFee));
    }
    
    /**
     * Keeper-based flat fee: the keeper total is the input, and a fee equal to or above it rejects
     * the payment.
     */
    private static SumResult calculate(Keeper keeper, FeeSum providerFee,  Sum trade) {
        if (keeper == null)
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        if (providerFee == null)
            throw new IllegalArgumentException("Ставка комиссии провайдера не может быть null");

        Sum sumCommission = new Sum(providerFee.getFee());
        if (sumCommission.compareTo(keeper.getSum()) >= 0)
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), keeper.getSum(),
                    createFeeSumStub(providerFee));

        Sum sumOut = keeper.getSum().sub(sumCommission);
        if (trade != null && !trade.isEmpty()) {
            if (sumOut.compareTo(trade) < 0)
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), new Sum(0), keeper.getSum(),
                        createFeeSumStub(providerFee));
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), trade, trade, sumCommission, sumOut.sub(trade),
                    createFeeSumStub(providerFee));
        }

        return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, new Sum(0),
                createFeeSumStub(providerFee));
    }

    private static Sum calculate(Sum trade, FeeSum providerFee) {
        if (providerFee == null)
            throw new IllegalArgumentException("Ставка комиссии провайдера не может быть null");
        // Input needed for trade under a flat fee, adding the fee to trade's basic units.
        return new Sum(trade.getBasicSum() + providerFee.getFee());
    }

    private static void updCurrentCommission(Commission currentCommission) {
        // Writes the rate to the session's current pack, so a session with a pack must exist
        // whenever selection runs with session updates.
        Session.getInstance().getPack().setCommission(currentCommission);
    }

    private static FeeSum createFeeSumStub(FeeSum feeSum) {
        // Each result gets its own FeeSum built from the fee, name and percent, so results do not
        // share the caller's instance.
        return new FeeSum(feeSum.getFee(), feeSum.getFeeName(), feeSum.getFeePercent());

    }
    
    /**
     * Returns only the winning commission amount, using raw calculateCommissionSum values, and
     * never updates the session.
     */
    public static Sum calculateCommission(Sum in, Keeper keeper, Commission commission, Commission minCommission,
                                          Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum,
                                          Date time, String pSource, boolean ignoreMMC, FeeSum providerFee){
        if(providerFee != null)
            return new Sum(providerFee.getFee());

        SumResult dealerResult = calculate(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);
        Sum dealerCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);

        // The minimum rate is used when the dealer accepted and the minimum either rejects the
        // payment or charges more.
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC){
            SumResult serviceResult = calculate(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
            Sum serviceCommission = calculateCommissionSum(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceResult.getOut().isEmpty() || serviceCommission.compareTo(dealerCommission) > 0){
                return serviceCommission;
            }
        }
        if (maxCommission != null && !ignoreMMC){
            Sum serviceCommission = calculateCommissionSum(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceCommission.compareTo(dealerCommission) < 0){
                return serviceCommission;
            }
        }
        return dealerCommission;
    }

    /**
     * Variant that gives no change: the whole input goes to out plus commission.
     */
    private static SumResult calculateWithoutChange(Sum in, Keeper keeper, Commission commission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource,
                                                    FeeSum providerFee) {
        if (in == null)
            throw new IllegalArgumentException("Сумма платежа не может быть null");
        // при фиксированной комиссии провайдера ставка не используется
        if (commission == null && providerFee == null)
            throw new IllegalArgumentException("Ставка комиссии не может быть null");

        Sum sumOut = null;
        Sum sumCommission = new Sum();

        // With a provider fee, the flat fee is the commission and the rate and its timing
        // arguments are ignored.
        if(providerFee != null) {
            sumCommission = new Sum(providerFee.getFee());
            if (sumCommission.compareTo(in) >= 0)
                return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0), in, new Sum(0), createFeeSumStub(providerFee));

            sumOut = in.sub(sumCommission);
            return new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOut, sumOut, sumCommission, new Sum(),
                    createFeeSumStub(providerFee));
        }

        sumCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);

        Sum keeperCashSum = keeper.getCashSum();
        // The rate variant checks the commission against the keeper's cash plus cashless, not
        // against the input.
        if (sumCommission.compareTo(keeperCashSum.add(keeper.getCashlessSum())) >= 0)
            return new SumResult(keeperCashSum, keeper.getCashlessSum(), new Sum(0), new Sum(0), in, new Sum(0), null);

        sumOut = in.sub(sumCommission);
        return new SumResult(keeperCashSum, keeper.getCashlessSum(), sumOut, sumOut, sumCommission, new Sum(), null);
    }

    /**
     * Selection as in the session-updating calculate overload, built on the no-change variant; the
     * dealer rate is recorded first and is replaced only by a winning bound.
     */
    public static SumResult calculateWithoutChange(Sum in, Keeper keeper, Commission commission, Commission minCommission,
            Commission maxCommission, Sum trade, Sum maxPaymentSum, Sum diffSum, Date time, String pSource,
            boolean ignoreMMC, FeeSum providerFee) {
        if(providerFee != null)
            return calculateWithoutChange(in, keeper, null, trade, maxPaymentSum, diffSum, null, null, providerFee);

        SumResult dealerResult = calculateWithoutChange(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource, null);
        Sum dealerCommission = calculateCommissionSum(in, keeper, commission, trade, maxPaymentSum, diffSum, time, pSource);

        updCurrentCommission(commission);
        
        if (!dealerResult.getOut().isEmpty() && minCommission != null && !ignoreMMC) {
            SumResult serviceResult = calculateWithoutChange(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource, null);
            Sum serviceCommission = calculateCommissionSum(in, keeper, minCommission, trade, maxPaymentSum, diffSum, time, pSource);
            if (serviceResult.getOut().isEmpty() || serviceCommission.compareTo(dealerCommission) > 0) {
                dealerResult = serviceResult;
                updCurrentCommission(minCommission);
                return dealerResult;
            }
        }
        if (maxCommission != null && !ignoreMMC){
            Sum serviceCommission = calculateCommissionSum(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource);
            // A lower maximum commission triggers a full recompute with the maximum rate before
            // returning.
            if (serviceCommission.compareTo(dealerCommission) < 0){
                updCurrentCommission(maxCommission);
                return calculateWithoutChange(in, keeper, maxCommission, trade, maxPaymentSum, diffSum, time, pSource, null);
            }
        }
        return dealerResult;
    }

}
