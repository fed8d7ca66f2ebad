/*
 * Ends a payment session by choosing one final dialog and scheduling it on the Swing event
 * dispatch thread. _end first looks up a "CLOSE" banner for the current skin and service; for a
 * payment that was not cancelled and has a loadable banner, it shows that banner alone and records
 * a show event. Otherwise it builds a localized message from the cancel, unknown or complete
 * state, the payback type, the change, the support contact and the payment-system name. It then
 * looks up an "ENDING" banner to choose between a plain dialog and one that shows the banner. When
 * a dialog closes, its runner reads the shared environment field and hands control to the reinit
 * module or, for a banner with a refer service, redirects.
 */
package ru.torteza.module.ending;

import i18n.B;

import java.awt.EventQueue;
import java.awt.Image;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.LoggerId;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.adv.AdvDescription;
import ru.torteza.gui.adv.AdvExtractor;
import ru.torteza.gui.adv.ContentType;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.BaseAdvtCustomPanel;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.utils.ImageStore;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.service.comission.SumResult;

/**
 * _end itself only prepares data; every dialog is built and shown later inside one of the runners,
 * each scheduled with EventQueue.invokeLater.
 */
public class SimpleEndingModule extends BaseEndingModule {
    /**
     * Payment logger shared by _end and the inner runners, which reach it through the outer
     * instance.
     */
    private final Logger log = LoggerId.PAY;

    /**
     * Set at the start of each _end call and read by the runners' close listeners and _redirect
     * only when a dialog closes, so a later _end call replaces the value those listeners see.
     */
    private Environment environment;

    public SimpleEndingModule(ApplicationContext context) {
        super(context);
    }
    
