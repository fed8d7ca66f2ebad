/*
 * Sends a payment to an external e-card writer through Tmm and an AnswerListener before the normal
 * processing runs. For a pack that is not cancelled and has payment type 0, _process stores the
 * environment, registers LocalTPOListener with Tmm and passes the output sum to
 * answerListener.onPayment. Any other pack sends "Cancel" and goes straight to the inherited
 * processing. The TPO listener answers event 5 with an info screen, whose actions
 * LocalInputModuleListener forwards to the device as "Enter" or, after a confirmation dialog, as
 * "Cancel" with a full refund. A device result continues the inherited processing, and a device
 * error refunds through the payout module.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.tmm.Tmm;
import ru.torteza.cash.Sum;
import ru.torteza.ecard.AnswerListener;
import ru.torteza.ecard.TPOListener;
import ru.torteza.ecard.model.Detail;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.service.comission.SumResult;

public class ECardsProcessingModule extends ObsoleteProcessingModule {

    /**
     * The channel used to send the payment sum and cancel requests to the device.
     */
    private AnswerListener answerListener;
	/**
	 * Set only on the device path in _process. The inner listeners read it, so they depend on that
	 * assignment having happened first.
	 */
	private Environment env;
	
	public static final String NOMINAL_KEY = "#ecard.nominal";

    public ECardsProcessingModule(ApplicationContext context, AnswerListener answerListener) {
        super(context);
        this.answerListener = answerListener;
    }

    @Override
    protected void _process(Environment env) {
    	 if (!Session.getInstance().getPack().isCancel() && Session.getInstance().getPack().getPaymentType() == 0) {
    		this.env = env;
    		Tmm.getInstance().setListener(new LocalTPOListener());
	    	// The device receives the basic sum of the pack's output amount.
	    	answerListener.onPayment(Session.getInstance().getPack().getSumResult().getOut().getBasicSum());	    	
    	 }
    	 else{
    		 // For cancelled packs or other payment types, the device is told "Cancel" and the
    		 // inherited processing continues.
    		 answerListener.onAction("Cancel");
    		 super._process(env);
    	 }
    }
    
    private class LocalTPOListener implements TPOListener{

		@Override
		public void onEvent(int event, Detail detail, AnswerListener listener) {
			switch (event) {		 
	        	// Only event 5 is handled. Any other event code is ignored.
	        	case 5: // PRESENT_CARD_FOR_WRITE_SCREEN
				UserAction.getInstance().update();
				log.info(">>>PRESENT_CARD_FOR_WRITE_SCREEN");
				
				context.showWait(null);
				
				CommonScreen cs = CommonScreenStore.getScreen("card/info");
				// The screen gets the AnswerListener passed with this event, so the user's actions
				// go back to the device through it.
				cs.setListener(new LocalInputModuleListener(listener));
				
				InfoScreenDescription isd;
				try {
					isd = new InfoScreenDescription("info");
					
					isd.setTitle(B.get("Provider.ecard.require.title", env.getLocale()));
					isd.setInfo(B.get("Provider.ecard.require.text", env.getLocale()));
	
					// An empty button map is passed to the info screen.
					isd.setButtons(new HashMap<String, String>());
					cs.init(isd, InitModuleHelper.buildScreenInit(env, new HashMap<String, Object>()));
					context.showScreen(new ContentScreenAdapter(cs));

	        	} catch (InitException ex) { 
	        		// An InitException is only logged. The screen is then not shown, and nothing
	        		// else moves the flow forward from here.
	        		log.error(ex, ex);
	        	}

				break;
			}
		}

		@Override
		public void onError(long errorCode, String message) {
			log.error(message);
			// A device error triggers a full refund: the pack is cancelled, commission and outputs
			// are zeroed, change becomes cash plus cashless, and the payout module starts.
			SumResult sr = Session.getInstance().getPack().getSumResult();
            Session.getInstance().getPack().setCancel(true);
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(sr.getCash().add(sr.getCashLess()));
            Session.getInstance().getPack().getPayments().get(0).setSumOut(new Sum());
            env.getPayoutModule().startPayout(env);
		}

		@Override
		public void onResult(Detail detail) {
			// The detail is not used. Qualified super runs the inherited _process from inside the
			// inner class.
			ECardsProcessingModule.super._process(env);	
		}
		    	
    }
    
    
    @Override
    public void cancel(Intent intent) {
    	super.cancel(intent);
    }

    
    private class LocalInputModuleListener extends ScreenAdapter{
    	private AnswerListener listener;
    	public LocalInputModuleListener (AnswerListener listener){
    		this.listener = listener;
    	}
    	
        @Override
        public void onAction(final String action, Map<String, Object> data, final Runnable cancelListener) {
            log.info("Action on wait screen: " + action);
            UserAction.getInstance().update();
            
            // Any action that is not "next" asks the user to confirm the cancellation.
            if (!ActionType.isNext(action)) {
                log.info("Cancel card module operation");
                ru.torteza.gui.screen.popup.dialog.DialogScreen dialog = null;
                dialog = ComponentFactory.getInstance().createDialog(//
                        ru.torteza.gui.screen.popup.dialog.DialogType.Question, B.get("Provider.ecard.dialog.cancel", env.getLocale()), 20, DC.cases(2, env.getLocale()), ru.torteza.gui.screen.popup.dialog.UserCase.Ok//
                );
                dialog.addListener(new ru.torteza.gui.screen.popup.dialog.DialogListener() {
                    public void dialogClosed(ru.torteza.gui.screen.popup.dialog.UserCase userCase) {
                        log.info("User make choise " + userCase);
                        // Cancel in the dialog runs the screen's cancelListener. Any other choice,
                        // including the default Ok, tells the device "Cancel" and makes the same
                        // full refund as onError.
                        if (userCase == UserCase.Cancel) {
                            ModuleHelper.invoke(cancelListener);
                        } 
                        else {
                        	listener.onAction("Cancel");                        	
                        	log.info("Make full payout");
                            SumResult sr = Session.getInstance().getPack().getSumResult();
                            Session.getInstance().getPack().setCancel(true);
                            sr.setCommission(new Sum());
                            sr.setOut(new Sum());
                            sr.setOutProv(new Sum());
                            sr.setChange(sr.getCash().add(sr.getCashLess()));
                            Session.getInstance().getPack().getPayments().get(0).setSumOut(new Sum());
                            env.getPayoutModule().startPayout(env);
                        }
                    }
                });
                dialog.show(context.getShell());

            } else {
            	log.info("Send netx action to tmm");
            	// A "next" action is passed to the device as "Enter".
            	listener.onAction("Enter");
            }
        }
    }
    
    

	
}
