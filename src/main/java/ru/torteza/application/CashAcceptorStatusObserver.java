/*
 * Tracks the cash acceptor's status and a jam warning flag locally, and pushes changes to the
 * server from a polling loop. Validator callbacks for status changes, statistic events and
 * accepted cash update localStatus, localFlags, lastChange and the counters while holding this
 * object's monitor. Meanwhile run() reads the volatile fields every 10 seconds and sends a
 * DeviceStatus when they differ from what the server last got. Each sent state is also stored
 * through ReferenceManager and reloaded by the constructor as the starting local state. As a
 * ManagedCashAcceptor it only counts enable calls; the other control methods do nothing.
 */
package ru.torteza.application;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashObserver;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.statistic.CashAcceptorStatus;

public class CashAcceptorStatusObserver extends ManagedCashAcceptor implements Runnable
{

    /**
     * Milliseconds (3 minutes): a non-Ok status with unchanged flags waits this long after
     * lastChange before it is sent.
     */
    private static final int ERROR_TIMEOUT = 180000;

    /**
     * Both limits must be reached before the jam flag is raised: 10 non-Insert events and 3 enable
     * calls since the counters were last cleared.
     */
    private static final int MAX_ERRORS = 10;

    private static final int MAX_TRIES = 3;
    /**
     * Флаги используемые сервером
     *
     */
    public static final int FLAG_OK = 1;
    public static final int FLAG_POSSIBLE_JAMM = 1;

    private ClientInterface server;

    private Validator validator;

    // текущее состояние валидатора
    private volatile ValidatorStatus localStatus;
    /**
     * Volatile so the polling thread sees writes from the listener callbacks without taking the
     * lock.
     */
    private volatile int localFlags;

    // состояние на сервере
    private ValidatorStatus serverStatus;
    /**
     * serverStatus starts null, so the first loop pass sees a difference and sends once device
     * info is available.
     */
    private int serverFlags;

    // время последнего изменения
    private volatile long lastChange;

    /**
     * Counts non-Insert statistic events, and is cleared by an Init status or by accepted cash.
     */
    private volatile int errCount;
    /**
     * Counts enable calls, and is cleared by accepted cash.
     */
    private volatile int failTries;

    private StatusObserverImpl observer;
    private RejectObserver rejectObserver;

    private Logger log;

    public CashAcceptorStatusObserver( ClientInterface server, Validator validator )
    {
        if ( server == null )
            throw new IllegalArgumentException( "Сервер не может быть пустой" );

        if ( validator == null )
            throw new IllegalArgumentException( "Купюроприемник не может быть пустой" );

        this.server = server;
        this.validator = validator;

        // Ok is kept when nothing is stored, when getByCode does not know the stored code, or when
        // the lookup throws.
        localStatus = ValidatorStatus.Ok;

        try
        {
            CashAcceptorStatus status = ReferenceManager.getInstance().getCashAcceptorStatus();
            if ( status != null )
            {
                localStatus = ValidatorStatus.getByCode( status.getStatus() );
                if ( localStatus == null )
                    localStatus = ValidatorStatus.Ok;

                localFlags = status.getFlags();
            }
        }
        catch ( ReferenceException e )
        {
            // Игнорируем
        }

        // Starts the error timeout at construction, so a reloaded error status with equal flags is
        // held back for ERROR_TIMEOUT.
        lastChange = System.currentTimeMillis();

        observer = new StatusObserverImpl();
        this.validator.addStatusObserver( observer );

        rejectObserver = new RejectObserver();
        this.validator.addCashObserver( rejectObserver );
        // One RejectObserver serves both roles: as a statistic observer it counts events, and as a
        // cash observer it resets the counters.
        this.validator.addStatisticObserver( rejectObserver );

        log = Logger.getLogger( "cashin-observer" );
        log.setAdditivity( false );
    }

