/*
 * Checks the terminal warning mask before a menu selection goes on to a wrapped MenuListener. When
 * bit value 8 is set, a warning dialog naming the service is shown on the AWT event thread, with a
 * timeout read from application defaults. Ok forwards the selection, and any other answer returns
 * to the main menu. Otherwise the selection is forwarded at once through toNextListener, and every
 * other callback passes straight through.
 */
package ru.torteza.application;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;

public class CashDispMenuListener implements MenuListener
{

    /**
     * Key looked up in AppDefaults for the warning dialog timeout; the call below falls back to
     * 30.
     */
    private static final String WARNING_TIMEOUT_KEY = "cashdisp.warning.timeout";

    private Logger log;

    private ApplicationContext context;

    private MenuListener listener;

    /**
     * Both collaborators are required, and a null for either throws before any field is set.
     */
    public CashDispMenuListener( ApplicationContext context, MenuListener listener )
    {
        if ( context == null )
            throw new IllegalArgumentException( "Нуждаюсь в context" );

        if ( listener == null )
            throw new IllegalArgumentException( "Нуждаюсь в listener" );

        this.context = context;
        this.listener = listener;

        this.log = Logger.getLogger( "pay" );
    }

    /**
     * Ignores the locale; nothing here keeps locale state.
     */
    public void init( Locale locale )
    {
    }

    /**
     * Saved so toNextListener can forward the selection. A newer selection
     * overwrites them.
     */
    private MenuItem mi;

    private Map<String, Object> initData;

    @Override
    public void onUserAction( final MenuItem menuItem, final Map<String, Object> appProperties )
    {
        // Stored before the check so toNextListener forwards this selection.
        this.mi = menuItem;
        this.initData = appProperties;

        log.debug( "----------------------------------------------------------" );
        log.debug( "Select service: " + menuItem.getService() );

        TerminalState terminalStatus = StateFacade.getState();

        log.debug( "Terminal state: " + terminalStatus );

        // Only bit value 8 of the warning mask matters here: mask 40 (32+8) prompts, while mask 32
        // passes straight on.
        if ( ( terminalStatus.getWarningMask() & 8 ) > 0 )
        {
            log.info( "Невозможно выдать сдачу ничными. Задаю вопрос пользователю" );

            // Deferred to the AWT event thread, so onUserAction returns before the user answers.
            EventQueue.invokeLater( new Runnable() {

                @Override
                public void run()
                {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Warning, MessageFormat.format(
                                    B.get( "Dialog.payment.cashdisp.warning" ), menuItem.getService().getName() ),
                            AppDefaults.getInstance().getIntegerValue( CashDispMenuListener.WARNING_TIMEOUT_KEY, 30 ),
                            DC.cases( 2 ), UserCase.Ok );
                    dialog.addListener( new DialogListener() {

                        @Override
                        public void dialogClosed( UserCase userCase )
                        {
                            // Ok forwards the captured parameters rather than the fields, so a
                            // newer selection cannot change what continues.
                            if ( userCase == UserCase.Ok )
                            {
                                listener.onUserAction( menuItem, appProperties );
                            }
                            else
                            {
                                context.toMainMenu();
                            }
                        }
                    } );

                    context.showDialog( dialog );
                }
            } );
        }
        else
        {
            toNextListener();
        }
    }

    /**
     * Package-private; forwards the stored mi and initData, so it must follow onUserAction.
     */
    void toNextListener()
    {
        listener.onUserAction( mi, initData );
    }

    @Override
    public void onLangSelection( String lang )
    {
        listener.onLangSelection( lang );
    }

    @Override
    public void onRedirect( int serviceId )
    {
        listener.onRedirect( serviceId );
    }

    @Override
    public void onProvider( ProviderType type )
    {
        listener.onProvider( type );
    }

    @Override
    public void onUserAction( String action )
    {
        listener.onUserAction( action );
    }
}
