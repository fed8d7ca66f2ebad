package ru.torteza.hardware.device.print.posprinter.api;

import java.io.IOException;

import ru.torteza.hardware.device.print.image.PrnImage;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;

/**
 * Интерфейс для работы с принтером. Этот интерфейс не является универсальным
 * API для всех устройств сразу.
 */
public interface PrinterApi {

    /**
     * Values for the sizeFlags argument of printImage. The image must first be sent with loadImage
     * and is then addressed by name.
     */
    public static final int IMAGE_SIZE_NORMAL = 0;
    /**
     * Passed to printImage as is. BasePrinterApi ignores sizeFlags entirely.
     */
    public static final int IMAGE_SIZE_DOUBLE = 3;

    /**
     * Инициализирует экзкмпляр API
     * @param preferSettings предпочтительные настройки принтера
     * @throws IOException 
     */
    void init(PosPrinterOptions preferSettings) throws IOException;

    /**
     * Печатает текст и производит отрезание либо продажу (в зависимости от
     * конфига принтера)
     *
     * @param text печатаемый текст
     * @throws IOException
     */
    void print(String text) throws IOException;

    /**
     * Продвигает чековую ленту, не печатая ничего
     *
     * @param dots кол-во точек
     * @throws IOException
     */
    void scroll(final int dots) throws IOException;

    /**
     * Полностью отрезает чек
     *
     * @throws IOException
     */
    void fullCut() throws IOException;

    /**
     * Частично отрезает чек, оставляя перемычку
     *
     * @throws IOException
     */
    void partialCut() throws IOException;

    /**
     * Сброс принтера
     *
     * @throws IOException
     */
    void reset() throws IOException;

    /**
     * Выдает чек
     *
     * @param length размер подачи
     */
    void dispense(int length) throws IOException;
    
    /**
     * Загружает изображение в память принтера
     * @param image изображения
     * @throws IOException 
     */
    void loadImage(PrnImage image) throws IOException;

    /**
     * Печатает изображение, предварительно загруженное в память принтера
     * @param image изображение
     * @param sizeFlags внешний вид отпечатка
     * @throws IOException
     */
    void printImage(String image, final int sizeFlags) throws IOException;


    /**
     * возвращает состояние принтера
     * @return
     * @throws IOException
     */
    public PrinterStatus getStatus() throws IOException;

    /**
     * Возвращает код модели принтера  
     */
    public int getModelId() throws IOException;

    /**
     * По сути, это возвращает поток связи с поинтером 
     * @return
     */
    public Port getConnection();

    /**
     * @return производитель принтера
     */
    public String getVendor();

    /**
     * @return модель принтера
     */
    public String getModel();

    /**
     * @return версия прошивки
     */
    public String getFirmware();


}
