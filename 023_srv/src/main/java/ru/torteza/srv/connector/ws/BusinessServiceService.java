package ru.torteza.srv.connector.ws;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Фабрика SOAP-порта BusinessService. Без WSDL (null) модель строится по аннотациям порта.
 */
public class BusinessServiceService extends Service {

    public static final QName SERVICE = new QName(BusinessService.NS, "BusinessServiceService");
    public static final QName PORT = new QName(BusinessService.NS, "BusinessServicePort");

    public BusinessServiceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public BusinessService getBusinessServicePort() {
        return getPort(PORT, BusinessService.class);
    }
}
