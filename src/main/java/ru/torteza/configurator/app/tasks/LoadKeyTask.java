/*
 * Reads the key server URL from a properties file under the application home and generates a key
 * pair. The public key is sent with the login and password through a KeyClient tagged with the
 * configuration id. A TerminalKey is then built from the local keys and the server's reply. Any
 * failure is returned as an Exception, not thrown. onResult turns it into an error dialog and
 * reopens the load-key dialog, or passes the TerminalKey to the initializator.
 */
package ru.torteza.configurator.app.tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import ru.torteza.configurator.TerminalKey;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.Task;
import ru.torteza.keyclient.GenerateException;
import ru.torteza.keyclient.KeyClient;
import ru.torteza.keyclient.KeyClientException;
import ru.torteza.keyclient.KeyClientMessageExtractor;
import ru.torteza.keyclient.PointKeyResult;
import ru.torteza.keyclient.X509Generator;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.hwd.SerialExtractorApi;

public class LoadKeyTask extends Task
{
    private String login;
    private String password;
    private LazyInitializator initializator;

    public LoadKeyTask(String login, String password, LazyInitializator initializator)
    {
        this.login = login;
        this.password = password;
        this.initializator = initializator;
    }

    @Override
    public Object execute()
    {
        try
        {
            Properties properties = new Properties();
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(PathUtils.getAppHome() + "/resources/key-server.properties");
                properties.load(fis);
            }
            catch (Exception e)
            {
                // a missing or unreadable config is reported by the url check below
            }
            finally
            {
                try
                {
                    // If the stream could not be opened, fis is still null here, and the exception
                    // from close is swallowed by the empty catch.
                    fis.close();
                }
                catch (Exception e)
                {
                }
            }

            String url = properties.getProperty("url");
            // A missing file leaves the properties empty, so it ends up here as a null url.
            if (url == null || url.isEmpty())
            {
                throw new Exception(B.get("LoadKeyDialog.error.config.url"));
            }

            X509Generator.EncodedKeyPair pair = X509Generator.generatePrivateKey();
            KeyClient client = new KeyClient(url, SerialExtractorApi.getInstance().getConfigurationId());

            PointKeyResult pkr = client.sendPointKey(login, password, pair.getPublicKey());

            // Any non-zero code is turned into a readable message and thrown, so it reaches
            // onResult through the generic branch.
            if (pkr.getError() != 0)
            {
                throw new Exception(KeyClientMessageExtractor.getMessage(pkr.getError()));
            }

            // The login must be numeric, for example "1042" becomes 1042. Otherwise parseInt
            // throws, and the catch below returns that exception.
            return new TerminalKey(pair.getPrivateKey(), pair.getPublicKey(), pkr.getOpenServerKey(), pkr.getServerAddress(),
                    pkr.getHttpPort(), pkr.getHttpsPort(), Integer.parseInt(login));
        }
        catch (Exception e)
        {
            // The exception is returned, not thrown, so onResult can choose the dialog text by its
            // type.
            return e;
        }
    }

    @Override
    public void onResult(Object object)
    {
        if (object instanceof Exception)
        {
            Exception ex = (Exception) object;
            // Types are tested in this order. The url and server-code messages built in execute
            // fall to the last branch and are shown as they are.
            if (object instanceof IOException)
            {
                initializator.getDialog(B.get("LoadKeyDialog.error.config"), true);
            }
            else if (object instanceof GenerateException)
            {
                initializator.getDialog(B.get("LoadKeyDialog.error.generate"), true);
            }
            else if (object instanceof KeyClientException)
            {
                initializator.getDialog(B.get("LoadKeyDialog.error.network") + ": " + ex.getMessage(), true);
            }
            else
            {
                initializator.getDialog(ex.getMessage(), true);
            }

            // The load-key dialog is reopened so the user can enter credentials again.
            initializator.getLoadKeyDialog().setVisible(true);
        }
        else
        {
            initializator.loadTerminalKey((TerminalKey) object);
        }
    }
}
