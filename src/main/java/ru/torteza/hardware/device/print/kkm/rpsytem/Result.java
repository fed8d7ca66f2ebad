package ru.torteza.hardware.device.print.kkm.rpsytem;

/** Структура-обертка, позволяющая возвращать данные */
public class Result<T> {

    /**
     * Result codes are hex values and have gaps, for example 0x13 is not named; isOk is true only
     * for OK.
     */
    public static final int OK = 0; //Успешное выполнение команды
    // Результат выполнения команды. Код ошибки
    public static final int FN_UNKNOWN_COMMAND = 0x01; // Неизвестная команда, неверный формат посылки или неизвестные параметры
    public static final int FN_WRONG_STATE = 0x02; // Неверное состояние ФН
    public static final int FN_ERROR = 0x03; //  	Фатальная ошибка фискального накопителя
    public static final int FN_CS_ERROR = 0x04; //	Ошибка КС
    public static final int FN_LIFETIME_END = 0x05; //	Закончен срок эксплуатации ФН
    public static final int FN_BUFFER_END = 0x06; //	Архив ФН переполнен.
    public static final int FN_WRONG_DATETIME = 0x07; //	Неверные дата или время
    public static final int FN_NO_DATA = 0x08; //	Нет данных
    public static final int FN_WRONG_PARAMETRES = 0x09; //	Неверные входные параметры функции.
    public static final int FN_TLV_DATA_TOO_LONG = 0x10; //	Данные в TLV структуре превышают формат или размер поля.
    public static final int FN_NO_TRANSPORT_CONNECTION = 0x11; //	Отсутствует транспортное соединение.
    public static final int FN_CS_LIFETIME_END = 0x12; //	Исчерпан ресурс КС.
    public static final int FN_MEMORY_END = 0x14; //	Исчерпан ресурс хранения.
    public static final int FN_TRANSMIT_TIME_END = 0x15; //	Исчерпан ресурс Ожидания передачи сообщения
    public static final int FN_SESSION_TOO_OLD = 0x16; //	Продолжительность смены более 24 часов.
    public static final int FN_WRONG_OPERATION_TIMEOUT = 0x17; //	Неверная разница во времени между двумя операциями.
    public static final int FN_WRONG_OFD_MESSAGE = 0x20; //	Сообщение от ОФД не может быть принято.

    public static final int REREGISTRATION_NO_NEED = 0x28; //Перерегистрация не требуется
    public static final int INN_OR_RRN_CHANGED = 0x29; //	Изменились ИНН и/или регистрационный номер

    public static final int WRONG_PARAMETRES = 0x33; //Неверные параметры команды
    public static final int NO_DATA = 0x34; //Нет запрошенных данных
    public static final int COMMAND_NOT_SUPPORTED = 0x37; //Команда не поддерживается в данной реализации ФР

    public static final int DEVICE_INTERNAL_ERROR = 0x39; //Ошибка в ПО ФР

    public static final int SESSION_OPENED = 0x3C; //Cмена уже открыта
    public static final int SESSION_CLOSED = 0x3D; //Cмена закрыта

    public static final int CHECK_OPENED = 0x4A; //Чек уже открыт

    /**
     * Shares the value 0x50 with EXEC_PREV_CMD, so the two cannot be told apart by value;
     * Connection.sendCommand treats 0x50 as a busy device, waits and repeats.
     */
    public static final int WAIT_CONTINUE_PRINT = 0x50; //Ожидается команда продолжения печати
    public static final int BUFFER_IS_FULL=0x4b;//Буфер заполнен
    public static final int EXEC_PREV_CMD = 0x50; //Выполняется предыдущая команда, подождите


    private int error;
    private T data;

    /**
     * data stays null with this constructor.
     */
    public Result(int error) {
        this.error = error;
    }

    public Result(int error, T data) {
        this.error = error;
        this.data = data;
    }

    public boolean isOk() {
        return error == OK;
    }

    public int getError() {
        return error;
    }

    /**
     * May return null when the object was built without data.
     */
    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{" +
                "error=" + error +
                ", data=" + data +
                '}';
    }
}
