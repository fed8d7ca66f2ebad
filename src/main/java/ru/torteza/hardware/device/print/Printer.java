package ru.torteza.hardware.device.print;

import java.io.IOException;

import ru.torteza.hardware.device.Device;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Common contract for every printer that PrinterFactory builds: POS printers, IPP printers and Kkm
 * devices. getType reports which of the three an instance is.
 */
public interface Printer extends Device {
    
    /** 
     * Печать бизнес-операции
     * 
     * @param operation 
     *        Операция для печати
     * 
     * @param data
     *        Данные для печати бизнесс-операции
     * 
     * @throws IOException
     *         
     */
    void print(Operation operation, RenderData data) throws IOException;
    
    /** 
     * Печать групповой бизнес-операции
     * 
     * @param goperation 
     *        Групповая операция для печати
     * 
     * @param data
     *        Данные для печати бизнесс-операции
     * 
     * @throws IOException
     *         
     */
    void printGroup(GroupOperation goperation, RenderData data) throws IOException;
    
    /** 
     * Печать инкассации.
     * 
     * @param iocollection
     *        Данные для печати инкассации.
     * 
     * @param data
     *        Данные для печати бизнесс-операции
     * 
     * @throws IOException
     *        
     */
    void print(MoneyCollection iocollection, RenderData data) throws IOException;
    
    /** 
     * Печать пользовательских данных
     * 
     * @param data
     *        Пользовательские данные для печати
     * 
     * @param rnd
     *        Данные для печати бизнесс-операции
     *        
     * @throws IOException
     *         
     */
    void print(CustomData data, RenderData rnd) throws IOException;
    
    /**
     * Declared to throw IOException, so callers must handle a failed status read the same way as a
     * failed print.
     */
    PrinterStatus getStatus() throws IOException;
    
    short nextCheckNumber();
    
    PrinterType getType();
    
    void open() throws IOException;
    
    void init() throws IOException;
    
    void close();
    
    boolean isOpen();
    
}
