package ru.torteza.hardware.device.modem;

import java.util.Map;

/**
 * Интерфейс классов реализующих основные функции 
 * по управлению GSM-модемом
 *
 */
public interface ModemApi {
    /**
     * Возвращает производителя модема.
     */
    public String getVendor() throws ModemException;
    
    /**
     * Возвращает модель модема.
     */
    public String getModel() throws ModemException;
    
    
    /**
     *  Версия firmware модуля
     */
    public String getFirmware() throws ModemException;
    
    /**
     * Возвращает IMEI модуля
     */
    public long getImei() throws ModemException;
    
    /**
     * Like getImei, the IMSI is returned as a long; every method here reports failures as
     * ModemException.
     */
    public long getImsi() throws ModemException;

    public void setTextMode() throws ModemException;

    /**
     * Настройки для работы с модулем
     */
    public void configure() throws ModemException;

    /**
     * Сброс модуля.
     */
    public void reset() throws ModemException;

    public boolean isPowerManagement() throws ModemException;

    public boolean rebootGprsModule(String pass) throws ModemException;
    
    /**
     * Директива включающая более понятное сообщение с ошибкой в ответе на команду
     */
    boolean enableErrorDesc(boolean enable) throws ModemException;

    /**
     * Позвонить на заданный номер
     */
    public boolean dial(String number) throws ModemException;

    /**
     * Сбросить текущий вызов или соединение
     */
    public boolean cancel() throws ModemException;

    /**
     * Посылает команду на чтение состояния модема
     * @return значение соответствующее состоянию модема
     */
    public int getActivity() throws ModemException;

    /**
     * Узнать уровень сигнала.
     * @return значение уровня сигнала
     */
    public int getSignalLevel() throws ModemException;

    Registration getRegistration() throws ModemException;

    /**
     * executeUssd and executeAtd each come in two overloads: one takes a mode flag, the other a
     * wait flag and a timeout.
     */
    String executeUssd(String service, boolean rawMode) throws ModemException;

    public String executeAtd(String target, boolean safe) throws ModemException;

    public String executeUssd(String service, boolean wait, int timeout) throws ModemException;

    public String executeAtd(String service, boolean wait, int timeout) throws ModemException;

    public String getOperatorName() throws ModemException;

    public int getOperatorId() throws ModemException;

    
    /**
     * Длительность генерируемых тонов
     */
    public boolean setToneDuration(int ms) throws ModemException;

    /**
     * Передача тонов
     */
    public boolean transmitTones(String tones) throws ModemException;

    /**
     * Информация по хранилищам
     */
    public MemoryStore[] smsStores() throws ModemException;

    /**
     * Количество сообщений по хранилищам
     */
    Map<String, SmsBox> smsCount() throws ModemException;

    /**
     * Установка рабочей области для операций с сообщениями
     */
    boolean smsMem(String name) throws ModemException;

    /**
     * Чистит входящие sms сообщения
     */
    boolean smsClear() throws ModemException;

    /**
     * Режим работы с сообщениями
     */
    boolean smsMode(SmsMode type) throws ModemException;

    /**
     * Отправка смс
     */
    public boolean smsSend(String number, String text) throws MessageFormatException, ModemException;
    
    /**
     * Информация о сим-карте
     */
    String getIccid() throws ModemException;
   
}
