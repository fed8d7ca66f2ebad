package ru.torteza.srv.connector.ws;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

/**
 * Фабрика SOAP-порта BusinessService. Без WSDL (null) модель порта строится по его аннотациям.
 */
public class BusinessServiceService {

    public static final QName SERVICE = new QName(BusinessService.NS, "BusinessServiceService");
    public static final QName PORT = new QName(BusinessService.NS, "BusinessServicePort");

    private final Service service;

    public BusinessServiceService(URL wsdlLocation) {
        if (wsdlLocation == null) {
            // адрес порта задает вызывающий (endpoint address в контексте запроса)
            service = Service.create(SERVICE);
            service.addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, null);
        } else {
            service = Service.create(wsdlLocation, SERVICE);
        }
    }

    public BusinessService getBusinessServicePort() {
        return service.getPort(PORT, BusinessService.class);
    }
}
