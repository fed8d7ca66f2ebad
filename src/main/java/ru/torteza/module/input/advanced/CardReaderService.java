/*
 * Reads one track from a card for a scenario step. run either reuses the card module's current
 * session or opens a new one, asks it for card data, and reports the chosen track to the
 * CardRequestListener, or null on error. invokeOperation is shared between run's callbacks and
 * cancel, so that cancel only asks the module to cancel while a read is in progress. cancel then
 * closes the session in either case.
 */
package ru.torteza.module.input.advanced;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardDataListener;
import ru.torteza.input.model.advanced.actions.request.CardRequestListener;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;

/**
 * Чтение дорожки карты для сценария: карта читается модулем карт, слушатель получает данные
 * дорожки (null - карта не прочитана).
 */
public class CardReaderService {

    private static final Logger log = Logger.getLogger("pay");

    private final ApplicationContext context;
    /**
     * Declared volatile so that a value written by a callback thread is seen by cancel running on
     * another thread.
     */
    private volatile boolean invokeOperation;

    public CardReaderService(ApplicationContext context, AdvancedInputModule module) {
        this.context = context;

    }

    public void run(Environment environment, final int track, final CardRequestListener listener) {
        UniversalGuiListener guiListener = new UniversalGuiListener(context, environment, log) {
            @Override
            public void _onClosed() {
            }
        };
        CardModuleStore store = CardModuleStore.getInstance();
        CardModule cm = store.getCurrentSession();
        // If a session is already open, only this GUI listener is swapped in. Otherwise a new
        // session is opened with it.
        if (cm != null) {
            store.setUserEventInterfaceListener(guiListener);
        } else {
            cm = store.openSessionFromInputModule(guiListener);
        }
        // Set before getCardData, so a cancel that arrives during the read sees the flag set.
        invokeOperation = true;
        cm.getCardData(new CardModuleCardDataListener() {
            public void onError(CardModuleError error, String message) {
                // Both callbacks clear the flag first, so a later cancel skips cancelOperation.
                // They then reset the wait display and notify the listener.
                invokeOperation = false;
                log.info("Card is not read: " + error + ", " + message);
                context.showWait(null);
                listener.onResult(null);
            }

            public void onCardData(CardData cardData) {
                invokeOperation = false;
                context.showWait(null);
                // track selects which track of the card data is passed to the listener.
                listener.onResult(cardData.getTrack(track));
            }
        });
    }

    /**
     * Отменяет чтение и закрывает сессию модуля карт.
     */
    public void cancel() {
        CardModule cm = CardModuleStore.getInstance().getCurrentSession();
        if (cm != null) {
            try {
                // Only an active read is cancelled. An IllegalStateException from the module means
                // there was nothing to cancel, so it is just logged.
                if (invokeOperation) {
                    cm.cancelOperation();
                }
            } catch (IllegalStateException e) {
                log.info("No card operation to cancel");
            }
            // The session is closed whether or not a read was running, so the next run opens a
            // fresh session.
            CardModuleStore.getInstance().closeSessionSafe(true);
        }
    }
}
