/*
 * Reports the validator's device information to the server when a status update arrives and that
 * information differs from what was last sent. The status argument itself is not used: each update
 * reads validator.getInfo() and compares it with the DeviceInfo kept in a field. As a result,
 * reinitialising the same acceptor sends nothing.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.srv.connector.ClientInterface;

public class CashAcceptorIdentificationListener implements ValidatorStatusListener
{

    private ClientInterface clientInterface;

    private DeviceInfo deviceInfo;

    private Validator validator;

    private Logger log;

    public CashAcceptorIdentificationListener( ClientInterface clientInterface, Validator validator )
    {
        if ( clientInterface == null )
        {
            throw new IllegalArgumentException( "Нуждаюсь в ClientInterface" );
        }

        if ( validator == null )
        {
            throw new IllegalArgumentException( "Нуждаюсь в Validator" );
        }

        this.clientInterface = clientInterface;
        this.validator = validator;

        log = Logger.getLogger( "app" );
        // Additivity off keeps these records out of parent loggers' appenders.
        log.setAdditivity( false );
    }

    @Override
    public void update( ValidatorStatus status )
    {
        DeviceInfo newInfo = validator.getInfo();

        log.info( "Обрабатываю инициализацию валидатора, новая информация: " + newInfo );

        // A null info is skipped and leaves the stored value unchanged.
        if ( newInfo != null )
        {
            // deviceInfo is null until the first send, so with an equals that follows its contract
            // the first non-null info is always sent.
            if ( !newInfo.equals( deviceInfo ) )
            {
                log.info( "Отправляю ее на сервер" );
                // Stored before sending, so the same info is not sent again on the next update.
                deviceInfo = newInfo;

                clientInterface.send( deviceInfo );
            }
            else
            {
                log.info( "Произошла инициализация ранее установленного купюроприемника. Не отправляю на сервер" );
            }
        }
    }

}