    @Override
    public void _end(Environment environment) {
        // Must be stored before any runner is scheduled, because the listeners and _redirect read
        // this field rather than the parameter.
        this.environment = environment;
        Pack pack = Session.getInstance().getPack();
        String dealerName = environment.getDealer().getName();
        String support = environment.getDealer().getSupport();
        String name = environment.getPaymentSystem().getName();
        Locale locale = environment.getLocale();

        Image image = null;
        ImageIcon gifImage = null;
        String skinCode = ComponentFactory.getInstance().getSkinCode();
        ImageStore imageStore = ComponentFactory.getInstance().getImageStore();

        // A pack without a service looks up banners with service id 0.
        int srvId = (pack.getService() == null ? 0 : pack.getService().getId());
        // Only image content becomes a banner below; any other content type, or a null
        // description, leaves both image variables null, and that selects the message path.
        AdvDescription desc = AdvExtractor.getInstance().extract(skinCode, "CLOSE", srvId);

        if(desc != null && desc.getContentType() == ContentType.Image) {
            String url = desc.getBanner().getUrl();
            // A URL ending in ".gif" is loaded as an ImageIcon; anything else, including a null
            // URL, goes to getBannerBySize.
            if(url != null && url.endsWith(".gif")) { 
                gifImage = imageStore.getGIFBannerBySize(url, null, null);
            } else {
                image = imageStore.getBannerBySize(url, null, null);
            }
        }

        // The CLOSE banner replaces the message entirely, and only for a payment that was not
        // cancelled; a cancelled pack always falls through to the message path even when a banner
        // loaded.
        if(!pack.isCancel() && (image != null || gifImage != null)) {
            // Show adv static ending
            EventQueue.invokeLater(new BannerDialogRunner(image, gifImage, desc.getBanner().getIdReferService()));

        	// The show event is recorded when the runner is scheduled, before the dialog actually
        	// displays.
        	AppEnvironment.getInstance().addAdvEvent(desc.getBanner().getId(), AdvStatisticType.BannerShow);
        } else {
            // Show usual ending dialog
            SumResult sumResult = pack.getSumResult();
            // Applies the localized sum pattern to the change, or gives "" when the change is null
            // or empty; with a pattern of "%s", a change of "15.00" becomes "15.00", and every
            // template below that takes changeSum receives "" otherwise.
            String changeSum = sumResult.getChange() != null && !sumResult.getChange().isEmpty() ? String.format(B.get("Module.ending.sumformat", locale, "%s"), sumResult.getChange()) : ""; 
            String message;
            if (pack.isCancel()) {
                log.info("Платеж отменен пользователем");
                if (support != null && !support.isEmpty()) {
                    // Payback types 2 to 7 each pick their own bundle key and any other value
                    // picks the plain cancel key; all of them pass support, changeSum and
                    // dealerName, so {0}, {1} and {2} mean the same in every one of these keys.
                    switch (pack.getPaybackType()) {
                        case 2:
                            message = MessageFormat.format(B.get("Provider.payment.cancel.cash", locale), new Object[] {support, changeSum, dealerName});
                            break;
                        case 3:
                            message = MessageFormat.format(B.get("Provider.payment.cancel.service", locale), new Object[] {support, changeSum, dealerName});
                            break;
                        case 4:
                            message = MessageFormat.format(B.get("Provider.payment.cancel.deferred", locale), new Object[] {support, changeSum, dealerName});
                            break;
                        case 5:
                            message = MessageFormat.format(B.get("Provider.payment.cancel.to-save-service", locale), new Object[] {support, changeSum, dealerName});
                            break;
                        case 6:
                        	message = MessageFormat.format(B.get("Provider.payment.cancel.mobile", locale), new Object[] {support, changeSum, dealerName});
                            break;
                        case 7:
                        	message = MessageFormat.format(B.get("Provider.payment.cancel.cardRevers", locale), new Object[] {support, changeSum, dealerName});
                            break;
                        default:
                            message = MessageFormat.format(B.get("Provider.payment.cancel", locale), new Object[] {support, changeSum, dealerName});
                    }
                }
                else {
                    // Without a support contact, types 3 to 6 and the default pass a single
                    // argument: changeSum.
                    switch (pack.getPaybackType()) {
                        // Type 2 keeps the three-element array of the support branch, and this
                        // switch has no case 7, so type 7 falls to the default general key here.
                        case 2:
                            message = MessageFormat.format(B.get("Provider.payment.cancel.cash.general", locale), new Object[] {support, changeSum, dealerName});
                            break;
                        case 3:
                            message = MessageFormat.format(B.get("Provider.payment.cancel.service.general", locale), changeSum);
                            break;
                        case 4:
                            message = MessageFormat.format(B.get("Provider.payment.cancel.deferred.general", locale), changeSum);
                            break;
                        case 5:
                            message = MessageFormat.format(B.get("Provider.payment.cancel.to-save-service.general", locale), changeSum);
                            break;
                        case 6:
                        	message = MessageFormat.format(B.get("Provider.payment.cancel.mobile.general", locale), changeSum);
                            break;
                        default:
                            message = MessageFormat.format(B.get("Provider.payment.cancel.general", locale), changeSum);
                    }
                }
            } else if (pack.isUnknownProcessResult()) {
                // Here the change is read from the sum result with the same null check used
                // for changeSum.
                if (sumResult.getChange() != null && !sumResult.getChange().isEmpty()) {
                    // With change, a support contact gives the three-argument key; without one,
                    // the general key receives only changeSum in {0}.
                    if(support != null && !support.isEmpty())
                        message = MessageFormat.format(B.get("Provider.payment.unknown.change", locale), new Object[] {support, changeSum, dealerName});
                    else
                        message = MessageFormat.format(B.get("Provider.payment.unknown.change.general", locale), new Object[] {changeSum});
                } else {
                    // Without change, the support variant gets support in {0} and the dealer in
                    // {1}; the general key is returned as read, not passed through MessageFormat,
                    // so its text is not parsed for placeholders or quotes.
                    if(support != null && !support.isEmpty())
                        message = MessageFormat.format(B.get("Provider.payment.unknown", locale), new Object[] {support, dealerName});
                    else
                        message = B.get("Provider.payment.unknown.general", locale);
                }
            } else {
                // Completed payment: the payment-system name, not the support contact, decides
                // between the named and the general keys.
                if (sumResult.getChange() != null && !sumResult.getChange().isEmpty()) {
                    if (name != null && !name.isEmpty()) {
                        // Argument order differs by type: case 2 passes support, change and
                        // dealer, while the others put the payment-system name first and support
                        // last, so {0} means different things across these keys.
                        switch (pack.getPaybackType()) {
                            case 2:
                                message = MessageFormat.format(B.get("Provider.payment.complete.cash", locale), new Object[] {support, changeSum, dealerName});
                                break;
                            case 3:
                                message = MessageFormat.format(B.get("Provider.payment.complete.service", locale), new Object[] {name, changeSum, dealerName, support});
                                break;
                            case 4:
                                message = MessageFormat.format(B.get("Provider.payment.complete.deferred", locale), new Object[] {name, changeSum, dealerName, support});
                                break;
                            case 5:
                                message = MessageFormat.format(B.get("Provider.payment.complete.to-save-service", locale), new Object[] {name, changeSum, dealerName, support});
                                break;
                            case 6:
                                message = MessageFormat.format(B.get("Provider.payment.complete.mobile", locale), new Object[] {name, changeSum, dealerName, support});
                                break;
                            default:
                                message = MessageFormat.format(B.get("Provider.payment.complete.cbc", locale), new Object[] {name, changeSum, dealerName, support});
                                break;
                        }
                    } else {
                        // Without a payment-system name, types 3 to 6 and the default pass change
                        // then support, while type 2 again uses the support-first three-element
                        // array.
                        switch (pack.getPaybackType()) {
                            case 2:
                                message = MessageFormat.format(B.get("Provider.payment.complete.cash.general", locale), new Object[] {support, changeSum, dealerName});
                                break;
                            case 3:
                                message = MessageFormat.format(B.get("Provider.payment.complete.service.general", locale), new Object[] {changeSum, support});
                                break;
                            case 4:
                                message = MessageFormat.format(B.get("Provider.payment.complete.deferred.general", locale), new Object[] {changeSum, support});
                                break;
                            case 5:
                                message = MessageFormat.format(B.get("Provider.payment.complete.to-save-service.general", locale), new Object[] {changeSum, support});
                                break;
                            case 6:
                                message = MessageFormat.format(B.get("Provider.payment.complete.mobile.general", locale), new Object[] {changeSum, support});
                                break;
                            default:
                                message = MessageFormat.format(B.get("Provider.payment.complete.cbc.general", locale), new Object[] {changeSum, support});
                        }
                    }
                } else {
                    // Without change, the named key gets name, dealer and support, and the general
                    // key gets only support in {0}.
                    if (name != null && !name.isEmpty())
                        message = MessageFormat.format(B.get("Provider.payment.complete", locale), new Object[] {name, dealerName, support});
                    else
                        message = MessageFormat.format(B.get("Provider.payment.complete.general", locale), new Object[] {support});
                }
            }
            // Bit test on the print operation flags: when the SEND_SMS_CHECK bit is set the AND is
            // nonzero, and the sms-check text is appended to whichever message was built; a null
            // print operation appends nothing.
            if(environment.getPrintOperation() != null &&
                    (environment.getPrintOperation().getFlags() & Operation.SEND_SMS_CHECK) > 0)
                message += B.get("Provider.payment.sms-check", locale);
            
            // Cleared so that a CLOSE banner loaded for a cancelled pack cannot reach this dialog;
            // only the ENDING banner below may set these.
            gifImage = null;
            image = null;
            Integer idReferServ = null;
            
            // Same loading rules as for CLOSE; the refer-service id is taken only for image
            // content and stays null otherwise.
            desc = AdvExtractor.getInstance().extract(skinCode, "ENDING", srvId);
            if(desc != null && desc.getContentType() == ContentType.Image) {
                String url = desc.getBanner().getUrl();
                if(url != null && url.endsWith(".gif")) { 
                    gifImage = imageStore.getGIFBannerBySize(url, null, null);
                } else {
                    image = imageStore.getBannerBySize(url, null, null);
                }
                idReferServ = desc.getBanner().getIdReferService();
            }

            // Without a loadable ENDING banner the message gets a plain dialog; otherwise it is
            // shown together with the banner.
            if(image == null && gifImage == null) {
                // Show simple dialog
                EventQueue.invokeLater(new DialogRunner(message));
            } else {
                // Show adv
                EventQueue.invokeLater(new AdvDialogRunner(message, idReferServ, image, gifImage));
            }
        }
    }
    
