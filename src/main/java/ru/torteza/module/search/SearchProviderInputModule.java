/*
 * Asks for part of a service name on a text screen. On next it reports the query to the server as
 * a SearchService event, then walks the menu for items whose service name contains the query,
 * ignoring case. Matches are shown on a one-field selector screen, and the chosen menu item is
 * opened through AppEnvironment. If nothing matches, an error is shown and no result screen
 * appears. QueryListener drives the query screen and ResultListener the result screen. Both store
 * the cancel listener that _restore invokes before showing the current screen again.
 */
package ru.torteza.module.search;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import i18n.B;
import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MenuVisitor;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

/**
 * Поиск услуги по части названия: найденные пункты меню в списке, выбранный открывается.
 */
public class SearchProviderInputModule extends BaseInputModule {

    private Environment environment;
    private Locale locale;
    /**
     * Whichever screen is current, query or result; show replaces it.
     */
    private CommonScreen screen;

    public SearchProviderInputModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        this.environment = environment;
        locale = environment.getLocale();
        ScreenDescription sd = FormHelper.screen("letter", B.get("Module.input.search.title", locale),
                FormHelper.textField("query", B.get("Module.input.search.query", locale), false, 30, "^.{2,}$"));
        try {
            show(sd, new QueryListener());
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
    }

    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    private void show(ScreenDescription sd, ScreenAdapter listener) throws InitException {
        screen = CommonScreenStore.getScreen(sd.getType());
        // Each screen starts from an empty data map, so nothing from the environment's init data
        // is prefilled.
        screen.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
        screen.setListener(listener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    private void search(final String query) {
        log.info("Search service: " + query);
        // The event is sent before the local search, so it is sent even when nothing is found.
        context.getServerConnector().sendEvent(new Event(EventType.SearchService, query));
        // Both the query and each name are lowercased with the default locale, so the match
        // ignores case: "net" matches a service named "Internet".
        final String q = query.toLowerCase();
        final List<SelectorItem> items = new LinkedList<SelectorItem>();
        MenuUtils.processMenu(new MenuVisitor() {
            public boolean visit(ServiceType type, ServiceType parent) {
                // Service types are never matched; only menu items are.
                return false;
            }

            public boolean visit(MenuItem item, ServiceType type) {
                // Items without a service or a service name are skipped. A service reached through
                // several menu items gives several entries.
                if (item.getService() != null && item.getService().getName() != null
                        && item.getService().getName().toLowerCase().contains(q)) {
                    SelectorItem si = new SelectorItem(item.getService().getName(), "" + item.getService().getId());
                    Map<String, Object> cd = new HashMap<String, Object>();
                    // ResultListener expects the chosen item under the same "#menu-item" key in
                    // its action data.
                    cd.put("#menu-item", item);
                    si.setCustomData(cd);
                    items.add(si);
                }
                return false;
            }
        });
        // Nothing is shown besides the error, so the query screen stays in place.
        if (items.isEmpty()) {
            showError(B.get("Module.input.search.notfound", locale));
            return;
        }
        SelectorField sf = new SelectorField();
        sf.setId("service");
        sf.setStore(new StaticStore(items));
        ScreenDescription sd = new ScreenDescription("selector");
        sd.setDecor("button");
        sd.setTitle(B.get("Module.input.search.result", locale));
        sd.setSequence(new FieldSequence(Arrays.<IdentityField>asList(sf)));
        // The result screen gets the default key map, the same one UniversalInputModule gives
        // screens that have none.
        sd.setButtons(InitModuleHelper.createKeyMap());
        try {
            show(sd, new ResultListener());
        } catch (InitException ex) {
            // A failed result screen is only logged; no error is shown to the user.
            log.error(ex, ex);
        }
    }

    private class QueryListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            SearchProviderInputModule.this.cancelListener = cancelListener;
            if (ActionType.isPrev(action)) {
                // Prev on the query screen leaves through back(), while exit cancels the module.
                back();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                search(((InputElement) data.get("query")).getValue());
            }
        }
    }

    private class ResultListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            SearchProviderInputModule.this.cancelListener = cancelListener;
            // On the result screen prev also cancels; it does not go back to the query screen.
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action) && data.get("#menu-item") instanceof MenuItem) {
                AppEnvironment.getInstance().open((MenuItem) data.get("#menu-item"));
            }
        }
    }
}
