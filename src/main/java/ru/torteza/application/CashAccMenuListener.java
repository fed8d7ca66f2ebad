/*
 * Guards a menu selection by checking the terminal's warning mask against the selected service's
 * payment schema flags before the selection goes on to a wrapped MenuListener. When a problem bit
 * is set, a warning or error dialog is built. On the warning dialogs, Ok forwards the same item
 * and properties to the wrapped listener, and any other answer returns to the main menu. When no
 * check applies, the selection is forwarded at once through toNextListener, which reads the item
 * stored in the fields at the start of onUserAction. Every other MenuListener callback passes
 * straight through to the wrapped listener.
 */
package ru.torteza.application;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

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

public class CashAccMenuListener implements MenuListener
{

    private Logger log;

    private ApplicationContext context;

    private MenuListener listener;

    /**
     * Both collaborators are required: a null for either throws IllegalArgumentException before
     * any field is set, so later calls use them without null checks.
     */
    public CashAccMenuListener( ApplicationContext context, MenuListener listener )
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
     * Ignores the locale; nothing in this listener keeps locale state.
     */
    public void init( Locale locale )
    {
    }

    /**
     * Saved here so toNextListener can forward the selection. A second selection overwrites
     * these values.
     */
    private MenuItem mi;

    private Map<String, Object> initData;

    @Override
    public void onUserAction( final MenuItem menuItem, final Map<String, Object> appProperties )
    {
        // Stored before any check so that toNextListener, called in the final branch, forwards
        // this very selection.
        this.mi = menuItem;
        this.initData = appProperties;

        log.info( "----------------------------------------------------------" );
        log.info( "Select service: " + menuItem.getService() );

        // One snapshot of the terminal state is read here, and every mask test below uses it.
        final TerminalState terminalStatus = StateFacade.getState();

        log.info( "Terminal state: " + terminalStatus );

        // Payment schema flags are a bit set: value 1 sets isCash, 2 sets isCbc and 4 sets isCard.
        // For example, flags 5 give isCash and isCard true and isCbc false.
        boolean isCash = ( (menuItem.getService().getPaymentSchemaFlags() & 1) > 0 );
        boolean isCbc = ( (menuItem.getService().getPaymentSchemaFlags() & 2) > 0 );
        boolean isCard = ( (menuItem.getService().getPaymentSchemaFlags() & 4) > 0 );
        // Bit value 32 of the warning mask only matters when the service has isCash or isCbc set,
        // as tested in the second branch.
        boolean cashinError = ( terminalStatus.getWarningMask() & 32 ) > 0;

        // Bit value 2 is tested first and prompts regardless of the service's payment flags, so
        // mask 34 (32+2) takes this branch rather than the cashinError one.
        if ( ( terminalStatus.getWarningMask() & 2 ) > 0 )
        {
            log.info( "Невозможно принять купюры. Задаю вопрос пользователю" );

            // The dialog is built and shown later on the AWT event thread, so onUserAction returns
            // before the user answers.
            EventQueue.invokeLater( new Runnable() {

                @Override
                public void run()
                {
                    // The service name is formatted into the localized text, and 10 is passed in
                    // the position where CashDispMenuListener passes its configured timeout.
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Warning, MessageFormat.format(
                                    B.get( "Dialog.payment.cashacc.warning" ), menuItem.getService().getName() ),
                            10, DC.cases( 2 ), UserCase.Ok );
                    dialog.addListener( new DialogListener() {

                        @Override
                        public void dialogClosed( UserCase userCase )
                        {
                            // Ok forwards the captured parameters rather than the mi field, so a
                            // newer selection cannot change what this dialog continues with; any
                            // other case returns to the main menu.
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
        else if ( cashinError && ( isCash || isCbc ) )
        {
            // With isCard set the user is offered to continue; without it the selection is refused
            // outright.
            if ( isCard )
            {
                log.info( "Невозможно принять купюры, но настроен карточный модуль. Задаю вопрос пользователю" );

                EventQueue.invokeLater( new Runnable() {

                    @Override
                    public void run()
                    {
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Warning, MessageFormat.format(
                                        B.get( "Dialog.payment.cashacc.warning.card" ),
                                        menuItem.getService().getName() ),
                                10, DC.cases( 2 ), UserCase.Ok );
                        dialog.addListener( new DialogListener() {

                            @Override
                            public void dialogClosed( UserCase userCase )
                            {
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
                // The Error dialog has no continue path: whatever case closes it, the listener
                // returns to the main menu.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog( DialogType.Error,
                        B.get( "Dialog.payment.cashacc.error" ), 10, DC
                                .cases( 8 ), UserCase.Ok );
                dialog.addListener( new DialogListener() {

                    @Override
                    public void dialogClosed( UserCase userCase )
                    {
                        context.toMainMenu();
                    }
                } );

                context.showDialog( dialog );
            }
        }
        else
        {
            // No check applies, for example mask 32 with a card-only service (flags 4), so the
            // selection passes through unchanged.
            toNextListener();
        }
    }

    /**
     * Package-private; forwards whatever mi and initData currently hold, so it must run after
     * onUserAction has stored them.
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
