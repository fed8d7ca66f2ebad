/*
 * Ends a payment by showing a gift banner when the skin's "CLOSE-PRESENT" advertisement for the
 * service is an image. Otherwise it goes straight to the main menu. Both routes are posted to the
 * AWT event queue, and either one finishes by opening the main menu and logging the module's
 * finish text.
 */
package ru.torteza.module.ending;

import i18n.B;

import java.awt.EventQueue;
import java.awt.Image;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.gui.adv.AdvDescription;
import ru.torteza.gui.adv.AdvExtractor;
import ru.torteza.gui.adv.ContentType;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvDialog;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.input.Environment;

public class PresentGiftEndingModule extends BaseEndingModule {

    private Logger log = Logger.getLogger("pay");
    /**
     * Kept for BannerDialogRunner's listener, which needs the locale for the finish log line.
     */
    private Environment environment;

    public PresentGiftEndingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    public void _end(final Environment environment) {
        this.environment = environment;
        Pack pack = Session.getInstance().getPack();
        String skinCode = ComponentFactory.getInstance().getSkinCode();
        // A pack with no service is looked up with a null service id.
        AdvDescription desc = AdvExtractor.getInstance().extract(skinCode, "CLOSE-PRESENT", pack.getService() == null ? null : pack.getService().getId());

        Image image = null;
        MediaPlayer.getInstance().play("gift.mp3");
        // Only image content loads a banner. For any other content type, or no description at all,
        // image stays null.
        if (desc != null && desc.getContentType() == ContentType.Image) {
            // Both size arguments are passed as null.
            image = ComponentFactory.getInstance().getImageStore().getBannerBySize(desc.getBanner().getUrl(), null, null);
        }

        // A missing banner image leads straight to the main menu with no dialog.
        if (image != null) {
            EventQueue.invokeLater(new BannerDialogRunner(image));
        } else {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    log.info("Goto main menu");
                    context.toMainMenu();
                    Logger.getLogger("pay").info(B.get("Module.finish", environment.getLocale()));
                }
            });
        }
    }


    /**
     * Shows the gift banner in an AdvDialog on the event thread. Closing the dialog for any reason
     * returns to the main menu.
     */
    private class BannerDialogRunner implements Runnable {

        private Image image;

        public BannerDialogRunner(Image image) {
            this.image = image;
        }

        @Override
        public void run() {
            log.info("Show a grateful-present-banner dialog");

            AdvDialog advDialog = new AdvDialog();
            advDialog.setComplete(false);
            advDialog.getDialogPanel().showBanner(image);
            advDialog.addListener(new DialogListener() {

                @Override
                public void dialogClosed(UserCase userCase) {
                    log.info("Dialog closed");
                    log.info("Goto main menu");
                    context.toMainMenu();
                    Logger.getLogger("pay").info(B.get("Module.finish", environment.getLocale()));
                }
            });
            context.showDialog(advDialog);
        }
    }
}
