/*
 * Reports bill-validator jams to the server as a Jamm event that names the service and the id1
 * form field of the current payment. A caller can supply that data through setData. Otherwise
 * update reads it from the session when a jam arrives. After each event the data is cleared, so
 * the next jam reads fresh data unless setData is called again.
 */
package ru.torteza.application;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

public class JammInformer implements ValidatorStatusListener{

    private ClientInterface client;
    private Service service;
    private Map<String, String> form;
    private ValidatorStatus lastStatus;

    public JammInformer(ClientInterface client){
        if (client == null){
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface" );
        }
        this.client = client;
    }

    public void clear(){
        service = null;
        form = null;
    }

    public void setData(Service s, Map<String, String> f){
        service = s;
        form = f;
    }

    public void update(ValidatorStatus s){
        // Repeated identical statuses are ignored. A validator that keeps reporting the same jam
        // yields one event until a different status arrives in between.
        if (lastStatus != null && s == lastStatus){
            return;
        }
        lastStatus = s;
        if (s == ValidatorStatus.JammInHead || s == ValidatorStatus.JammInStack){
            if (service == null || form == null){
                fillData();
            }

            // If service or form is still null after fillData, nothing is sent and nothing is
            // cleared. The text is the service name, or - when it equals an empty Service, then
            // id1, or -. For example, service Internet with id1 12345 gives Internet: 12345.
            if (service != null && form != null){
                client.sendEvent(new Event(EventType.Jamm, ((service.equals(new Service())) ? "-" : service.getName())+": "+(!form.containsKey("id1") ? "-" : form.get("id1"))));
                clear();
            }
        }
    }

    /**
     * Uses the correct pack, or the current pack if there is none. The form comes from the first
     * payment's data or, with no payments, from the last operation. The service comes from the
     * pack, then the last operation, else an empty Service.
     */
    private void fillData(){
        Pack p = Session.getInstance().getCorrectPack();
        Operation o = Session.getInstance().getLastPayment();
        if (p == null){
            p = Session.getInstance().getPack();
        }
        List<Payment> payments = (p == null ? null : p.getPayments());
        Map<String, String> f = new LinkedHashMap<>();
        Service s = null;
        if(payments != null && !payments.isEmpty()){
            for (InputElement ie: StoreHelper.clear(payments.get(0).getData()).values()){
                f.put(ie.getKey(), ie.getValue());
            }
        }else if (o != null){
            f = o.getForm();
        }

        if (p != null && p.getService() != null){
            s = p.getService();
        }else if (o != null && o.getService() != null){
            s = o.getService();
        }else{
            s = new Service();
        }
        setData(s, f);
    }
}
