package ru.torteza.app.html;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.model.ReferencesAdapter;
import ru.torteza.app.html.connector.utils.CommissionRender;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;
    private Logger logGui;
    private ClientInterface clientInterface;
    private InterfaceNotifier notifier;
    private Payments payments;//платежи
    private MenuItem menuItem;

    /**
     * Handles requests arriving from the HTML interface and answers each one through the notifier
     * with a result code or an error code.
     */
    private class LocalConnector implements Connector, WebSocketConnectListener {
        //хранение информации о состоянии коннектора

        ConnectorStateController csController;

        @Override
        public void onReferences(int version) {
            log.info("Запрошены справочники");
            FileWriter fw = null;
            try {
                JAXBContext c = JAXBContext.newInstance(ReferencesAdapter.class);
                Marshaller m = c.createMarshaller();
                StringWriter sw = new StringWriter();
                ReferencesAdapter rs = convert(ReferenceManager.getInstance());
                if (rs != null) {
                    m.marshal(rs, sw);
                    // This strips only the exact root tags, leaving the child elements. A root tag
                    // that carries attributes or namespaces would not be matched.
                    String refs = sw.toString().replace("<referencesAdapter>", "").replace("</referencesAdapter>", "");
                    Writer out = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(PathUtils.getAppHome() + "/refs.xml"), "UTF-8"));
                    try {
                        out.write(refs);
                    } catch (Exception e) {
                        notifier.onError(2, "Ошибка отправки справочников" + e.getMessage());
                        log.error("Ошибка отправки справочников", e);
                    } finally {
                        // The stream is closed even when the write fails. A write failure is
                        // reported here and does not stop the version check below, so a second
                        // result may follow.
                        out.close();
                    }
                    long curentversion = ReferenceManager.getInstance().getVersion();
                    log.info("Текущая версия справочников: " + curentversion);
                    // Version 0 means an initial load and always answers 1. Otherwise, a current
                    // version of 0 means no references are available, an equal version answers 0
                    // (up to date), and any other version answers 1.
                    if (version == 0) {
                        log.info("Была запрошена первоначальная загрузка справочников");
                        notifier.onlyResultCode(1, "refs");
                    } else if (curentversion == 0) {
                        log.info("Нет справочников для отправки");
                        notifier.onError(2, "Нет справочников для отправки");
                    } else if (curentversion == version) {
                        log.info("Запрошеная версия справочников актуальна");
                        notifier.onlyResultCode(0, "refs");
                    } else {
                        log.info("Запрошеная версия справочников неактуальна");
                        notifier.onlyResultCode(1, "refs");
                    }
                } else {
                    log.info("Нет справочников для отправки");
                    notifier.onError(2, "Нет справочников для отправки");
                }
            } catch (Throwable ex) {
                log.error("Ошибка отправки справочников", ex);
                notifier.onError(2, "Ошибка отправки справочников: " + ex.getMessage());
            }
        }

        @Override
        public void onDemandRequest(Payments payments) {
            try {
                // A failed state change is reported with code 4369, but the demand below is still
                // sent.
                csController.go2NewState(ConnectorState.demand);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(4369, ex.getMessage());
            }
            try {
                log.info("Send demand request");
                int val = SequenceManager.getValueQuietly("question");
                StringBuilder sb = new StringBuilder();
                // Only the first payment is used. An empty payment list throws here and is
                // answered with code 39321.
                List<InputElement> data = ((PaymentData) payments.getPayments().get(0)).getData();
                // The keys are sorted case-insensitively so the demand string has a fixed order
                // regardless of input order. This sorts the list returned by getData in place.
                Collections.sort(data, new Comparator<InputElement>() {
                    @Override
                    public int compare(InputElement o1, InputElement o2) {
                        return o1.getKey().compareToIgnoreCase(o2.getKey());
                    }
                });

                log.info("Sending data: " + data);
                for (InputElement ie : data) {
                    // Keys "b" and "A" give "A=x;b=y;". Separators inside keys or values are not
                    // escaped.
                    sb.append(ie.getKey()).append("=").append(ie.getValue()).append(";");
                }

                // The service id is cast to short, so ids above 32767 wrap around; for example,
                // 40000 is sent as 40000 - 65536 = -25536.
                clientInterface.putDemand(new Demand(val, (short) (payments.getIdService()), sb.toString()));
                notifier.onlyResultCode(0, "demandrequest");
            } catch (Exception ex) {
                log.error("Error sending demand request", ex);
                notifier.onError(39321, "Error sending demand request");
            }

            // The rollback to load runs whether or not the demand was sent.
            csController.rollback(ConnectorState.load);

        }

        @Override
        public void onTextInfo(String fname) {
            log.info("Запрос textinfo для файла " + fname);
            Writer out = null;
            try {
                File template = new File(PathUtils.getAppHome(), "resources/" + fname);
                if (!isInside(new File(PathUtils.getAppHome(), "resources"), template) || !template.exists()) {
                    throw new Exception("Шаблон с именем " + fname + "не найден");
                }
                // The output file is written relative to the working directory, not the app home,
                // so the "_" name is checked against the working directory's resources folder.
                if (!isInside(new File("resources"), new File("resources/_" + fname))) {
                    throw new Exception("Шаблон с именем " + fname + "не найден");
                }
                String result = new VSTemplateProcessor(PathUtils.getAppHome()).process("resources/" + fname);
                if (result == null) {
                    throw new Exception("Текстовка не вернулась");
                }
                // The output file keeps the template name with a "_" prefix.
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("resources/_" + fname), "UTF-8"));
                out.write(result);
                notifier.onlyResultCode(0, "textinfo");
            } catch (Exception ex) {
                notifier.onError(21845, ex.getMessage());
                log.error(ex);
            } finally {
                IOUtils.closeQuietly(out);
            }
        }

        private boolean isInside(File base, File file) throws IOException {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // A separator is appended to the base so that a sibling such as "resources2" does not
            // count as inside "resources". Canonical paths resolve ".." and symbolic links before
            // the comparison.
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }

        @Override
        public void onCommission(int idService, int simple, List<InputElement> elems) {
            // A simple value of 0 means a simple commission request; any other value means
            // complex.
            log.info("Запрос комиссии для сервиса id= " + idService + " тип= " + (simple == 0 ? "simple" : "complex"));
            //find menu item
            MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
            MenuUtils.processMenu(mv);
            MenuItem item = mv.getMenuItem();
            log.info(">> check item");
            if (item != null) {
                log.info(">> fill data");
                Map<String, Object> data = null;
                if (elems != null) {
                    data = StoreHelper.convertObj(elems);
                } else {
                    // If no elements were passed, the data of the first stored payment is used, or
                    // an empty map when there are none.
                    if (payments != null && !payments.getPayments().isEmpty()) {
                        data = StoreHelper.convertObj(((PaymentData) payments.getPayments().get(0)).getData());
                    } else {
                        data = new HashMap<>();
                    }
                }
                log.info(">> data=" + data);
                log.info(">> item.Service=" + item.getService());
                log.info(">> item.Service.ServiceTypeId=" + (item.getService() != null ? item.getService().getServiceTypeId() : "null2"));
                Commission comm = ProviderHelper.getPersonalCommission(data, item.getService().getId(), item.getService().getServiceTypeId());
                log.info(">> comm=" + comm);
                if (comm == null) {
                    // When there is no personal commission for this data, the menu item's own
                    // commission applies.
                    comm = item.getCommission();//there are no additional persone commission
                }
                try {
                    // A simple commission can be rendered either way: a nonzero flag gives COMMON
                    // and 0 gives SIMPLE. A complex commission renders only as COMMON, and a
                    // simple-type request for it answers error 2.
                    if (comm.isSimple()) {
                        if (simple != 0) {
                            notifier.onCommission(CommissionRender.generate(CommissionRender.COMMON, comm));
                        } else {
                            notifier.onCommission(CommissionRender.generate(CommissionRender.SIMPLE, comm));
                        }
                    } else {
                        if (simple != 0) {
                            notifier.onCommission(CommissionRender.generate(CommissionRender.COMMON, comm));
                        } else {
                            notifier.onError(2, "Некорректный запрос комиссии");
                        }
                    }
                } catch (Exception ex) {
                    notifier.onError(21845, ex.getMessage());
                    log.error(ex);
                }
            } else {
                notifier.onError(1, "Сервис не найден");
            }

        }

        @Override
        public void onCommissionCalc(int idService, int sum, List<InputElement> elems, boolean inverse) {
            log.info("Запрос расчета комиссии для сервиса id= " + idService + ", сумма " + sum);
            //find menu item
            MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
            MenuUtils.processMenu(mv);
            MenuItem item = mv.getMenuItem();
            if (item != null) {
                Map<String, Object> data = null;
                if (elems != null) {
                    data = StoreHelper.convertObj(elems);
                } else {
                    data = new HashMap<>();
                }
                Commission comm = ProviderHelper.getPersonalCommission(data, item.getService().getId(), item.getService().getServiceTypeId());
                if (comm == null) {
                    comm = item.getCommission();//there are no additional persone commission
                }
                SumResult res;
                // In inverse mode, the cash amount "in" is first derived from sum, then the full
                // calculation runs with "in" as the inserted cash and sum as the extra target
                // argument. Otherwise, sum itself is the inserted cash and the target is null.
                if (inverse) {
                    Sum in = CommissionCalculator.calculate(new Sum(sum), comm, item.getService().getMinComm(),
                            item.getService().getCommission(), new Date(), "CASH", item.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
                    Keeper keeper = new Keeper();
                    // A single cash-back card with id 0 holds the whole amount being calculated.
                    keeper.addCashBackCard(new CashBackCard(0, in));
                    res = CommissionCalculator.calculate(in, keeper, comm, item.getService().getMinComm(),
                            item.getService().getCommission(), new Sum(sum),
                            item.getService().getMaxSum(), null, new Date(), "CASH", item.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
                } else {
                    Keeper keeper = new Keeper();
                    keeper.addCashBackCard(new CashBackCard(0, new Sum(sum)));
                    res = CommissionCalculator.calculate(new Sum(sum), keeper, comm, item.getService().getMinComm(),
                            item.getService().getCommission(), null,
                            item.getService().getMaxSum(), null, new Date(), "CASH", item.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
                }
                notifier.onCommissionCalc(res);

            } else {
                notifier.onError(1, "Сервис не найден");
            }
        }

        @Override
        public void onPing() {
            try {
                log.debug("ping");
                csController.go2NewState(ConnectorState.ping);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Ошибка ping", ex);
            }
        }

        @Override
        public void onLog(int level, String message) {
            // Level 0 maps to ERROR and 1 to INFO; every other value is logged as DEBUG.
            Level l = Level.DEBUG;
            if (level == 0) {
                l = Level.ERROR;
            } else if (level == 1) {
                l = Level.INFO;
            }
            logGui.log(l, message);
        }

        public ConnectorState getConnectorState() {
            // This returns the state kept as previous by the controller, not the state just
            // entered.
            return csController.getPrevios();
        }

    }

}