    /**
     * Shows the message-only dialog; whatever button ends it, the close listener always hands the
     * environment to the reinit module.
     */
    private class DialogRunner implements Runnable {
        private final String message;
        
        public DialogRunner(String message) {
            this.message = message;
        }
        
        @Override
        public void run() {
            MediaPlayer.getInstance().play("complete.mp3"); 
            log.info("Show a grateful dialog");
            // The property defaults to false when missing and only chooses which DC.cases value
            // the dialog gets.
            boolean showMenuButton = AppDefaults.getInstance().getBooleanProperty("Module.ending.button.showMenu", false);
            DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(DialogType.Info, message, 10, DC.cases(showMenuButton ? 29 : 1), UserCase.Ok);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    log.info("Dialog closed");
                    // Reads the outer environment field at close time, not a copy taken when the
                    // runner was built.
                    environment.getReinitModule().process(environment);
                }
            });
            context.showDialog(dialog);
        }
    }
    
    /**
     * Shows the CLOSE banner with no message; targetId is the banner's refer-service id and may be
     * null.
     */
    private class BannerDialogRunner implements Runnable {
        private final Image image;
        private final ImageIcon gifImage;
        private final Integer targetId;
        
        public BannerDialogRunner(Image image, ImageIcon gifImage, Integer targetId) {
            this.image = image;
            this.gifImage = gifImage;
            this.targetId = targetId;
        }
        
        @Override
        public void run() {
            MediaPlayer.getInstance().play("complete.mp3"); 
            log.info("Show a grateful-banner dialog");
            
            AdvDialog advDialog = new AdvDialog(UserCase.Cancel);
            advDialog.setComplete(false);
            // A still image takes priority, and the gif is used only when the image is null; _end
            // schedules this runner only when at least one of the two is non-null.
            if(image != null)
                advDialog.getDialogPanel().showBanner(image);
            else
                advDialog.getDialogPanel().showBanner(gifImage);
            
            advDialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    // Only an Ok close stores targetId as the target service, and that happens
                    // before reinit; any other close reinitializes without setting it.
                    if(userCase == UserCase.Ok)
                        environment.setTargetServiceId(targetId);
                    
                    log.info("Dialog closed");
                    environment.getReinitModule().process(environment);
                }
            });
            
            context.showDialog(advDialog);
        }
    }
    
    /**
     * Shows the message together with the ENDING banner; a non-null idReferService both changes
     * the button set and enables the redirect on close.
     */
    private class AdvDialogRunner implements Runnable {
        private final String message;
        private final Integer idReferService;
        private final Image image;
        private final ImageIcon gifImage;
        
        public AdvDialogRunner(String message, Integer idReferService, Image image, ImageIcon gifImage) {
            this.message = message;
            this.idReferService = idReferService;
            this.image = image;
            this.gifImage = gifImage;
        }

        @Override
        public void run() {
            MediaPlayer.getInstance().play("complete.mp3");
            log.info("Show a grateful dialog with advt");
            boolean showMenuButton = AppDefaults.getInstance().getBooleanProperty("Module.ending.button.showMenu", false);
            BaseAdvtCustomPanel advtCustomPanel = (BaseAdvtCustomPanel)ComponentFactory.getInstance().createDialogPanel("advt");
            // A refer-service id selects cases 34 whatever the menu property says; without one,
            // the property chooses 29 or 1, as in DialogRunner.
            advtCustomPanel.init(DialogType.Info, 
            		message, 
                    DC.cases(idReferService != null ? 34 : (showMenuButton ? 29 : 1)), 
                    image, gifImage);
            
            CustomPopupDialog cpd = new CustomPopupDialog(advtCustomPanel, 10, UserCase.Ok, true);
            cpd.addListener(new CustomDialogListener() {
                @Override
                public void onClose(Object type) {
                    log.info("UserCase=" + type);
                    log.info("Dialog closed");
                    // Redirects only when the close value is the Cancel user case and a refer
                    // service exists; any other value, including objects that are not a UserCase,
                    // goes to reinit, and the redirect path does not call reinit here.
                    if(type instanceof UserCase && (UserCase)type == UserCase.Cancel && idReferService != null) {
                        log.info("Need to redirect");
                        _redirect(idReferService);
                    } else {
                        environment.getReinitModule().process(environment);
                    }
                }
            });
            
            context.showDialog(cpd);
        }
        
        /**
         * serviceId is unboxed from idReferService, which onClose has already checked for null.
         */
        private void _redirect(int serviceId) {
        	log.info("Requested redirect to service: " + serviceId);
            // A redirect proxy on the environment takes over entirely; the menu search below runs
            // only when the environment or its proxy is null.
            if(environment != null && environment.getRedirectProxy() != null) {
            	environment.getRedirectProxy().redirect(serviceId, null);
            } else {
            	MenuItem mi = null;
            	try {
                    // Searches the menu for the service, with the childs property defaulting to
                    // true; any exception from the search is logged and leaves mi null, which
                    // leads to the not-found branch.
                    MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(serviceId, AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true));
                    MenuUtils.processMenu(mbsiv);
                    mi = mbsiv.getMenuItem();
            	} catch (Exception e) {
            		log.error(e, e);
            	}

                if(mi != null) {
                	log.info("Found service: " + mi.getService().getName());
                    // The keeper is read only for this log line.
                    Keeper k = Session.getInstance().getPack().getKeeper();
                    log.info("Redirect with keeper: " + k);

                    AppEnvironment.getInstance().open(mi, null);
                } else {
                	// Not found: the problem is reported, then an error dialog is shown with the
                	// not-found text, whose locale falls back to null when the environment is
                	// null.
                	ProblemNotifier.getDefaultNotifier().onProblem("Redirect to service " + serviceId + " not found");
    				log.info("Service not found, show dialog");
    				
    	            Locale locale = environment != null ? environment.getLocale() : null;
    				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, 
    						B.get("Module.input.redirect.notfound", locale), 
    						10, 
    						DC.cases(8, locale), 
    						UserCase.Ok);
                    context.showDialog(dialog);
                }
            }
        }
    }
}
