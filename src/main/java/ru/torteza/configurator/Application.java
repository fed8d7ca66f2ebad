/*
 * Starts the configurator under the Swing Application Framework. main constructs a Commander and
 * launches this class. The framework then calls startup, which installs a global
 * uncaught-exception handler, turns on look-and-feel window decorations and applies a Substance
 * skin named in an optional properties file. It then gives OsApi a process executor and shows
 * ApplicationView. If main catches an exception, it enlarges the UI fonts and reports the failure
 * on the console and in an error dialog.
 */
package ru.torteza.configurator;

import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.jdesktop.application.SingleFrameApplication;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;

import ru.torteza.app.Commander;
import ru.torteza.application.UncaughtExceptionListener;
import ru.torteza.configurator.resources.B;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;
import ru.torteza.system.util.os.OsApi;

public class Application extends SingleFrameApplication {

    @Override
    protected void startup() {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionListener());        
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true); 
        UIManager.put("ScrollBar.width", 50);
        Properties prop = new Properties();
        InputStreamReader r = null;
        try {
            // Reads <app home>/trademark/info.properties as UTF-8; a missing or unreadable file is
            // ignored and prop stays empty.
            r = new InputStreamReader(new FileInputStream(PathUtils.getAppHome() + File.separator + "trademark" + File.separator + "info.properties"), "utf-8");            
            prop.load(r);
        } catch (Throwable th) {}
        finally {
            // Any throwable raised while closing is swallowed, so startup goes on.
            try { r.close(); } catch (Throwable th) {}
        }        
        // Without a skin key, for example when the file was not read, the Mariner skin class name
        // is used; a skin that fails to load is ignored.
        String pr = prop.getProperty("skin", "org.pushingpixels.substance.api.skin.MarinerSkin");
        try {
            SubstanceLookAndFeel.setSkin(pr);
        } catch (Throwable th) {}
        OsApi.getInstance().setExecutor(new ProcessExecutor());
        UIManager.put("ScrollBar.width", 50);
        show(new ApplicationView(this));
    }

    @Override
    protected void configureWindow(Window root) {
    }

    public static Application getApplication() {
        return Application.getInstance(Application.class);
    }

    public static void main(String[] args) {
        try {
            new Commander(null);
            launch(Application.class, args);
        } catch (Exception ex) {
            // Every look-and-feel key containing .font is set to 23-point Tahoma before the dialog
            // below is shown.
            Font font = new Font("Tahoma", Font.PLAIN, 23);
            UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
            for (Object key : uiDefaults.keySet()) {
                if (key instanceof String) {
                    String str_key = (String) key;
                    if (str_key.indexOf(".font") != -1) {
                        UIManager.put(str_key, font);
                    }
                }
            }
            System.out.println(B.get("main.start.err"));
            JOptionPane.showMessageDialog(null, B.get("main.start.err"), B.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
