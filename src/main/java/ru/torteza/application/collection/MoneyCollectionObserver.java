/*
 * Runs the collection procedure when a validator reports that its stacker has been removed
 * (StackOut). The procedure is a chain of steps: touch-screen calibration check, collector
 * password, note-box collection, coin-box collection, Z-report printing, then the service or main
 * menu. Each step reads bits of one strategy mask to decide whether to act at once, ask through a
 * dialog first, or skip to the next step. The steps hand off through dialog listeners, helper
 * callbacks and printer-queue listeners instead of returning, so one run unfolds asynchronously.
 * The busy flag is held from the start of a run until the final service step, and the collector's
 * server user is kept in a field between the password step and the collection steps. setContext
 * must be called before the first status arrives, because the steps use the context throughout.
 */
package ru.torteza.application.collection;

import i18n.B;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.DeviceSummary;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.queue.ReportResultListener;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.CalibrationHelper;
import ru.torteza.system.util.CheckCollectorPwdHelper;
import ru.torteza.system.util.network.Ping;

/**
 * Receives validator status updates and starts a collection run when the stacker is removed.
 */
public class MoneyCollectionObserver implements ValidatorStatusListener
{
    /**
     * Set only when the collector entered a correct password in the current run, otherwise null.
     * onMoneyCollection uses it to choose which handler overload to call.
     */
    private ServerUser serverUser;

    /**
     * The note-box handler drives the note steps and the coin-box handler drives the coin steps.
     * Both boxes are also read to build log text and server events.
     */
    private MoneyCollectionHandler cashHandler;
    private MoneyCollectionHandler coinHandler;
    /**
     * Null until setContext is called; update and every step use it without a null check.
     */
    private BaseApplicationContext context;

    private Logger log;

    /**
     * True from the start of a StackOut run until toGoToServiceStep or the service-menu question
     * ends it. While it is true, any further StackOut is only logged.
     */
    private boolean busy;
    /**
     * The previous status, or null if no status has been received yet. It is also shown as the
     * validator state in the note-collection question.
     */
    private ValidatorStatus lastStatus;

    public MoneyCollectionObserver(MoneyCollectionHandler cashHandler, MoneyCollectionHandler coinHandler)
    {
        // Both handlers are required because the steps call their boxes without null checks.
        if(cashHandler == null || coinHandler == null)
        {
            throw new IllegalArgumentException("Нуждаюсь в MoneyCollectionHandler");
        }
        this.cashHandler = cashHandler;
        this.coinHandler = coinHandler;
        this.log = Logger.getLogger("maintenance");
    }


