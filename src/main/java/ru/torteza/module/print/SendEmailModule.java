/*
 * Lets the customer receive a receipt by email instead of on paper. isNeedSendCheckToEmail decides
 * whether to offer this from the service's dialog setting, the SMS flag, the paper requirement and
 * the printer status. openEmailInputScreen stores the environment, context, device type and
 * operation on the shared singleton and shows the email input screen. Its listener calls sendCheck
 * on the next action. sendCheck renders the receipt to an HTML file, attaches it to a JavaMail
 * message and tries to send it several times, logging every failure instead of reporting it.
 */
package ru.torteza.module.print;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.adv.AdvExtractor;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.op.OperationRender;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.template.UtilityHelper;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.email.Auth;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

/**
 * Holds the state for one pending email at a time; each openEmailInputScreen call overwrites it.
 */
public class SendEmailModule {

    private ApplicationContext context;
    private Environment environment;
    private DeviceType deviceType;
    private Operation operation;
    private Logger log = Logger.getLogger("print");
    private static SendEmailModule instance;

    /**
     * Creates the single instance lazily; synchronized so concurrent first calls share one object.
     */
    public static synchronized SendEmailModule getInstance() {
        if (instance == null) {
            instance = new SendEmailModule();
        }
        return instance;
    }
    private EmailInputScreenListener listener;