    @Override
    public void run()
    {
        log.debug( "Начинаю слежение за статусом " + validator );

        while ( !Thread.currentThread().isInterrupted() )
        {
            long now = System.currentTimeMillis();

            // Copies the volatile fields once, so the comparison, the sent DeviceStatus and the
            // stored server values all come from one snapshot.
            ValidatorStatus ls = localStatus;
            int flags = localFlags;

            // A send needs device info plus one of three conditions: status Ok, changed flags, or
            // ERROR_TIMEOUT elapsed since lastChange. For example, a switch to an error status at
            // t=0 with equal flags is sent on the first pass at or after t=180000 ms, while a
            // return to Ok goes on the next pass.
            if ( ( ls != serverStatus || flags != serverFlags ) )
            {
                // ошибочный статус без смены флагов отправляется только по истечении таймаута
                if ( validator.getInfo() != null
                        && ( ( ls == ValidatorStatus.Ok ) || ( ( flags != serverFlags ) || ( now - lastChange >= ERROR_TIMEOUT ) ) ) )
                {
                    log.debug( "Изменился статус устройства " + validator + " текущий: " + ls + " fl=" + localFlags
                            + " удаленный: " + serverStatus + " fl=" + serverFlags );
                    log.debug( "Отсылаем статус на сервер" );

                    boolean result = false;

                    DeviceStatus ds = new DeviceStatus( Short.valueOf( validator.getInfo().getDeviceClass() ),
                            ls.getCode(), flags );
                    server.sendStatus( ds );

                    // Once sendStatus returns, the server fields take the sent values, so the same
                    // state is not sent twice, and lastChange restarts the timeout.
                    lastChange = now;
                    serverStatus = ls;
                    serverFlags = flags;
                    try
                    {
                        // A failure to store is ignored; the in-memory server fields are already
                        // updated.
                        ReferenceManager.getInstance().setCashAcceptorStatus(
                                new CashAcceptorStatus( serverStatus.getCode(), serverFlags ) );
                    }
                    catch ( ReferenceException e )
                    {
                        // Глушим
                    }
                }
            }

            try
            {
                // Polls every 10 s, so a change is sent within about 10 s once its conditions
                // hold.
                Thread.sleep( 10000 );
            }
            catch ( InterruptedException ex )
            {
                // Restores the interrupt flag so the while condition ends the loop.
                Thread.currentThread().interrupt();
            }
        }

        log.debug( "Останов " + validator );
    }

    /**
     * Synchronized because failTries++ is not atomic; each enable counts as one try toward
     * MAX_TRIES.
     */
    @Override
    public synchronized void enable( Set<CashUnit> cashUnits, Set<CashUnit> coinUnits )
    {
        // Увеличиваем счетчик попыток
        failTries ++;
    }

    @Override
    public void disable()
    {
    }

    @Override
    public void setMaxSum( Sum sum )
    {
    }

    @Override
    public void updateFirmware( File updateFolder, UpdateFirmwareListener listener )
    {
    }

    private class StatusObserverImpl implements ValidatorStatusListener
    {

        @Override
        public void update( ValidatorStatus newStatus )
        {
            synchronized ( CashAcceptorStatusObserver.this )
            {
                if ( localStatus != newStatus )
                {
                    log.debug( "Получен новый статус: " + newStatus );

                    // Init is stored as Ok and clears errCount, so a reinitialised validator
                    // counts events from zero.
                    if ( newStatus == ValidatorStatus.Init )
                    {
                        errCount = 0;
                        localStatus = ValidatorStatus.Ok;
                    }
                    else
                    {
                        localStatus = newStatus;
                    }

                    // Restarts the ERROR_TIMEOUT window for the new status.
                    lastChange = System.currentTimeMillis();
                }
            }
        }
    }

    public class RejectObserver implements StatisticListener, CashObserver
    {
        @Override
        public void notify( Event event )
        {
            synchronized ( CashAcceptorStatusObserver.this )
            {
                // Every event except Insert counts; after 10 such events and 3 enable calls, the
                // check below holds.
                if ( event != Event.Insert )
                    errCount++;

                if ( errCount >= MAX_ERRORS && failTries >= MAX_TRIES )
                {
                    // Only the first crossing sets the flag and touches lastChange; later events
                    // while it is set change nothing.
                    if ( ( localFlags & FLAG_POSSIBLE_JAMM ) == 0 )
                    {
                        log.info( "Слишком много отказов. Устанавливаю статус предупреждения" );
                        // A changed flag is sent by run() without waiting for ERROR_TIMEOUT.
                        localFlags = localFlags | FLAG_POSSIBLE_JAMM;
                        lastChange = System.currentTimeMillis();
                    }
                }
            }
        }

        @Override
        public void notify( CashUnit cu )
        {
            synchronized ( CashAcceptorStatusObserver.this )
            {
                // Accepted cash clears both counters and the jam flag and forces Ok, which run()
                // sends on its next pass.
                errCount = 0;
                failTries = 0;
                localFlags = localFlags & ~FLAG_POSSIBLE_JAMM;

                if ( localStatus != ValidatorStatus.Ok )
                {
                    log.info( "Устанавливаю новый статус: " + ValidatorStatus.Ok );

                    localStatus = ValidatorStatus.Ok;
                    lastChange = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public String toString()
    {
        return "CashAcceptorObserver";
    }
}
