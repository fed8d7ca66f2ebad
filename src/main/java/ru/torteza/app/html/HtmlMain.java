/*
 * Entry point for the terminal application. It first configures JVM security: DNS cache lifetimes
 * and two security providers. It then points the i18n message directory and the runtime
 * configuration at the application home and dispatches on the first argument: "shutdown" sends a
 * stop command, "scan" probes serial ports and prints the devices found, and any other argument
 * prints usage text. With no arguments it creates the HTML terminal application, registers it with
 * a Commander, opens the native Swing interface and starts the app. Any Throwable escaping setup
 * is logged to the start logger.
 */
package ru.torteza.app.html;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import com.sun.net.ssl.internal.ssl.Provider;

import i18n.B;

import java.io.File;
import java.security.Security;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.torteza.app.Commander;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.application.UncaughtExceptionListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scanner.Scanner;
import ru.torteza.input.model.advanced.configuration.RuntimeConfiguration;
import ru.torteza.input.model.advanced.configuration.SoftwareType;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceUtil;

public class HtmlMain {
    
    public static void main(String[] args) {
        try {
            // Successful DNS lookups are cached for 86400 seconds, one day. Failed lookups are not
            // cached at all, so a name that failed to resolve is looked up again on the next
            // attempt.
            Security.setProperty("networkaddress.cache.ttl", "86400");
            Security.setProperty("networkaddress.cache.negative.ttl", "0");
            Security.addProvider(new Provider());
            // A failure to register BouncyCastle is only logged and startup goes on. Errors
            // elsewhere in main fall through to the outer catch and end the run.
            try {
                Security.addProvider(new BouncyCastleProvider());
            } catch (Exception ex) {
                Logger.getLogger("start").error(ex, ex);
            }
            // Both the message directory and the home path are set before arguments are examined,
            // so the shutdown and scan modes see the same configuration as a normal start.
            B.message = new File(PathUtils.getAppHome() + "/resources/i18n/");
            RuntimeConfiguration.getInstance().setSoftwareType(SoftwareType.Terminal);

            RuntimeConfiguration.getInstance().setHomePath(PathUtils.getAppHome());

            // Only args[0] is examined, and any further arguments are ignored.
            if (args.length > 0) {
                if (args[0].equals("shutdown")) {
                    try {
                        // Success or failure is only printed to the console. main then returns
                        // without starting the application.
                        Commander.shutdown();
                        System.out.println("Команда останова успешно послана");
                    } catch (Exception ex) {
                        System.out.println("Ошибка при посылке команды останова: " + ex.getMessage());
                    }
                    return;


                } else if (args[0].equals("scan")) {
                    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionListener());

                    try {
                        // A Commander with a null application is built before scanning. If
                        // construction throws, the console message suggests a second copy is
                        // running, and scanning does not start.
                        new Commander(null);
                    } catch (Exception ex) {
                        String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
                        System.out.println(msg);
                        return;
                    }

                    try {
                        Scanner sc = new Scanner(AppDefaults.getInstance());
                        System.out.println("---------------------------------------------------------");
                        System.out.println(new Date() + " Начинаю сканирование устройств");
                        // The result maps each port where a device was found to its detected type.
                        // Ports on the blacklist from ResourceUtil are passed to the scanner
                        // alongside two null arguments.
                        Map<BasePort, DeviceType> devices = sc.scanSerialPorts(null, null, ResourceUtil.getPortsBlacklist(null));
                        System.out.println(new Date() + " Завершил сканирование");
                        System.out.println("---------------------------------------------------------");
                        if (devices.size() > 0) {
                            for (BasePort conn : devices.keySet()) {
                                DeviceType dt = devices.get(conn);
                                System.out.println("Порт: " + conn.getName() + ", тип: " + conn.getType());
                                System.out.println("    Класс устройства: " + dt.getDeviceClass());
                                System.out.println("    Тип устройства  : " + dt);
                                // Only serial ports get their parameters printed. The port type
                                // check guards the cast to SerialPort.
                                if (conn.getType() == PortType.SerialPort) {
                                    System.out.println("    Параметры порта : " + ((SerialPort) conn).getParams());
                                }
                                System.out.println("");
                            }
                        } else {
                            System.out.println("Устройств не обнаружено");
                        }
                        System.out.println("---------------------------------------------------------");
                    } catch (Exception ex) {
                        // Any exception during scanning prints this short notice. The exception
                        // itself and its stack trace are not shown.
                        System.out.println("Сканирование прервано");
                    }
                    return;
                } else {
                    String message =
                            "Неверный формат запуска приложения                             \n" +
                            "Для запуска основного приложения наберите                      \n" +
                            "   java -jar TerminalDaemon.jar                                \n" +
                            "Для корректной остановки приложения                            \n" +
                            "   java -jar TerminalDaemon.jar shutdown                       \n" +
                            "Для запуска утилиты конфигурирования                           \n" +
                            "   java -jar TerminalDaemon.jar configure                      \n" +
                            "Для сканирования устройств с консоли                           \n" +
                            "   java -jar TerminalDaemon.jar scan                           \n" +
                            "-----------------------------------------------                \n" +
                            "Разработано компанией Example Vendor:                          \n" +
                            "   http://www.vendor-one.example                               \n" +
                            "   http://www.vendor-two.example                               \n" +
                            "   info@vendor-one.example                                     \n";
                    System.out.println(message);
                    return;
                }
            }
            
            // The application object exists before the Commander is built. If the Commander fails,
            // the app is never started, and a Swing error dialog repeats the console message.
            HtmlTerminalApplication app = new HtmlTerminalApplication();
            try {
                new Commander(app);

            } catch (Exception ex) {
                String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
                System.out.println(msg);
                JOptionPane.showMessageDialog(null, msg, "Ошибка при чтении конфигурации", JOptionPane.ERROR_MESSAGE);
                return;
            }
            Logger log = Logger.getLogger("start");
            log.info("classpath: " + SystemProp.getJavaClasspath());
            try {
                // Failures of the native interface are logged, and the application still
                // starts.
                NativeInterface.open();
                NativeInterface.runEventPump();
            } catch (Throwable e) {
                // Catching Throwable here also covers native-library errors, which an Exception
                // handler would miss.
                log.error(e, e);
            }
            app.start();
        }
        catch (Throwable ex) {
            // Catches Throwable, so errors during startup are written to the start logger. main
            // then simply returns.
            Logger.getLogger("start").error(ex, ex);
        }
    }
}
