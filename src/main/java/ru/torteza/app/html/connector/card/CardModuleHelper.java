package ru.torteza.app.html.connector.card;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.ReverseTask;

/**
 * Класс с набором статических методов для работы с {@code CardModule}а.
 *
 */
public class CardModuleHelper {

    /**
     * Отменить сессию работы с платежными картами.
     *
     * @param cardModule объект для работы с платежными картами
     * @param reversSave параметр, передаваемый при закрытии сессии
     * @param invokeOperation статус операции (если {@code true}, отменяется запущенная операция работы с карточным модулем)
     */
    public static void cancelSession(CardModule cardModule, boolean reversSave, boolean invokeOperation) {
        // Every Exception is swallowed, so the caller gets no sign that cancelling failed.
        try {
            // Если открыта сессия работы с платежными картами
            if (CardModuleStore.getInstance().getCurrentSession() != null) {
                try {
                    // Если запрошена операция работы с платежными картами
                    if (invokeOperation) {
                        // Отменяем операцию
                        cardModule.cancelOperation();
                    } else {
                        // Закрываем сессию работы с платежными картами
                        CardModuleStore.getInstance().closeSessionSafe(reversSave);
                    }
                } catch (IllegalStateException ex) {
                    // If cancelOperation throws IllegalStateException, the session is closed
                    // instead, using the same reversSave flag.
                    CardModuleStore.getInstance().closeSessionSafe(reversSave);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Закрыть сессию работы с платежными картами и запустить задачу реверса.
     *
     * @param closeSafe параметр для закрытия сессии {@code CardModule}а
     */
    public static void closeSessionAndReverse(boolean closeSafe) {
        // The session is closed before the reverse task is submitted. The task runs on its own
        // thread. shutdown() lets it finish without blocking the caller and accepts no further
        // tasks.
        CardModuleStore.getInstance().closeSessionSafe(closeSafe);
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(new ReverseTask());
        service.shutdown();
    }
}
