/*
 * Lets the web interface accept cash-back cards as an acceptor under CashManager. enable and
 * disable only flip a flag, and setMaxSum records the ceiling the manager passes in. activate
 * checks both against the manager's current keeper, asks the server to activate the card by PIN
 * with the room left under the ceiling, and on success credits a CashBackCard for the confirmed
 * rest through the storage the manager set. Firmware update does nothing for this acceptor.
 */
package ru.torteza.cash.acceptor.cbc;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Прием карт сдачи в web-интерфейсе: карта активируется на сервере по пин-коду, и ее остаток
 * зачисляется в текущий кошелек менеджера наличности. Карты принимаются, пока менеджер включен.
 */
public class HtmlCbcModule extends ManagedCashAcceptor {

    private final Logger log = Logger.getLogger("pay");
    private final ClientInterface clientInterface;
    /**
     * Both fields are read by activate without locking, so volatile makes writes from the
     * manager's calls visible to it.
     */
    private volatile boolean enabled;
    private volatile Sum maxSum;

    public HtmlCbcModule(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void enable(Set<CashUnit> bills, Set<CashUnit> coins) {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public void setMaxSum(Sum s) {
        maxSum = s;
    }

    @Override
    public void updateFirmware(File file, UpdateFirmwareListener listener) {
    }

    /**
     * Активирует карту сдачи: на сервер уходит пин-код, сумма и допустимый остаток до
     * максимальной суммы; при успехе карта с подтвержденным остатком добавляется в кошелек.
     */
    public ActivationResult activate(String pin, Sum sum) {
        Keeper keeper = CashManager.getDefaultInstance().current();
        // Refused with ErrSum when accepting is off, no keeper exists, no ceiling was set, or the
        // keeper already reaches the ceiling: maxSum 500 and keeper 500 give compareTo 0, so the
        // card is refused.
        if (!enabled || keeper == null || maxSum == null || maxSum.compareTo(keeper.getSum()) <= 0) {
            log.info("Прием карт сдачи недоступен, максимум: " + maxSum + ", кошелек: " + keeper);
            return new ActivationResult(ActivationResultType.ErrSum, 0, null);
        }
        try {
            // The third argument is the room left: maxSum 500 and keeper sum 200 send 300; the
            // value of the cbcard sequence is passed along.
            ActivationResult ar = clientInterface.acivateCashBackCard(pin, sum, maxSum.sub(keeper.getSum()),
                    SequenceManager.getValueQuietly("cbcard"));
            if (ar.getError() == ActivationResultType.Ok) {
                CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
                // The card's nominal is the rest confirmed by the server, not the sum the caller
                // asked for.
                cbc.setNominal(ar.getRest());
                cbc.setRef(ar.getIdOperation());
                // The storage is the manager that registered this acceptor; with BaseCashManager
                // this credits the keeper and notifies the payment observer.
                cashStorage.addCashBackCard(cbc);
            }
            return ar;
        } catch (Exception ex) {
            log.error("Ошибка активации карты сдачи", ex);
            return new ActivationResult(ActivationResultType.ErrNetwork, 0, null);
        }
    }
}
