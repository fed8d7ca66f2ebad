/*
 * Runs an update from a file or folder the user picks, instead of from the network, and reuses
 * NetworkUpdater's request and failure dialog. No progress bar is passed in, so no progress is
 * shown.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JFileChooser;

import ru.torteza.app.FrameStore;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.FileUpdateStore;

/**
 * Обновление из локальной папки (носителя): пользователь выбирает list.crc обновления в окне
 * выбора файла, обновление ставится без вопросов.
 */
public class LocalUpdater extends NetworkUpdater {

    public LocalUpdater(InputModuleContext context, AdminInputModule module, Locale locale) {
        // A null bar makes setProgress do nothing.
        super(context, module, locale, null);
    }

    @Override
    public void checkUpdate() {
        JFileChooser chooser = new JFileChooser();
        // Folders can be picked as well as files, and FileUpdateStore receives whatever the user
        // selected.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // Cancelling or closing the chooser returns without logging and without a dialog.
        if (chooser.showOpenDialog(FrameStore.getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        log.info("Local update from " + file);
        try {
            // AutoUpdateControl(1) takes the place of the size-confirmation dialog used on the
            // network path. A rejected request or a store error ends in the failure dialog below.
            request(new FileUpdateStore(file), new AutoUpdateControl(1));
        } catch (Exception ex) {
            log.error(ex, ex);
            showDialog(DialogType.Error, MessageFormat.format(B.get("ServiceMenu.update.failure", locale), ex.getMessage()));
        }
    }
}
