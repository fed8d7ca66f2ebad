/*
 * Picks the fiscal client for a connector type: PRODUCTION gets an HTTP client fed by both
 * parameter producers, and every other type gets the network-free test client, which ignores them.
 */
package ru.torteza.fs.client;

import java.io.IOException;

import ru.torteza.fs.client.model.producers.AuthParamsProducer;
import ru.torteza.fs.client.model.producers.PaylogicParamsProducer;

public class ClientFactory {

    private ClientFactory() {
    }

    public static FiscalClient getFiscalClient(ConnectorType connectorType, AuthParamsProducer authParamsProducer,
                                               PaylogicParamsProducer paylogicParamsProducer) throws IOException {

        switch (connectorType) {
            case PRODUCTION:
                return new HttpFiscalClient(authParamsProducer, paylogicParamsProducer);
            default:
                return new TestFiscalClient();
        }
    }
}
