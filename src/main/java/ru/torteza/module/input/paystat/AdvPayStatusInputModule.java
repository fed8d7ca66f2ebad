package ru.torteza.module.input.paystat;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Статус платежа по полному номеру чека (с номером точки), без привязки к этой точке.
 */
public class AdvPayStatusInputModule extends PayStatusInputModule {

    public AdvPayStatusInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected String getCheckRegex() {
        return "^\\d{1,20}$";
    }

    @Override
    protected FindOperationResult find(String check, String date, String account) throws ConnectorException {
        return context.getServerConnector().findOperationAdv(check, date, account, null);
    }
}
