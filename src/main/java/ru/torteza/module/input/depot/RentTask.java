/*
 * Fetches the rents recorded for one point within a date range from the depot server and shows the
 * outcome on the admin screen. execute builds the request from the stored dates and point id and
 * returns either the parsed LatestRent or the caught exception, never throwing. onResult then
 * branches on that value's type: null opens the not-found info dialog, a LatestRent fills the
 * depot panel's rent table, and an Exception opens an error dialog.
 */
package ru.torteza.module.input.depot;

import i18n.B;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.admin.BaseAdminScreen;

public class RentTask implements Task {
    private Date startDate;
    private Date endDate;
    private int pointId;
    private final InputModuleContext context;
    private final BaseAdminScreen adminScreen;
    private Locale locale;
    private Logger log;
    private SimpleDateFormat sdf;

    /**
     * pointId is unboxed into the int field, so passing a null Integer throws NullPointerException
     * here.
     */
    public RentTask(Date start, Date end, Integer pointId, InputModuleContext context, BaseAdminScreen adminScreen,
                    Locale locale, Logger log) {
        this.startDate = start;
        this.endDate = end;
        this.pointId = pointId;
        this.context = context;
        this.adminScreen = adminScreen;
        this.locale = locale;
        this.log = log;
        // Day, month and four-digit year joined by hyphens; the same formatter renders both bounds
        // for the log line and the query string.
        this.sdf = new SimpleDateFormat("dd-MM-yyyy");

    }


    @Override
    public Object execute() {

            // Any failure, including a null date passed to format, is caught and returned as the
            // result so that onResult can report it through the Exception branch.
            try {
                log.info("sunt in task, formatez data de star:" + sdf.format(startDate)
                +" si sfarsit: "+sdf.format(endDate) + " pentru key: " + pointId);

                // The three query parameters are appended without encoding, and the connector maps
                // the reply into a LatestRent.
                LatestRent rentCollection = DepotServerConnector.get(
                                                                             "/rents/date-range?start_date=" + sdf.format(startDate) +
                                                                             "&end_date=" + sdf.format(endDate)    +
                                                                             "&point_id=" + pointId,
                                                                            LatestRent.class);
                return rentCollection;
            } catch (Exception ex) {
                return ex;
            }

    }



    @Override
    public void onResult(Object object) {
        // A null result means the server returned no rents, so it takes the first branch and the
        // not-found dialog is shown.
        if (object == null || object instanceof LatestRent) {
            // Casting null is legal in Java, so this line also passes when object is null.
            LatestRent latestRent = (LatestRent) object;
            if (latestRent == null) {

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                                                                                B.get("ServiceMenu.collection.notfound", locale),
                                                                                15,
                                                                                DC.cases(1, locale ),
                                                                                UserCase.Ok);
                log.info("Depot: could not get Latest Rents Collection ");
                context.showDialog(dialog);
            } else {
                // A non-null result replaces whatever the depot panel's rent table was showing
                // before.
                adminScreen.getAdminPanel().getDepotPanel().setRentTable(latestRent);
            }
        } else if (object instanceof Exception) {
            // MessageFormat inserts the exception's string form wherever the localized failure
            // pattern places its argument.
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                                                            MessageFormat.format(B.get("ServiceMenu.collection.failure", locale), object),
                                                                            15,
                                                                            DC.cases(1, locale ),
                                                                            UserCase.Ok);
            context.showDialog(dialog);
        }
    }

    @Override
    public String getMessage() {
        // The wait text is looked up with the same locale the dialogs use.
        return B.get("Request.wait", locale);
    }
}
