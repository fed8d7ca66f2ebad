package ru.torteza.app.html;

import i18n.B;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.SimpleFormatter;
import ru.torteza.module.ModuleHelper;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;
    
    private Payments payments;
    private Commission backupcommission1;
    private Commission backupcommission2;
    private MenuItem menuItem;
    private Sum sumPurchase;
    private Keeper currentKeeper;
    private Set<CashUnit> cashUnits;
    private Set<CashUnit> coinUnits;
    private boolean enableCashManager;
    private boolean setPersonalComm;
    
    private class LocalConnector implements Connector, WebSocketConnectListener{
        
        /**
         * Returns null rather than a list when there are fewer than two payments, or when no
         * payment has a non-empty sum. Callers must treat null as "not a pack".
         */
        private List<Sum> getPackSums(List<PaymentData> payments){
            if(payments==null || payments.size()<2){
                return null;
            }
            List<Sum>  sums = new LinkedList();
            for( PaymentData pd:payments){
                if(pd.getSum()!=null && !pd.getSum().isEmpty()){
                    sums.add(pd.getSum());
                }
            }
            if(sums.isEmpty()){
                return null;            
            }
            return sums;
        }

        /**
         * Saves both the menu item commission and its service commission so menuItemRevert can
         * restore them. Does nothing when no menu item is selected.
         */
        private void menuItemBackUp(){
            if(menuItem!=null){
                backupcommission1 = menuItem.getCommission(); 
                backupcommission2 = menuItem.getService().getCommission(); 
            }
        }
        
        /**
         * Restores only when a personal commission was applied. It relies on menuItemBackUp having
         * run for the same menuItem.
         */
        private void menuItemRevert(){
            if(setPersonalComm){
                log.info("*  Была использована персональная комиссия, возвращаем обычную");
                menuItem.setCommission(backupcommission1);
                menuItem.getService().setCommission(backupcommission2); 
            }else{
                log.info("*  Персональная комиссия не использовалась, ничего не меняю");
            }
        }
        
        /**
         * Fills in the service type, point, copy mark, and id1/id2 titles and views of an
         * operation. A null operation is ignored.
         */
        private void fixOperation(Operation op) throws ReferenceException{
            if(op==null)return;
            
            // The service type comes from the menu group that holds this service's menu item. If
            // no item matches, the type is left unchanged and only an error is logged.
            MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(op.getService().getId());
            MenuUtils.processMenu(mbsiv);
            if(mbsiv.getMenuItem()!=null){
                log.info(mbsiv.getMenuItem());
                GroupByMenuItemVisitor gbmiv = new GroupByMenuItemVisitor(mbsiv.getMenuItem());
                MenuUtils.processMenu(gbmiv);
                op.setServiceType(gbmiv.getServiceType());
            }else{
                log.error("Menu item by service id " + op.getService().getId() + " not found");
            }
            // An existing point is kept; the reference point is used only when none is set.
            if(op.getPoint()==null){
                op.setPoint(ReferenceManager.getInstance().getPoint());
            }
            op.setCopy(true);
            if(op.getService()!=null){
                // For mobile providers, id1 is always retitled as a phone number and shown through
                // the mask, overwriting any existing view.
                if(op.getService().getProviderType()==ProviderType.Mobile){
                    Formatter formatter=new SimpleFormatter("8(***)***-****");
                    op.getTitles().put("id1",B.get("Provider.mobile.phone.number"));
                    op.getViews().put("id1",formatter.format((String)op.getForm().get("id1")));
                    InputElement id1 = (InputElement)op.getInputElements().get("id1");
                    if(id1!=null){
                        id1.setKeyTitle(B.get("Provider.mobile.phone.number"));
                        id1.setValueTitle(formatter.format((String)op.getForm().get("id1")));
                    }
                }else{
                    // Other providers keep existing values. Missing titles become empty strings,
                    // and the id2 view is added only when the form has id2.
                    if(op.getViews().get("id1")==null){
                        op.getViews().put("id1", op.getForm().get("id1"));
                    }
                    if(op.getTitles().get("id1")==null){
                        op.getTitles().put("id1", "");
                    }
                    if(op.getTitles().get("id2")==null){
                        op.getTitles().put("id2", "");
                    }
                    if(op.getViews().get("id2")==null && op.getForm().get("id2")!=null){
                        op.getViews().put("id2", op.getForm().get("id2"));
                    }
                        
                }
            }

        }
        
        private void clearSession(){
            menuItem = null;
            payments = null;
            sumPurchase = null;
            currentKeeper = null ;
            // Also clears the keeper held by the global Session, not just the local field.
            Session.getInstance().setCurrentKeeper(currentKeeper);
            cashUnits = null;
            coinUnits= null;
            enableCashManager = false;
        }
        
        /**
         * Requires menuItem to be set, since service, commission and flags are all read from it.
         */
        private Operation createOperation(ServiceType st, int idOperation, int checkNumber) {
            
            Operation operation = new Operation();
            
            operation.setFeHash(PaymentHelper.getFeHash());
            
            operation.setService(menuItem.getService());
            operation.setCommission(menuItem.getCommission());
            operation.setIdOperation(idOperation);
            operation.setCheckNumber(checkNumber);
            operation.setServiceType(st);
            operation.setDate(new Date());

            operation.setDealer(ModuleHelper.getDealer());
            operation.setPoint(ModuleHelper.getPoint());
            operation.setPaymentSystem(ModuleHelper.getPaymentSystem());
            operation.setKeeper(currentKeeper);
            // Form values, views, titles and input elements come only from the first payment; any
            // further payments add nothing here.
            if(payments!=null && payments.getPayments() !=null && !payments.getPayments().isEmpty()) {
                for(InputElement id:payments.getPayments().get(0).getData()){
                    operation.getForm().put(id.getKey(), id.getValue());
                    operation.getViews().put(id.getKey(), id.getValueTitle());
                    operation.getTitles().put(id.getKey(), id.getKeyTitle());
                    operation.getInputElements().put(id.getKey(), id);
                }
            }
            // Flag bits: 0x01 mirrors bit 0x01 of the state warning mask, 0x20 marks a fiscal
            // service, 0x10 marks Online or HalfOnline processing. A fiscal online service with
            // that warning set gets 0x01|0x20|0x10 = 0x31.
            int flags = 0;
            if((StateFacade.getState().getWarningMask() & 0x01)>0){
                flags |=0x01;
            }
            if(menuItem.getService().isFiscalService()){
                flags |=0x20;
            }
            if(menuItem.getService().getProcessingType()==ProcessingType.Online || menuItem.getService().getProcessingType()==ProcessingType.HalfOnline){
                flags|=0x10;
            }
            operation.setFlags(flags);
            return operation;
        }
        
       

    }
  
}
