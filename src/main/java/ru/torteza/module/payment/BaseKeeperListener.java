/*
 * Keeps a payment sum screen in step with the cash keeper. update, the observer callback, stores
 * the keeper in the session and computes the commission for the whole required sum once. It then
 * recalculates the amounts, tells the cash manager whether to stop taking bills and queues a
 * ViewUpdater on the AWT event thread; updateLimits changes the detector's limits and queues one
 * too. ViewUpdater pushes the sums to the screen and, when auto-finish is on and payment is
 * possible, triggers the Next action.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.awt.EventQueue;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

/**
 * An observer of cash keeper.
 */
public class BaseKeeperListener implements KeeperObserver {
    
    /** Logging. */
   private static final Logger log = LoggerId.PAY;
   
   /** Сommon screen. */
   private final CommonSumScreen css;
   
   /**
    * Lower limit shown on the screen; updateLimits replaces it.
    */
   private Sum minLimit;
   
   private final Service  service;
   
   private final PayDetector detector;
   
   /**
    * When true, a state that allows payment submits Next without user action.
    */
   private final boolean autoFinishPayment;

   private final ScreenListener listener;
   
   private final ApplicationContext context;
   
   private final Locale locale;
   
   /**
    * Lets the screen offer a return even when income is not empty.
    */
   private final boolean allowReturn;
   
   /** Required amount. */
   private Sum requireSum;

   /** Commission for all amount. */
   private Sum fullComm;
   
   /**
    * Constructor.
    * @param css сommon screen
    * @param requireSum required sum
    * @param minLimit min limit sum
    * @param service service
    * @param detector pay detector
    * @param autoFinishPayment auto finish payment
    * @param listener screen listener
    */
   public BaseKeeperListener(ApplicationContext context,
           Locale locale,
           CommonSumScreen css,
           Sum requireSum,
           Sum minLimit,
           Service service,
           PayDetector detector,
           boolean autoFinishPayment, 
           ScreenListener listener, boolean allowReturn) {
       this.context = context;
       this.locale = locale;
       this.css = css;
       this.requireSum = requireSum;
       this.minLimit = minLimit;
       this.service = service;
       this.detector = detector;
       this.autoFinishPayment = autoFinishPayment;
       this.listener = listener;
       this.allowReturn = allowReturn;
   }
   
   /**
    * Update limits.
    * @param keeper cash keeper
    */
   public void updateLimits(Keeper keeper, Sum maxSum, Sum minSum, Sum newRequiredSum) {
       // A null new sum keeps the current required amount.
       if (newRequiredSum != null) {
           this.requireSum = newRequiredSum;
       }
       
       this.detector.setMax(maxSum);
       this.detector.setMin(minSum);
       
       this.minLimit = minSum;
       
       // Uses calculate, while update uses calculate2; both results feed the same view.
       SumResult sr = this.detector.calculate(keeper);
       EventQueue.invokeLater(new ViewUpdater(keeper, sr, this.fullComm, this.detector.canPay(sr)));
   }
   
   /**
    * Update keeper.
    * @param keeper cash keeper
    * @param sum sum
    */
   @Override
   public void update(Keeper keeper, Sum sum) {
       Session.getInstance().setCurrentKeeper(keeper);
       
       // Commission for the full amount is computed once, on the first update, from a scratch
       // keeper holding a cash back card for the required sum, or 1000 when none is set. Until
       // then fullComm stays null, including for updateLimits.
       if (this.fullComm == null) {
           Keeper k = new Keeper();
           k.addCashBackCard(new CashBackCard(0, this.requireSum == null ? new Sum(1000) : this.requireSum));

           this.fullComm = this.detector.calculate2(k).getCommission();
       }
       
       SumResult sr = this.detector.calculate2(keeper);
       
       // Logs only once the keeper holds money.
       if (!keeper.getSum().isEmpty()) {
           log.info("--> Get sum : " + sum);
           log.info("Keeper      : " + keeper.getSum() + ", " + keeper);
           log.info("Amount      : " + sr);
       }
       
       // The manager stops accepting bills when the detector judges the service's threshold amount
       // as reached.
       CashManager.getDefaultInstance().setNotTakeBills(
               this.detector.isDisableTakeBills(sr, 
                       this.service.getNotTakeMoneyReachesAmount()));
       
       EventQueue.invokeLater(new ViewUpdater(keeper, sr, this.fullComm, this.detector.canPay(sr)));
   }
   
   private class ViewUpdater implements Runnable {
      private final Keeper keeper;
      private final SumResult sr;
      private final boolean canPay;

      public ViewUpdater(Keeper keeper, SumResult sr, Sum fullComm, boolean canPay) {
          this.keeper = keeper;
          this.sr = sr;
          this.canPay = canPay;
      }

      /**
       * Runs on the event thread and reads minLimit, requireSum and fullComm at that time, not at
       * the moment the task was queued.
       */
      @Override
      public void run() {
         Sum mds = BaseKeeperListener.this.detector.getMaxDiffSum();
         // With a max difference sum set, the screen gets an empty operation sum and that max
         // difference in place of the required sum.
         if (mds != null && !mds.isEmpty()) {
             BaseKeeperListener.this.css.updateSums(this.keeper.getSum(),
                     new Sum(),
                     mds,
                     BaseKeeperListener.this.minLimit, this.sr, BaseKeeperListener.this.fullComm,
                     this.canPay,
                     this.sr.getIncome().isEmpty() || BaseKeeperListener.this.allowReturn,
                     CashMobuleHelper.isAllowCBC(BaseKeeperListener.this.service, this.keeper == null ? false 
                             : !this.keeper.getCashSum().isEmpty()));
         } else {
             BaseKeeperListener.this.css.updateSums(this.keeper.getSum(),
                     BaseKeeperListener.this.detector.getOperationSum(),
                     BaseKeeperListener.this.requireSum,
                     BaseKeeperListener.this.minLimit, this.sr, BaseKeeperListener.this.fullComm,
                     this.canPay,
                     this.sr.getIncome().isEmpty() || BaseKeeperListener.this.allowReturn,
                     CashMobuleHelper.isAllowCBC(BaseKeeperListener.this.service, this.keeper == null ? false 
                             : !this.keeper.getCashSum().isEmpty()));

         }
         

         if (BaseKeeperListener.this.autoFinishPayment && this.canPay) {
            // Queued again so the Next action runs after events already waiting on the event
            // thread; its callback does nothing.
            EventQueue.invokeLater(new Runnable() {
               @Override
               public void run() {
                  BaseKeeperListener.this.listener.onAction(
                          "Next", null, new Runnable() {
                     @Override
                     public void run() {
                     }
                  });
               }
            });
         }
      }
   }
   
   @Override
   public void notifyNoMoreNeed() {
      // The dialog is built and shown on the event thread, on the context's shell, with text
      // localised for this listener's locale.
      EventQueue.invokeLater(new Runnable() {
         @Override
         public void run() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                    B.get("Provider.payment.keeper.no-need-more", BaseKeeperListener.this.locale), 20, 
                    DC.cases(4, BaseKeeperListener.this.locale), UserCase.Ok);
            dialog.show(BaseKeeperListener.this.context.getShell());
         }
      });
   }

    /**
     * Changes the required amount for later view updates; fullComm, once computed, is not redone.
     */
    public void setRequireSum(Sum requireSum) {
        this.requireSum = requireSum;
    }
   
}
