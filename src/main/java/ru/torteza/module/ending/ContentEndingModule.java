/*
 * Shows a content dialog at the end of a payment and then hands the Environment back to its reinit
 * module. The panel is picked per service through a configuration property, with a default
 * "complete" panel as the fallback. Whatever the user picks in the dialog can set a target service
 * or group on the Environment before the reinit runs.
 */
package ru.torteza.module.ending;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.dialog.CustomContentDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;

public class ContentEndingModule extends BaseEndingModule {

    private Logger log;
    private CompletePanel completePanel;

    {
        // Default panel, used when no service-specific panel is configured or created.
        completePanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("complete");
    }
    
    public ContentEndingModule(ApplicationContext context) {
        super(context);
        log = Logger.getLogger("pay");
    }

    @Override
    public void _end(final Environment environment) {

        // The property key embeds the service id. For service 42, for example,
        // "Module.ending.content.42" names the panel to create.
        String pName = AppDefaults.getInstance().getProperty("Module.ending.content."+environment.getMenuItem().getService().getId());
        CompletePanel panel = (CompletePanel)ComponentFactory.getInstance().createDialogPanel(pName);

        // A null panel from the factory falls back to the default "complete" panel.
        if (panel == null) panel = completePanel;

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("env", environment);
        data.put("pack", Session.getInstance().getPack());

        panel.init(new CompleteInit(null, environment.getMenuItem().getService(),
                                    environment.getMenuItem().getCommission(), null, data, environment.getLocale(),
                                    environment.getDateOfStartPayment(),
                                    PackUtility.getPaymentTool(Session.getInstance().getPack().getPaymentTool()), environment.getMenuItem()));

        CustomContentDialog dialog = new CustomContentDialog(panel, 20);
        dialog.addListener(
                new CustomDialogListener() {

                    public void onClose(Object obj) {
                        log.info("Dialog closed");
                        // The dialog may return a Map. An Integer under "sid" sets a target
                        // service, and only when that is absent does an Integer under "gid" set a
                        // target group. Any other value leaves the targets unchanged.
                        if (obj instanceof Map) {
                            Map<Object, Object> data = (Map) obj;
                            if (data.get("sid") instanceof Integer) {
                                environment.setTargetServiceId((Integer) data.get("sid"));
                            } else if (data.get("gid") instanceof Integer) {
                                environment.setTargetGroupLabel((Integer) data.get("gid"));
                            }
                        }
                        // Runs on every close, carrying any target set above along with the
                        // environment.
                        environment.getReinitModule().process(environment);


                    }
                });
        // The sound starts just before the dialog is shown.
        MediaPlayer.getInstance().play("complete.mp3");
        context.showDialog(dialog);
    }
}
