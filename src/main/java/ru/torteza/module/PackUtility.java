package ru.torteza.module;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.service.comission.SumResult;

/**
 * Работа с пакетом платежей (Pack), который модули передают друг другу: суммы платежей пакета,
 * распределение итоговой суммы по платежам, отмена, вывод в лог.
 */
public class PackUtility {

    private static final Logger log = Logger.getLogger("pay");

    private PackUtility() {
    }

    /**
     * Выводит пакет в лог "pay".
     */
    public static void printPack(String title, Pack pack) {
        if (pack == null) {
            log.info(title + ": pack is null");
            return;
        }
        log.info(title + ": service=" + (pack.getService() == null ? null : pack.getService().getId())
                + ", paymentType=" + pack.getPaymentType() + ", paybackType=" + pack.getPaybackType()
                + ", paymentTool=" + pack.getPaymentTool() + ", operationSum=" + pack.getOperationSum()
                + ", min=" + pack.getMinSum() + ", max=" + pack.getMaxSum() + ", cancel=" + pack.isCancel()
                + ", fraud=" + pack.isFraud() + ", distribution=" + pack.getSumDistributionType());
        log.info("  keeper=" + pack.getKeeper() + ", change=" + pack.getChange() + ", sumResult=" + pack.getSumResult());
        int idx = 0;
        for (Payment p : pack.getPayments()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : p.getData().entrySet()) {
                Object v = e.getValue();
                sb.append(e.getKey()).append('=').append(v instanceof InputElement ? ((InputElement) v).toString() : v).append("; ");
            }
            log.info("  payment[" + idx++ + "] id=" + p.getId() + ", doc=" + p.getDoc() + ", operationSum=" + p.getOperationSum()
                    + ", out=" + p.getSumOut() + ", comm=" + p.getSumСomm() + ", data: " + sb);
        }
    }

    /**
     * Данные первого платежа пакета (пустые, если платежей нет).
     */
    public static Map<String, Object> getData(Pack pack) {
        if (pack == null || pack.getPayments().isEmpty()) {
            return new java.util.HashMap<String, Object>();
        }
        return pack.getPayments().get(0).getData();
    }

    /**
     * Суммы платежей пакета. null, если платежей меньше двух или ни у одного нет суммы
     * (пакет из одного платежа считается по общей сумме).
     */
    public static List<Sum> getPackSums(Pack pack) {
        if (pack == null || pack.getPayments().size() < 2) {
            return null;
        }
        List<Sum> sums = new LinkedList<Sum>();
        for (Payment p : pack.getPayments()) {
            if (p.getOperationSum() != null && !p.getOperationSum().isEmpty()) {
                sums.add(p.getOperationSum());
            }
        }
        return sums.isEmpty() ? null : sums;
    }

    /**
     * Сумма пакета, разбитая на части не больше суммы деления услуги: 2500 при делении по 1000
     * дает 1000, 1000, 500. Без суммы деления - суммы платежей пакета.
     */
    public static List<Sum> getPackDivSums(Pack pack) {
        Sum div = pack.getService() == null ? null : pack.getService().getDivideSum();
        Sum total = pack.getOperationSum();
        if (total == null || total.isEmpty()) {
            total = new Sum();
            for (Payment p : pack.getPayments()) {
                if (p.getOperationSum() != null) {
                    total = total.add(p.getOperationSum());
                }
            }
        }
        if (div == null || div.isEmpty()) {
            return getPackSums(pack);
        }
        List<Sum> sums = new ArrayList<Sum>();
        Sum rest = total;
        while (rest.compareTo(div) > 0) {
            sums.add(div);
            rest = rest.sub(div);
        }
        if (!rest.isEmpty()) {
            sums.add(rest);
        }
        return sums;
    }

    /**
     * Делит единственный платеж пакета сессии на платежи по сумме деления: 2500 по 1000 дает три
     * платежа с операционной суммой 1000.
     */
    public static void distributePack(Sum divSum, Sum opr) {
        Pack pack = Session.getInstance().getPack();
        if (opr == null || opr.isEmpty() || divSum == null || divSum.isEmpty() || pack.getPayments().isEmpty()) {
            return;
        }
        int count = opr.getBasicSum() / divSum.getBasicSum();
        if (!opr.divRest(divSum).isEmpty()) {
            count++;
        }
        Payment first = pack.getPayments().get(0);
        first.setOperationSum(divSum);
        for (int i = 1; i < count; i++) {
            Payment p = new Payment();
            p.setData(first.getData());
            p.setOperationSum(divSum);
            pack.getPayments().add(p);
        }
        pack.setSumDistributionType("consistent");
        log.info("Pack distributed: " + opr + " by " + divSum + ", payments=" + pack.getPayments().size());
    }

    /**
     * Раскладывает сумму к зачислению по платежам пакета. Тип "uniform" - поровну (остаток от
     * деления первому), иначе по порядку до операционной суммы каждого платежа; остаток при типе
     * "default" уходит в сдачу, при прочих - первому платежу. Комиссия целиком на первом платеже.
     */
    public static void distributeSum(Pack pack, SumResult sumResult) {
        List<Payment> payments = pack.getPayments();
        if (payments.isEmpty()) {
            return;
        }
        Sum sum = new Sum(sumResult.getOut());
        if ("uniform".equals(pack.getSumDistributionType())) {
            Sum part = new Sum(sum.getBasicSum() / payments.size());
            for (Payment p : payments) {
                p.setSumOut(part);
                sum = sum.sub(part);
            }
        } else {
            for (Payment p : payments) {
                Sum target = p.getOperationSum();
                if (target == null || target.isEmpty() || target.compareTo(sum) > 0) {
                    p.setSumOut(sum);
                    sum = new Sum();
                } else {
                    p.setSumOut(target);
                    sum = sum.sub(target);
                }
            }
        }
        if (!sum.isEmpty()) {
            if ("default".equals(pack.getSumDistributionType())) {
                sumResult.setChange(sumResult.getChange() == null ? sum : sumResult.getChange().add(sum));
            } else {
                payments.get(0).setSumOut(payments.get(0).getSumOut().add(sum));
            }
        }
        for (int i = 0; i < payments.size(); i++) {
            payments.get(i).setSumСomm(i == 0 && sumResult.getCommission() != null ? sumResult.getCommission() : new Sum());
        }
    }

    /**
     * Суммы, рассчитанные по каждому платежу (по порядку).
     */
    public static void distributeSums(Pack pack, List<SumResult> sums) {
        int idx = 0;
        for (SumResult sr : sums) {
            if (idx >= pack.getPayments().size()) {
                break;
            }
            Payment p = pack.getPayments().get(idx++);
            p.setSumOut(sr.getOut());
            p.setSumСomm(sr.getCommission());
        }
    }

    /**
     * Отменяет все платежи пакета: к зачислению и комиссии ноль.
     */
    public static void cancelPackage(Pack pack) {
        for (Payment p : pack.getPayments()) {
            p.setSumOut(new Sum());
            p.setSumСomm(new Sum());
        }
    }

    /**
     * Источник оплаты по коду средства платежа пакета: 2 - карта банка-эмитента, 3 - другая
     * карта, 1 - карта возврата сдачи, иначе наличные.
     */
    public static String getPaymentTool(int paymentTool) {
        switch (paymentTool) {
            case 1:
                return PaymentSource.CBC;
            case 2:
                return PaymentSource.BANKCARD;
            case 3:
                return PaymentSource.BANKCARD_OTHER;
            default:
                return PaymentSource.CASH;
        }
    }
}
