/*
 * Wraps an AdvDialogPanel in a BaseDialog set up as an Info dialog with one Ok case and a value of
 * 15. The second constructor changes only the final case argument.
 */
package ru.torteza.gui.screen.popup.dialog.advanced;

import ru.torteza.gui.screen.popup.dialog.BaseDialog;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;

public class AdvDialog extends BaseDialog {

    public AdvDialog() {
        super(new AdvDialogPanel(), DialogType.Info, "msg", 15, new DisplayedUserCase[]{new DisplayedUserCase(UserCase.Ok, "")}, UserCase.Ok);
    }

    public AdvDialog(UserCase duc) {
        super(new AdvDialogPanel(), DialogType.Info, "msg", 15, new DisplayedUserCase[]{new DisplayedUserCase(UserCase.Ok, "")}, duc);
    }

    @Override
    public AdvDialogPanel getDialogPanel() {
        // Both constructors hand super a new AdvDialogPanel, so this cast relies on BaseDialog
        // returning that same panel.
        return (AdvDialogPanel) super.getDialogPanel();
    }
}
