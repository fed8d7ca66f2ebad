/*
 * Entry point of the terminal program. It first sets process-wide JVM security settings and the
 * runtime configuration, then branches on the first argument. shutdown sends the stop command to a
 * running copy through Commander, scan probes serial ports for devices and prints what it finds,
 * and any other argument prints the usage text. With no arguments it prepares the look and feel
 * and skin, creates the TerminalApplication, and registers it with a Commander so it can be
 * stopped later. It then opens the native interface and starts the application, logging any error
 * that escapes to the start logger.
 */
package ru.torteza.app;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import i18n.B;

import java.io.File;
import java.security.Security;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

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
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceUtil;

public class Main {
    public static void main(String[] args) {

        try{
            // Successful host name lookups are cached for 86400 seconds (one day), and failed
            // lookups are not cached at all, so an unreachable host is looked up again on the next
            // attempt.
            java.security.Security.setProperty("networkaddress.cache.ttl" , "86400");
            java.security.Security.setProperty("networkaddress.cache.negative.ttl" , "0");
            // BouncyCastle is added after this provider under its own guard, so a failure there is
            // logged and startup goes on.
            java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());

            try{
                Security.addProvider(new BouncyCastleProvider());
            }catch(Exception ex)
            {
                Logger.getLogger("start").error(ex, ex);
            }


            B.message = new File(PathUtils.getAppHome()+"/resources/i18n/");

            // These settings are made before argument handling, so the shutdown and scan modes see
            // the same configuration as a normal start.
            RuntimeConfiguration.getInstance().setSoftwareType(SoftwareType.Terminal);
            RuntimeConfiguration.getInstance().setHomePath(PathUtils.getAppHome());
            RuntimeConfiguration.getInstance().setDsPath(ru.torteza.module.Paths.getAutoCompletePath());

            if(args.length>0){

                // Only reports whether the command could be sent; it does not wait for the running
                // copy to stop.
                if(args[0].equals("shutdown")) {
                    try {
                        Commander.shutdown();
                        System.out.println("Комманда останова успешно послана");
                    }catch (Exception ex)
                    {
                        System.out.println("Ошибка при посылке комманды останова: "+ ex.getMessage());
                    }
                    return;
                }

                if(args[0].equals("scan")) {

                    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionListener());

                    try{
                        // Binding the command port fails when another copy is running, so a scan
                        // never runs alongside it; with no application attached, a stop command
                        // received during the scan stops nothing.
                        Commander cmd = new Commander(null);
                    }catch (Exception ex)
                    {
                        String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
                        System.out.println(msg);
                        return;
                    }

                    try{
                        Scanner sc = new Scanner(AppDefaults.getInstance());
                        System.out.println("---------------------------------------------------------");
                        System.out.println(new Date() +" Начинаю сканирование устройств");
                        Map<BasePort, DeviceType> devices = sc.scanSerialPorts(null,null, ResourceUtil.getPortsBlacklist(null));
                        System.out.println(new Date() +" Завершил сканирование");
                        System.out.println("---------------------------------------------------------");

                        // An empty map prints a single no-devices message instead of the list.
                        if(devices.size()>0)
                        {
                            for(BasePort conn: devices.keySet() ){
                                DeviceType dt = devices.get(conn);

                                System.out.println("Порт: "+ conn.getName() +", тип: "+ conn.getType());
                                System.out.println("    Класс устройства: "+ dt.getDeviceClass());
                                System.out.println("    Тип устройства  : "+ dt);

                                // Only serial ports carry port parameters, so the cast is guarded
                                // by the port type.
                                if(conn.getType() == PortType.SerialPort)
                                {
                                    System.out.println("    Параметры порта : "+ ((SerialPort)conn).getParams());
                                }

                                System.out.println("");
                            }
                        } else
                        {
                            System.out.println("Устройств не обнаружено");
                        }

                        System.out.println("---------------------------------------------------------");

                    }catch (Exception ex){
                        // Any scan failure prints only this interruption message; the exception
                        // itself is not shown.
                        System.out.println("Сканирование прервано");
                    }
                    return;

                }

                // Reached for any first argument other than shutdown or scan; the text is printed
                // and the program ends without starting anything.
                String message = "Неверный формат запуска приложения                             \n" +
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
                                 "   http://www.vendor.example                                   \n" +
                                 "   http://www.vendor-portal.example                            \n" +
                                 "   info@vendor.example                                         \n";

                System.out.println(message);

                return;
            }

            // The system look and feel is applied only when OsDetector reports 2; if that fails,
            // Swing's default stays in place.
            if(OsDetector.current() == 2)
            {
                try{
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }catch(Throwable ex)
                {

                }
            }


             try{
                 // Loading the class by name runs its static initialisation; a missing class is
                 // ignored and startup continues.
                 Class.forName("ru.torteza.skin.SkinLoader");
             }catch (Exception ex)
             {
             }



            // The application is created before the Commander so the listener can stop it; if the
            // port is taken, the application is dropped without being started.
            TerminalApplication app = new TerminalApplication();

            try{
                Commander cmd = new Commander(app);
            }catch (Exception ex)
            {
                String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
                System.out.println(msg);

                // The dialog is modal, so main returns only after it is closed.
                JOptionPane.showMessageDialog(
                        null,
                        msg,
                        "Ошибка при чтении конфигурации",
                        JOptionPane.ERROR_MESSAGE);

                return;
            }

            Logger log = Logger.getLogger("start");
            log.info("classpath: "+ SystemProp.getJavaClasspath() );

            try {
                // Failures of the native interface are logged, and the application starts without
                // it.
                NativeInterface.open();
                NativeInterface.runEventPump();
            }catch(Throwable ex)
            {
                log.error(ex, ex);
            }

            // Reached only after the Commander holds the port, so a second copy never gets this
            // far.
            app.start();

        } catch(Throwable ex){
            // Any Throwable from setup in any mode ends up here and is only logged.
            Logger.getLogger("start").error(ex, ex);
        }
    }



}
