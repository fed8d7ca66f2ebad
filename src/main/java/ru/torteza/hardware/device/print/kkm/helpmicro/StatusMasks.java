package ru.torteza.hardware.device.print.kkm.helpmicro;

/**
 * Each mask is a single bit of the printer status word, so flags combine with | and are tested
 * with &. getStatus tests only PST_PAPER_END and PST_PAPER_NEAR by mask. Any status value from
 * PST_TICKET_OUT upward, whichever of those bits is set, counts as an error there.
 */
public class StatusMasks {
    public static final int PST_PAPER_END =         0x00000001;/*Бумага закончилась*/
    public static final int PST_PAPER_NEAR =        0x00000002;/*Близится окончание бумаги*/
    public static final int PST_TICKET_OUT =        0x00000004;/*Билет изъят пользователем после отрезки*/
    public static final int PST_PAPER_VIRT =        0x00000008;/*Бумажная дорожка поднята*/
    public static final int PST_COVER_OPEN =        0x00000010;/*Открыта крышка принтера*/
    public static final int PST_SPOOLING =          0x00000020;/*Задание в очереди на печать*/
    public static final int PST_MOTOR_ON =          0x00000040;/*Мотор печатающей головки включен*/
    public static final int PST_LF_PRESS =          0x00000080;/*Нажата кнопка Line Feed*/
    public static final int PST_FF_PRESS =          0x00000100;/*Нажата кнопка Form Feed*/
    public static final int PST_HEAD_TEMP =         0x00000200;/*Достигнута максимальная температура нагрева головки*/
    public static final int PST_COM_ERROR =         0x00000400;/*Произошла ошибка при приеме / передаче данных*/
    public static final int PST_POWER_ERR =         0x00000800;/*Пропало питание*/
    public static final int PST_ACK_ERROR =         0x00001000;/*Ошибка передачи данных*/
    public static final int PST_PAPER_JAM =         0x00002000;/*Протянута застрявшая бумага*/
    public static final int PST_CUTTER_ERR =        0x00004000;/*Нож вернулся в исходное положение*/
    public static final int PST_RAM_ERROR =         0x00008000;/*Произошла ошибка в списке известных принтеру кодов*/
    public static final int PST_EEPROM_ERR =        0x00010000;/*Произошла ошибка памяти при записи/чтении EEPROM*/
    public static final int PST_FLASH_ERR =         0x00020000;/*Произошла ошибка при записи/стирании FLASH*/
}
