/*
 * Decides where the terminal goes after a payment, checking the options in a fixed order. A target
 * service or group carried in the Environment comes first. Next is a question offering another
 * payment with the same details. Next is a dialog of related services taken from the current
 * service's comma-separated id list. The main menu is the fallback. _start stores env for toMenu's
 * logging, and paymentSameDetail fills scenario and sumDescription, which its dialog listener
 * later reads.
 */
package ru.torteza.module.completive;

import i18n.B;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.dialog.CustomContentDialog;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.PopularServiceVisitor;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PackUtility;
import ru.torteza.module.Paths;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.Environment;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.ScenarioStore;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.service.comission.Commission;

public class MainCompletiveModule extends BaseCompletiveModule {

    private Logger log = Logger.getLogger("pay");
    /**
     * Built once per module from the scenario and auto-complete paths. It loads the scenario of
     * the paid service by code and locale.
     */
    private ScenarioStore scenarioStore = new ScenarioStore(Paths.getScenarioPath(), Paths.getAutoCompletePath());
    private Scenario scenario;
    private SumScreenDescription sumDescription;
    private Environment env;
    private final CompletePanel popularServicePanel;

    {
        // Created once per instance. A null panel makes _start skip the related-services branch.
        popularServicePanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("popular-services");
    }

    public MainCompletiveModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _start(Environment env) {
        // Kept so that toMenu can read the locale for its finish log line.
        this.env = env;
        // A service id takes precedence over a group label, and both take precedence over the
        // repeat-payment and related-services options.
        if (env.getTargetServiceId() != null) {
            toMenu(env.getTargetServiceId(), null);
        } else if (env.getTargetGroupLabel() != null) {
            toMenu(null, env.getTargetGroupLabel());
        } else if (Session.getInstance().getPack().getService().isPaymentSameDetails()) {
            paymentSameDetail(env);
        } else if (Session.getInstance().getPack().getService().getTogetherServicesId() != null && popularServicePanel != null) {
            try {
                // Ids are trimmed and parsed one by one. For example, "12, x,7,12" yields {12, 7}:
                // the bad entry is skipped and the duplicate collapses in the set.
                String[] servs = Session.getInstance().getPack().getService().getTogetherServicesId().split(",");
                Set<Integer> list = new HashSet<Integer>();
                for (String service : servs) {
                    try {
                        list.add(Integer.parseInt(service.trim()));
                    } catch (Exception ignore) {
                        // не обрабатываем
                    }
                }
                // The visitor walks the menu via MenuUtils and collects the menu items that match
                // the parsed ids.
                PopularServiceVisitor psv = new PopularServiceVisitor(list);
                MenuUtils.processMenu(psv);

                Set<MenuItem> candidates = psv.getCandidates();

                // With no matching items there is nothing to offer, so control goes straight to
                // the main menu.
                if (candidates != null && !candidates.isEmpty()) {
                    // Extra data handed to the panel under the keys "env", "services" and "pack".
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("env", env);
                    data.put("services", candidates);
                    data.put("pack", Session.getInstance().getPack());
                    popularServicePanel.init(new CompleteInit(null, env.getMenuItem().getService(),
                            env.getMenuItem().getCommission(), null, data, env.getLocale(), env.getDateOfStartPayment(),
                            PackUtility.getPaymentTool(Session.getInstance().getPack().getPaymentTool()), env.getMenuItem()));
                    CustomContentDialog dialog = new CustomContentDialog(popularServicePanel, 10);
                    dialog.addListener(new CustomDialogListener() {

                        @Override
                        public void onClose(Object obj) {
                            log.info("Dialog closed with " + obj);
                            // The chosen MenuItem, or null (timeout, "to menu") for the main menu.
                            toMenu(obj instanceof MenuItem ? ((MenuItem) obj).getService().getId() : null, null);
                        }
                    });
                    context.showDialog(dialog);
                } else {
                    toMenu(null, null);
                }
            } catch (Exception ex) {
                log.error(ex, ex);
                toMenu(null, null);
            }
        } else {
            toMenu(null, null);
        }
    }

    /**
     * A target id wins over a group id, and with neither set the plain main menu opens. The finish
     * log line reads env, so _start must have run first.
     */
    private void toMenu(Integer targetId, Integer groupId) {
        log.info("Goto main menu");
        if (targetId != null) {
            context.toMainMenu(targetId);
        } else if (groupId != null) {
            context.toMainMenuGroup(groupId);
        } else {
            context.toMainMenu();
        }
        Logger.getLogger("pay").info(B.get("Module.finish", env.getLocale()));
    }

    private void paymentSameDetail(final Environment environment) {
        // Cleared so that a description from an earlier call is never reused for a different
        // service.
        sumDescription = null;
        try {
            log.info("Defining type of sum sreen");
            log.info("Load scenario");
            scenario = scenarioStore.getScenario(Session.getInstance().getPack().getService().getCode(),
                    environment.getLocale());
            log.info("Success");

            // Takes the first screen, in the map's key iteration order, whose description is a
            // SumScreenDescription.
            for (String key : scenario.getScreens().keySet()) {
                if (scenario.getScreens().get(key).getDescription() instanceof SumScreenDescription) {
                    sumDescription = (SumScreenDescription) scenario.getScreens().get(key).getDescription();
                    break;
                }
            }

            // A scenario without a sum screen falls back to a plain description of type "sum".
            if (sumDescription == null) {
                sumDescription = new SumScreenDescription();
                sumDescription.setType("sum");
            }

            log.info("Sum screen type: " + sumDescription.getType());
        } catch (ParseException ex) {
            log.error(ex, ex);
        }
        log.info("Совершить еще один платеж на те же реквизиты?");
        DialogScreen dialog = null;
        dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                B.get("Dialog.payment.yet", environment.getLocale()), 10,
                DC.cases(24, environment.getLocale()), UserCase.Cancel);

        // Reached with null only after a ParseException, so the dialog listener always gets a
        // non-null description.
        if (sumDescription == null) {
            sumDescription = new SumScreenDescription();
            sumDescription.setType("sum");
        }

        dialog.addListener(new DialogListener() {

            @Override
            public void dialogClosed(UserCase userCase) {
                log.info("User make choise " + userCase);
                // Only Ok combined with a BaseInputModule starts a payment. Ok with any other
                // input module does nothing here.
                if (userCase == UserCase.Ok) {
                    if (environment.getInputModule() instanceof BaseInputModule) {
                        BaseInputModule bim = (BaseInputModule) environment.getInputModule();
                        // The pack's own commission is preferred, and the menu item's commission
                        // is used when the pack has none.
                        Commission comm = (Session.getInstance().getPack().getCommission() != null ?
                                Session.getInstance().getPack().getCommission() :
                                environment.getMenuItem().getCommission());
                        log.info("Go to payment module with environment: " + environment);

                        Pack pack = Session.getInstance().getPack();
                        // Reuses the data of the pack's first payment as the new payment's
                        // details, so the pack must hold at least one payment.
                        bim._startPayment(environment, sumDescription, Session.getInstance().getPack().getPayments().get(0).getData(), null, pack.getService(), comm);
                    }
                } else {
                    // Any choice other than Ok returns to the main menu.
                    log.info("Goto main menu");
                    context.toMainMenu();
                    Logger.getLogger("pay").info(B.get("Module.finish", environment.getLocale()));
                }
            }
        });

        dialog.show(context.getShell());
    }

}
