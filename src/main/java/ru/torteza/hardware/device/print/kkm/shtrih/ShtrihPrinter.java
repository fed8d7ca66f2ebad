/*
 * Drives the device behind an Api as a plain text printer for the BasePrinterApi interface. Markup
 * tags are stripped from the text, except Br, which becomes a newline. The text is then sent in
 * chunks of at most 40 characters through printString. On the SHTRIH_KIOSK_FR_K model the output
 * is padded with blank lines up to 22 lines. init calls outCheck(true), and each cut calls
 * outCheck(false) 700 ms later. Status comes from the short-status flags.
 */
package ru.torteza.hardware.device.print.kkm.shtrih;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.image.PrnImage;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.shtihm.Api;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.hardware.proto.shtihm.Result;
import ru.torteza.hardware.proto.shtihm.Status;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class ShtrihPrinter extends BasePrinterApi {
    
    private Api api;
    private Logger log;
    protected Map<Tags,String> tags;
    
    /**
     * Fetched lazily on the first non-empty print and then reused; a null result is fetched again
     * on the next call.
     */
    private Info info;
    
    public ShtrihPrinter(SerialPort port) {
        this(new Api(port));
    }
    
    /**
     * Throws IllegalArgumentException on a null api, so every later call can use it without a
     * check.
     */
    public ShtrihPrinter(Api api) {
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в Api");
        }
        this.api = api;
        log = Logger.getLogger("print");
        // Logger.getLogger("print") returns one shared logger, so turning off additivity stops
        // parent appenders for every user of that name.
        log.setAdditivity(false);
        //реализация набора тегов
        tags = new HashMap<Tags, String>();
        // Formatting tags map to empty strings and are removed from the text; only Br produces
        // output.
        tags.put(Tags.BoldBegin, "");
        tags.put(Tags.BoldEnd, "");
        tags.put(Tags.UnderLineBegin, "");
        tags.put(Tags.UnderLineEnd, "");
        tags.put(Tags.AlignCenter, "");
        tags.put(Tags.AlignLeft, "");
        tags.put(Tags.AlignRight, "");
        tags.put(Tags.SmallBegin, "");
        tags.put(Tags.SmallEnd, "");
        tags.put(Tags.Br, "\n");
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
        log.info("Захватить чек: "+api.outCheck(true));
    }

    @Override
    public void print(String text) throws IOException {
        print(text, 0);
    }

    @Override
    public String getFirmware() {
        return "n/a";
    }

    /**
     * total is added to the printed line count when working out the kiosk padding, so it must not
     * be negative.
     */
    public void print(String text, int total) throws IOException {
        if(total < 0){
            throw new IllegalArgumentException("Total не должно быть отрицательным");
        }
        // Empty text returns before padding, so nothing at all is printed.
        if (text == null || text.isEmpty()) {
            return;
        }
        if(info == null){
            info = api.getInfo().getData();
        }
        
        for (Tags tag : Tags.values()) {
            String data = tags.get(tag);
            // Tags missing from the map are also removed, because null is replaced by an empty
            // string.
            text = text.replace(tag.getString(), (data == null) ? "" : data);
        }
        int lines = 0;
        // The dot does not match a newline, so each newline ends a chunk and long lines split
        // every 40 characters; e.g. "abc\n" followed by 45 characters gives "abc", 40 characters,
        // then 5. A blank line between two newlines yields no chunk.
        Matcher matcher = Pattern.compile(".{1,40}").matcher(text);
        while (matcher.find()) {
            String prn = matcher.group(0);
            // Full 40-character chunks keep their spaces; a shorter chunk made only of spaces
            // trims to an empty string, which is still printed and counted.
            if(prn.length() < 40){
                prn = prn.trim();
            }
            log.info("Печатаю строку: "+prn+", res="+api.printString(prn, false));
            lines++;
        }
        log.info("Всего напечатано строк: "+lines);
        // Padding is 22 minus lines minus total, e.g. 5 lines and total 3 give 14 blank lines; a
        // negative count prints nothing.
        if(info != null && info.getModel() == Info.SHTRIH_KIOSK_FR_K){
            log.info("Прокручиваю на "+(22-lines-total));
            for(int i=0; i < (22-lines-total); i++){
                api.printString("          ", false);
            }
        }
    }

    @Override
    public void scroll(int scroll) throws IOException {
        log.info("Прокручиваю на "+scroll);
        // A zero or negative scroll prints nothing.
        if(scroll > 0) {
            for(int i=0; i < scroll; i++){
                api.printString("          ", false);
            }
        }
    }

    @Override
    public void reset() throws IOException {
    }

    @Override
    public void fullCut() throws IOException {
        api.cut(true);
        // The cut and the outCheck(false) call are kept 700 ms apart.
        ThreadUtil.sleep(700);
        log.info("Выдача чека завершилась с результатом: "+api.outCheck(false));
    }

    @Override
    public void partialCut() throws IOException {
        api.cut(false);
        ThreadUtil.sleep(700);
        log.info("Выдача чека завершилась с результатом: "+api.outCheck(false));
    }

    @Override
    public void dispense(int steps) throws IOException {
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        Result<Status> result = api.getShortStatus();
        PrinterStatus printerStatus = new PrinterStatus();
        if(result.isOk()){
            Status status = result.getData();
            // A cleared bit means the condition is present.
            printerStatus.setPaperNearEnd((status.getFlags() & Status.FLAG_PAPER_NEAR_END) == 0);
            printerStatus.setPaperEnd((status.getFlags() & Status.FLAG_PAPER_END) == 0);
        } else {
            log.error("Получена ошибка при запросе статуса: " + result.isOk());
            // On failure only the error flag is set, and the paper flags keep PrinterStatus
            // defaults.
            printerStatus.setError(true);
        }
        return printerStatus;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getConnection() {
        return api.getPort();
    }

    @Override
    public String getVendor() {
        return "Штрих-М";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

    @Override
    public void loadImage(PrnImage image) throws IOException {
        throw new IOException("Not supported yet.");
    }
}