    /**
     * Returns true when the service has no dialog setting or its setting is true. When the setting
     * is false, it returns true only if paper is required (1) and the printer reports an error or
     * paper end. Once a setting exists, an SMS-flagged operation always gives false.
     * printOperation must be non-null when a setting exists, and lastStatus must be non-null when
     * paper is required.
     */
    public static boolean isNeedSendCheckToEmail(Operation printOperation, Service srv, PrinterStatus lastStatus) {
        if (srv.getPrintCheckDialog() == null) {
            return true;
        } else {
            if ((printOperation.getFlags() & Operation.SEND_SMS_CHECK) <= 0) {
                if (!srv.getPrintCheckDialog() && srv.getPaperRequire().shortValue() == 1
                        && (lastStatus.isError() || lastStatus.isPaperEnd())) {
                    return true;
                } else if (srv.getPrintCheckDialog()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Показываем экран ввода email для отправки сервисного чека
     *
     * @param c_environment
     * @param c_context
     * @param c_deviceType
     * @param c_operation
     */
    public void openEmailInputScreen(Environment c_environment, ApplicationContext c_context,
            DeviceType c_deviceType, Operation c_operation) {
        try {
            // Written through getInstance(), so sendCheck on the singleton later sees this
            // operation, device type and environment.
            getInstance().environment = c_environment;
            getInstance().context = c_context;
            getInstance().deviceType = c_deviceType;
            getInstance().operation = c_operation;
            // Получаем сценарий ввода адреса эл. почты
            UtilityHelper utilityHelper = new UtilityHelper("templates/email");
            Scenario scenario = utilityHelper.getScenario(c_environment.getLocale());
            // Начальный экран ввода адреса эл. почты
            AdvancedScreenDescription advancedDescription = scenario.getScreenById("begin");
            ScreenDescription screenDescription = advancedDescription.getDescription();
            // Добавляем настройки кнопок
            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            for (Action action : advancedDescription.getActionMap().getActions()) {
                buttons.put(action.getType(), new ButtonInit(action.getTitle()));
            }
            screenDescription.setButtons(buttons);
            // Устанавливаем обработчик экрана
            ComplexScreenListener listener = new EmailInputScreenListener(context);
            listener.setEnvironment(c_environment);
            // Создаем экран и передаем его как экран приложения
            CommonScreen commonScreen = CommonScreenStore.getScreen(screenDescription.getType());
            // Any failure here, including this one, ends in the catch below, which only logs the
            // message, so no screen is shown and the caller is not told.
            if (commonScreen == null) {
                throw new InitException("Can't get screen type: " + screenDescription.getType());
            }
            commonScreen.setListener(listener);
            commonScreen.init(
                    ScreenHelper.processBack(screenDescription, true, false),
                    InitModuleHelper.buildScreenInit(c_environment, null));
            context.showScreen(new ContentScreenAdapterKbr(commonScreen));
        } catch (Exception ex) {
            Logger.getLogger("print").error(ex.getMessage());
        }
    }

    /**
     * Получение настроек почты
     *
     * @param auth
     * @return настройки почтового сервера
     * @throws Exception
     */
    private Properties getMailProperties(Auth auth) throws Exception {

        // Non-blank email settings on Auth are parsed as properties text; otherwise
        // resources/mail-server.properties under the application home is read.
        Properties props = new Properties();
        FileInputStream fis = null;
        try {

            if (auth != null && auth.getEmailSettings() != null && !auth.getEmailSettings().trim().isEmpty()) {
                props.load(new StringReader(auth.getEmailSettings()));
            } else {
                fis = new FileInputStream(PathUtils.getAppHome() + "/resources/mail-server.properties");
                props.load(fis);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            // Any exception from closing, including when no file was opened, is swallowed.
            try {
                fis.close();
            } catch (Exception ee) {
            }
        }

        return props;
    }

    /**
     * Gives JavaMail the user name and password from the Auth reference when the server asks for
     * authentication.
     */
    private class MailAuthenticator extends Authenticator {

        private Auth auth;

        public MailAuthenticator(Auth auth) {
            this.auth = auth;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(auth.getUser(), auth.getPassword());
        }
    }

    private void sendCheck(String email) {
        // Stay null if the reference lookup fails; the failure is only logged and sending
        // continues.
        Auth auth = null;
        Point point = null;

        try {
            auth = ReferenceManager.getInstance().getAuth();
            point = ReferenceManager.getInstance().getPoint();
        } catch (ReferenceException ex) {
            log.error("Ошибка получения параметров авторизации почты", ex);
        }

        // Генерируем текст чека
        RenderData data = new RenderData();

        CheckAdv adv = AdvExtractor.extractCheckAdv(operation.getService().getId());
        if (operation.getService() != null) {
            data.setAdvertisement(adv == null ? null : adv.getContent());
        }

        data.setRenderName(operation.getService().getCheckRender());

        // The render is chosen by device type, render name and the operation's locale.
        OperationRender render = RenderFactory.createOperationRender(deviceType, data != null ? data.getRenderName() : null, operation.getLocale());

        log.info("Пробую рендерить чек");
        String[] res = render.process(operation, data);

        // A null or empty render result ends the method without writing a file or sending
        // anything.
        if (res == null || (res != null && res.length == 0)) {
            log.info("Архив пустой. Отправлять нечего");
            return;
        }

        // Сохраняем чек во временный html-файл
        PrintWriter pw = null;

        // Only the first rendered string is saved, overwriting templates/check.html on each call;
        // that same file is then attached.
        File htmlFile = new File(PathUtils.getAppHome() + File.separator + "templates" + File.separator + "check.html");

        try {
            pw = new PrintWriter(htmlFile);
            pw.write(res[0]);
        } catch (FileNotFoundException ex) {
            log.error("initHTMLComponents.ex = " + ex.getMessage());
            log.error("initHTMLComponents.ex = " + Arrays.toString(ex.getStackTrace()));
            return;
        } finally {
            try {
                pw.close();
            } catch (Exception ex) {
                log.error("pw.close.ex = " + ex.getMessage());
                log.error("pw.close.ex = " + Arrays.toString(ex.getStackTrace()));
            }
        }

        // Size is logged in whole kilobytes, so a file under 1024 bytes shows 0.
        log.info("Файл для загрузки: " + htmlFile + ", размер=" + (htmlFile.length() / 1024) + " Kb");

        log.info("Пробую отправить");
        MessagingException last = null;

        try {

            Properties props = getMailProperties(auth);
            // A new session is created for each send, so current properties and credentials apply.
            Session session = Session.getInstance(props, new MailAuthenticator(auth));

            MimeMessage message = new MimeMessage(session);
            // The sender is mail.from from the properties, falling back to the Auth user name.
            String mailFrom = props.getProperty("mail.from");
            message.setFrom(new InternetAddress(mailFrom != null ? mailFrom : auth.getUser()));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(email.trim()));
            message.setSubject("Чек платежа", "utf-8");

            Multipart multipart = new MimeMultipart();
            BodyPart messageBodyPart = new MimeBodyPart();
            DataSource source = new FileDataSource(htmlFile);
            messageBodyPart.setDataHandler(new DataHandler(source));
            // The attachment name includes the point id, for example check_5.html for point 5.
            messageBodyPart.setFileName("check_" + point.getId() + ".html");
            multipart.addBodyPart(messageBodyPart);

            message.setContent(multipart);

            // Up to 5 attempts. After each failure, including the fifth, the thread sleeps 20
            // seconds, so a total failure blocks the caller for about 100 seconds before the final
            // exception is logged.
            for (int i = 0; i < 5; i++) {
                log.info("Попытка отсылки почты № " + i);
                try {
                    Transport.send(message);
                    log.info("Успешно отправлено");
                    break;
                } catch (MessagingException ex) {
                    last = ex;
                    log.error("Неудачная попытка отсылки", ex);

                    ThreadUtil.sleep(20000L);

                    if (i == 4) {
                        throw new Exception("Не удалось отправить почту");
                    }
                }
            }

        } catch (Exception ex) {
            // All send errors end here and are only logged; the user is not informed.
            log.error("Ошибка при отправке логов", ex);
        }
    }

    /**
     * Reacts only to the next action: it reads the email field from the screen data and sends the
     * receipt on the calling thread. Other actions and cancelListener are ignored.
     */
    private class EmailInputScreenListener extends ComplexScreenListener {

        public EmailInputScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                String email = (String) data.get("email");
                sendCheck(email);
            }
        }
    }
}
