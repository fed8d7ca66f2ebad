/*
 * Gathers into one type the server-facing call sets that ClientInterface implements: cards,
 * cash-back cards, payment processing, verification, ping, downloads, the two service-specific
 * groups, communal payments, requests, client info and bonuses.
 */
package ru.torteza.srv.connector;

import ru.torteza.input.model.advanced.actions.request.ServerConnector;
import ru.torteza.srv.api.card.CardsOnlineInterface;
import ru.torteza.srv.api.cbc.CashBackCardInterface;
import ru.torteza.srv.api.communal.CommunalInterface;
import ru.torteza.srv.api.operation.OnlineProcessingInterface;
import ru.torteza.srv.api.oth.BonusModule;
import ru.torteza.srv.api.oth.ClientInfo;
import ru.torteza.srv.api.verify.VerifyInterface;

public interface OnlineInterface extends CardsOnlineInterface, CashBackCardInterface, OnlineProcessingInterface,
        VerifyInterface, PingInterface, DownloadInterface, HyperInterface, EpaMtsInterface, ServiceMenuInterface, CommunalInterface,
        ServerConnector, ClientInfo, BonusModule {
}
