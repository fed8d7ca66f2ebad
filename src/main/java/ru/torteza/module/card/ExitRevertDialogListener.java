package ru.torteza.module.card;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.intent.ExitIntent;

/**
 * После ошибки операции по карте: сессия закрывается без сохранения сторно, последняя операция
 * сторнируется, выход делает слушатель сессии (без сессии - сразу в главное меню).
 */
public class ExitRevertDialogListener implements DialogListener {

    private final ApplicationContext context;

    public ExitRevertDialogListener(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void dialogClosed(UserCase userCase) {
        CardModuleStore store = CardModuleStore.getInstance();
        boolean session = store.getCurrentSession() != null;
        store.closeSessionSafe(false);
        store.reverse();
        if (!session) {
            new ExitIntent(context).process();
        }
    }
}