    @Override
    public void update(ValidatorStatus status)
    {
        // Only StackOut starts any work. Every other status is simply recorded as lastStatus at
        // the end of the method.
        if (status == ValidatorStatus.StackOut)
        {
            // A StackOut with no earlier status means the application started with the stacker
            // already out. The app goes to the main menu without collecting anything.
            if (lastStatus == null)
            {
                log.info("Старт со снятым стекером");
                context.toMainMenu();
                lastStatus = status;
                return;
            }
            // A session keeper that still holds money blocks collection. An error dialog is shown
            // and the run is not started, busy stays unchanged, and lastStatus is not updated
            // because the method returns early.
            Keeper keeper = Session.getInstance().getCurrentKeeper();
            if (keeper != null && !keeper.getSum().isEmpty())
            {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Collection.keeper.notempty"), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener()
                {
                    @Override
                    public void dialogClosed(UserCase userCase)
                    {
                        // Closing the dialog returns to the main menu unless the current module's
                        // type is 3.
                        if (context.getModuleStore().getModule().getType() != 3)
                        {
                            context.toMainMenu();
                        }
                    }
                });
                context.showDialog(dialog);
                return;
            }

            if(!busy)
            {
                // Set before any dialog or callback, so a second StackOut that arrives while this
                // run is waiting on the user is rejected.
                busy = true;

                // An empty formatted string means there is nothing to report for that box, and its
                // part is left out of the message. If both are empty, the message stays
                // "StackOut.".
                String notes = ModuleHelper.formatKeeper(cashHandler.getBox().getKeeper()) ;
                String coins = ModuleHelper.formatKeeper(coinHandler.getBox().getKeeper()) ;

                String message = "StackOut.";
                if(!notes.isEmpty())
                {
                    message = message + " Notes: "+notes+", Total: "+cashHandler.getBox().getKeeper().getCashSum();
                }
                if(!coins.isEmpty())
                {
                    message = message + "; Coins: "+coins+", Total: "+coinHandler.getBox().getKeeper().getCashSum();
                }
                log.info(message);
                // The same text that goes to the log is sent to the server as a Warning event.
                context.getServerConnector().sendEvent(new Event(EventType.Warning, message));

                UserAction.getInstance().update();

                /* ** STRATEGY ***
                   0x00000001 - Инкассация купюроприемника
                   0x00000002 - Инкассация купюроприемника.Подтверждение кассиром
                   0x00000004 - Инкассация монетоприемника
                   0x00000008 - Инкассация монетоприемника.Подтверждение кассиром
                   0x00000010 - Cнятие Z-отчета с фиксации (Kkm)
                   0x00000020 - Cнятие Z-отчета с фиксации (Kkm).Подтверждение кассиром
                   0x00000040 - Переход в "Сервис"
                   0x00000080 - Переход в "Сервис".Подтверждение кассиром  */

                int strategy = 0;
                // Both values stay at their defaults when the point options are null or fail to
                // load. With strategy 0, no step acts: after the password step, the run passes
                // through every check and ends in toGoToServiceStep, which clears busy and opens
                // the main menu.
                boolean checkColibration = false;
                try
                {
                    PointOptions po = ReferenceManager.getInstance().getPointOptions();
                    if (po != null)
                    {
                        strategy = po.getCollectionStrategy2();
                        checkColibration = po.isCheckTouchScreen();
                    }
                } catch (ReferenceException e)
                {
                    log.error(e, e);
                }

                // The mask is logged in hex so its bits can be matched against the STRATEGY table
                // above.
                log.info("Strategy: "+BU.toHex(strategy));

                // The calibration check runs only when the point options ask for a touch-screen
                // check. It then continues to the password step through its callback.
                if (checkColibration)
                {
                    toCheckColibration(strategy);
                } else
                {
                    toCheckCollectorPassword(strategy);
                }

            } else
            {
                log.error("Обрабатывается предыдущая stack инкассация ");
            }
        }
        lastStatus = status;
    }

    public void setContext(BaseApplicationContext context)
    {
        this.context = context;
    }

    /**
     * Passes the strategy and a continuation to CalibrationHelper. The password step begins only
     * when the helper runs that Runnable.
     */
    private void toCheckColibration(final int strategy)
    {
        log.info("Шаг проверки калибровки");

        CalibrationHelper.checkCalibrate(context, strategy, null, new Runnable()
        {
            @Override
            public void run()
            {
                toCheckCollectorPassword(strategy);
            }
        });
    }

    /**
     * Clears serverUser first so a user from an earlier run is not used by this run's collection
     * calls.
     */
    private void toCheckCollectorPassword(final int strategy)
    {
        log.info("Шаг проверки пароля инкассатора");
        serverUser = null;
        CheckCollectorPwdHelper.checkPassword(context, new Runnable()
        {

            @Override
            public void run()
            {
                // With no collector password configured, collection goes ahead without a user. A
                // correct password records the user and goes ahead. A timeout also goes ahead,
                // without a user. Any other outcome (cancel or a wrong password) skips both
                // collection steps and the Z-report and goes straight to the service step.
                if (CheckCollectorPwdHelper.isPasswordSet())
                {
                    if (CheckCollectorPwdHelper.isCorrectPassword())

                    {
                        serverUser = CheckCollectorPwdHelper.getServerUser();
                        toCollectCashinStep(strategy);
                    } else if (CheckCollectorPwdHelper.isTimeout())
                    {
                        toCollectCashinStep(strategy);
                    } else
                    {
                        log.info("Отправляем пустую инкассацию");
                        // A void collection is reported to the server as "initiator,deviceClass"
                        // for the note box, joined with a comma.
                        context.getServerConnector().sendEvent(new Event(EventType.VoidMoneyCollection, ""+ MoneyCollectionInitiator.CashInHardware+","+cashHandler.getBox().getDeviceClass()));
                        if (CheckCollectorPwdHelper.isCancel())
                        {
                            // On cancel, the run goes to the service step at once. On a wrong
                            // password, an error dialog is shown first and the service step
                            // follows when it closes.
                            toGoToServiceStep(strategy);
                        } else
                        {
                            log.info("Говорим пользователю, что введен неверный пароль");
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Collection.password.fail"), 23, DC.cases(1), UserCase.Ok);
                            dialog.addListener(new DialogListener()
                            {
                                @Override
                                public void dialogClosed(UserCase userCase)
                                {
                                    toGoToServiceStep(strategy);
                                }
                            });
                            context.showDialog(dialog);
                        }
                    }
                }
                else
                {
                    toCollectCashinStep(strategy);
                }
            }
        },
           0 );
    }

    /**
     * A null handler is ignored. When a collector user is known, the overload that records the
     * initiator and the user is called; otherwise the no-argument form is used.
     */
    private void onMoneyCollection(MoneyCollectionHandler mch)
    {
        if(mch==null) return;
        if(serverUser!=null)
        {
            mch.onMoneyCollection(MoneyCollectionInitiator.CashInHardware, serverUser);
        }
        else
        {
            mch.onMoneyCollection();
        }
    }

    /**
     * Bit 0x1 enables note collection and bit 0x2 adds a confirmation question. For example, 0x03
     * asks first, 0x01 collects at once and moves to the coin step, and 0x02 alone skips the note
     * step because bit 0x1 is clear.
     */
    private void toCollectCashinStep(int strategy)
    {
        log.info("Шаг инкассации купюроприемника");
        if ((strategy & 0x00000001) > 0)
        {
            if ((strategy & 0x00000002) > 0)
            {
                toCollectCashinQuestion(strategy);
            } else
            {
                onMoneyCollection(cashHandler);
                toCollectCoinStep(strategy);
            }
        } else
        {
            toCollectCoinStep(strategy);
        }
    }

    private void toCollectCoinStep(int strategy)
    {
        log.info("Шаг инкассации монетоприемника");
        // The coin step is skipped whatever the bits say when there is no default coin validator
        // and the coin keeper is empty. Otherwise bits 0x4 and 0x8 work like 0x1 and 0x2 in the
        // note step.
        if (CashDeviceManager.getInstance().getDefaultCoinValidator() == null && coinHandler.getBox().getKeeper().getSum().isEmpty())
        {
            toPrintZReportStep(strategy);
        } else if ((strategy & 0x00000004) > 0)
        {
            if ((strategy & 0x00000008) > 0)
            {
                toCollectCoinQuestion(strategy);
            } else
            {
                onMoneyCollection(coinHandler);
                toPrintZReportStep(strategy);
            }
        } else
        {
            toPrintZReportStep(strategy);
        }
    }

    private void toPrintZReportStep(int strategy)
    {
        log.info("Шаг запроса печати Zотчета, Тип принтера: " + context.getPrinterQueue().getPrinterType());
        // A Z-report needs both bit 0x10 and a Kkm printer; any other printer type goes straight
        // to the service step. Without bit 0x20, the memory Z-report is queued at once, and
        // LocalZReportResultListener continues the run when the printer answers.
        if ((strategy & 0x00000010) > 0 && context.getPrinterQueue().getPrinterType() == PrinterType.Kkm)
        {
            if ((strategy & 0x00000020) > 0)
            {
                toZrepotMemQuestion(strategy);
            } else
            {
                context.getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZMem, new LocalZReportResultListener(strategy)));
            }
        } else
        {
            toGoToServiceStep(strategy);
        }
    }

    private void toGoToServiceStep(int strategy)
    {
        log.info("Шаг перехода в сервис");
        // Bit 0x40 leads to the admin provider and bit 0x80 adds a question first. For example,
        // 0xC0 asks, 0x40 opens the admin provider directly, and with bit 0x40 clear the run ends
        // at the main menu. Both direct branches clear busy before leaving; the question clears it
        // in its listener.
        if ((strategy & 0x00000040) > 0)
        {
            if ((strategy & 0x00000080) > 0)
            {
                toServiceMenuQuestion();
            } else
            {
                busy = false;
                AppEnvironment.getInstance().open(ProviderType.AdminProvider);
            }
        } else
        {
            busy = false;
            context.toMainMenu();
        }
    }

    private void toCollectCashinQuestion(int strategy)
    {
        // Stays false when reading the printer status throws, so the dialog then reports the
        // printer as "Error".
        boolean printerOk = false;
        String modemStatus = "";

        try
        {
            printerOk = DeviceSummary.getPrinter().getStatus().isWork();
        } catch (IOException ex)
        {
            log.error(ex, ex);
        }

        if (DeviceSummary.getModemState() != null)
        {
            int signal = DeviceSummary.getModemState().getSignalLevel();
            modemStatus = (signal > 0 ? "Ok" : "Нет сети") + " (" + signal + ")";
        } else
        {
            modemStatus = "Нет данных о модеме";
        }

        log.info("Задаем вопрос про инкассирование стекера");
        // Hardware details are added only when the "collection.dialog.show.hwinfo" default is
        // true. The placeholders are filled in order: {0} is the last validator status with the
        // validator's vendor and model, {1} the note-box sum, {2} the printer state, {3} the
        // result of a network ping, and {4} the keeper's creation time, or a no-data text when it
        // is null.
        boolean showHWInfo = AppDefaults.getInstance().getBooleanProperty("collection.dialog.show.hwinfo", false);
        String msg = !showHWInfo ? B.get("Collection.question") : MessageFormat.format(B.get("Collection.question") +
                "<p aligng='left'><br/><br/Купюроприёмник: {0}<br/Сумма в купюроприёмнике: {1}<br/Термопринтер: {2}<br/Сеть: {3}<br/Дата последней инкассации: {4}</p>",
                this.lastStatus + " (" + CashDeviceManager.getInstance().getDefaultCashValidator().getInfo().getVendor()
                        + " " + CashDeviceManager.getInstance().getDefaultCashValidator().getInfo().getModel() + ")",
                this.cashHandler.getBox().getKeeper().getCashSum(),
                printerOk ? "Ok" : "Error",
                Ping.isNetworkAlive() ? "Ok" : "Нет сети",
                this.cashHandler.getBox().getKeeper().getCreated() == null ? "Нет данных" : this.cashHandler.getBox().getKeeper().getCreated()
        );

        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, msg, 23, DC.cases(2), UserCase.Ok);
        dialog.addListener(new DialogListener()
        {
            @Override
            public void dialogClosed(UserCase userCase)
            {
                // Confirming collects the note box. Any other choice sends a void-collection event
                // for the note box. In both cases the run continues to the coin step.
                if (userCase == UserCase.Ok)
                {
                    log.info("Пользователь подтвердил проведение инкассации");
                    onMoneyCollection(cashHandler);
                } else
                {
                    context.getServerConnector().sendEvent(new Event(EventType.VoidMoneyCollection, ""+ MoneyCollectionInitiator.CashInHardware+","+cashHandler.getBox().getDeviceClass()));
                }
                toCollectCoinStep(strategy);
            }
        });
        context.showDialog(dialog);
    }

    private void toCollectCoinQuestion(final int strategy)
    {
        log.info("Задаем вопрос по инкассированию монетоприемника");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Collection.coin.question"), 23, DC.cases(2), UserCase.Ok);
        dialog.addListener(new DialogListener()
        {
            @Override
            public void dialogClosed(UserCase userCase)
            {
                // Same pattern for the coin box: confirming collects it, any other choice reports
                // a void collection with the coin box's device class, and the run then moves to
                // the Z-report step.
                if (userCase == UserCase.Ok)
                {
                    log.info("Пользователь подтвердил проведение инкассации");
                    onMoneyCollection(coinHandler);
                } else
                {
                    context.getServerConnector().sendEvent(new Event(EventType.VoidMoneyCollection, ""+ MoneyCollectionInitiator.CashInHardware+","+coinHandler.getBox().getDeviceClass()));
                }
                toPrintZReportStep(strategy);
            }
        });
        context.showDialog(dialog);
    }

    private void toZrepotMemQuestion(final int strategy)
    {
        log.info("Задаем вопрос по снятию Z-отчета из памяти");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Collection.z-mem.question"), 23, DC.cases(2), UserCase.Ok);
        dialog.addListener(new DialogListener()
        {
            @Override
            public void dialogClosed(UserCase userCase)
            {
                // Confirming queues the memory Z-report, whose listener continues the run.
                // Declining skips printing and goes to the service step.
                if (userCase == UserCase.Ok)
                {
                    log.info("Пользователь подтвердил снятие Z-отчетов из памяти");
                    context.getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZMem, new LocalZReportResultListener(strategy)));
                } else
                {
                    toGoToServiceStep(strategy);
                }
            }
        });
        context.showDialog(dialog);
    }

    private void toServiceMenuQuestion()
    {
        UserAction.getInstance().update();
        log.info("Задаем вопрос на вход в сервисное меню");
        // Every answer ends the run by clearing busy. Ok opens the admin provider and any other
        // choice returns to the main menu.
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Collection.service"), 15, DC.cases(2), UserCase.Cancel);
        dialog.addListener(new DialogListener()
        {
            @Override
            public void dialogClosed(UserCase userCase)
            {
                log.info("Пользователь выбрал " + userCase);
                busy = false;
                if (userCase == UserCase.Ok)
                {
                    AppEnvironment.getInstance().open(ProviderType.AdminProvider);
                } else
                {
                    context.toMainMenu();
                }
            }
        });
        context.showDialog(dialog);
    }

    //---------------------------------------------------------------------------------------------------------------
    private class LocalZReportResultListener implements ReportResultListener
    {
        /**
         * Kept so that every printer outcome can continue the run to the service step with the
         * same mask.
         */
        private int strategy;

        public LocalZReportResultListener(int strategy)
        {
            this.strategy = strategy;
        }

        /**
         * A failed memory report shows its message and result in an error dialog, then goes to the
         * service step. On success, the result is shown as a question: Ok queues the full Z-report
         * handled by LocalZReportResultListener2, and any other choice goes to the service step.
         */
        @Override
        public void onResult(ReportResult result)
        {
            if (result.isError())
            {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("Collection.report.result"), result.getMessage(),
                        result.getResult()), 15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener()
                {
                    @Override
                    public void dialogClosed(UserCase userCase)
                    {
                        toGoToServiceStep(strategy);
                    }
                });
                context.showDialog(dialog);

            } else
            {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, MessageFormat.format(B.get("Collection.z.question"), result.getMessage(),
                        result.getResult()), 23, DC.cases(2), UserCase.Ok);

                dialog.addListener(new DialogListener()
                {
                    @Override
                    public void dialogClosed(UserCase userCase)
                    {
                        if (userCase == UserCase.Ok)
                        {
                            context.getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZ, new LocalZReportResultListener2(strategy)));
                        } else
                        {
                            toGoToServiceStep(strategy);
                        }
                    }
                });
                context.showDialog(dialog);
            }
        }

        /**
         * The exception is formatted into the failure text, and closing the dialog continues to
         * the service step.
         */
        @Override
        public void onFailure(Exception ex)
        {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("Collection.report.failure"), ex), 15, DC.cases(1), UserCase.Ok);
            dialog.addListener(new DialogListener()
            {
                @Override
                public void dialogClosed(UserCase userCase)
                {
                    toGoToServiceStep(strategy);
                }
            });
            context.showDialog(dialog);
        }

        /**
         * The printer cannot perform this operation. After the error dialog closes, the run still
         * proceeds to the service step.
         */
        @Override
        public void onUnsupport()
        {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Collection.report.unsupport"), 15, DC.cases(1), UserCase.Ok);
            dialog.addListener(new DialogListener()
            {
                @Override
                public void dialogClosed(UserCase userCase)
                {
                    toGoToServiceStep(strategy);
                }
            });
            context.showDialog(dialog);
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    private class LocalZReportResultListener2 implements ReportResultListener
    {
        /**
         * Kept so the service step after the full Z-report uses the same mask as the rest of the
         * run.
         */
        private int strategy;

        public LocalZReportResultListener2(int strategy)
        {
            this.strategy = strategy;
        }

        /**
         * Second and last printer stage. An error result is shown before the service step, while a
         * successful full Z-report goes straight to the service step with no further dialog.
         */
        @Override
        public void onResult(ReportResult result)
        {
            if (result.isError())
            {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("Collection.report.result"), result.getMessage(),
                                result.getResult()), 15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener()
                {
                    @Override
                    public void dialogClosed(UserCase userCase)
                    {
                        toGoToServiceStep(strategy);
                    }
                });
                context.showDialog(dialog);
            } else
            {
                toGoToServiceStep(strategy);
            }
        }

        /**
         * Same handling as the first stage: the exception is shown, then the run moves to the
         * service step.
         */
        @Override
        public void onFailure(Exception ex)
        {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("Collection.report.failure"), ex), 15, DC.cases(1), UserCase.Ok);
            dialog.addListener(new DialogListener()
            {
                @Override
                public void dialogClosed(UserCase userCase)
                {
                    toGoToServiceStep(strategy);
                }
            });
            context.showDialog(dialog);
        }

        /**
         * As in the first stage, an unsupported operation is reported, and closing the dialog
         * continues to the service step.
         */
        @Override
        public void onUnsupport()
        {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Collection.report.unsupport"), 15, DC.cases(1), UserCase.Ok);
            dialog.addListener(new DialogListener()
            {
                @Override
                public void dialogClosed(UserCase userCase)
                {
                    toGoToServiceStep(strategy);
                }
            });
            context.showDialog(dialog);
        }
    }
}
