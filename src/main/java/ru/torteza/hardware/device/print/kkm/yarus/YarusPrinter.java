/*
 * Drives a receipt device through the shtihm Api behind the BasePrinterApi printer interface. init
 * calls outCheck(true) and logs the result. print strips markup tags and sends the text in chunks
 * of up to 40 characters with printString. Each cut cuts the paper, waits 700 ms and then calls
 * outCheck(false); getStatus turns the short-status flags into paper and online states, and marks
 * an error when the request fails.
 */
package ru.torteza.hardware.device.print.kkm.yarus;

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

public class YarusPrinter extends BasePrinterApi {

    private Api api;
    private Logger log;
    /**
     * Protected, so subclasses can change the markup replacements before print uses them.
     */
    protected Map<Tags, String> tags;
    private Info info;
    
    public YarusPrinter(SerialPort port) {
        // Wraps the port in a new Api and passes it to the main constructor.
        this(new Api(port));
    }
    
    public YarusPrinter(Api api) {
        // A null Api is rejected before any field is set.
        if (api == null)
            throw new IllegalArgumentException("Нуждаюсь в Api");
        this.api = api;
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        tags = new HashMap<>();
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
        // The outcome is only logged; init does not fail on a bad result.
        log.info("Захватить чек: "+api.outCheck(true));
    }

    @Override
    public String getFirmware() {
        return "n/a";
    }

    @Override
    public void print(String text) throws IOException {
        if (text != null && !text.isEmpty()) {
            if (info == null) {
                Result<Info> result = api.getInfo();
                if (result.isOk()) {
                    info = result.getData();
                }
            }
            for (Tags tag : Tags.values()) {
                String data = tags.get(tag);
                // Tags missing from the map are removed, and Br becomes a newline that the split
                // below treats as a line end.
                text = text.replace(tag.getString(), data == null ? "" : data);
            }
            // The width is fixed at 40, and the dot stops at newlines; a 90-character line prints
            // as 40, 40 and 10 characters, and empty lines are skipped.
            Matcher m = Pattern.compile(".{1,40}").matcher(text);
            int i = 0;
            while (m.find()) {
                String prn = m.group(0);
                // Only chunks shorter than 40 are trimmed, so a full 40-character chunk keeps its
                // spaces.
                if (prn.length() < 40) {
                    prn = prn.trim();
                }
                // printString's result is only logged, so a failed line does not stop the loop.
                log.info("Печатю строку: " + prn+", res="+api.printString(prn, false));
                i++;
            }
        }
    }

    @Override
    public void scroll(int scroll) throws IOException {
        log.info("Прокручиваю на "+scroll);
        // A zero or negative count sends nothing.
        if (scroll > 0) {
            log.info("Результат: "+api.feedCheck(scroll));
        }
    }

    @Override
    public void fullCut() throws IOException {
        // Cut, a 700 ms pause, then outCheck(false), in that order; an interruption only ends the
        // pause early and is ignored.
        api.cut(false);
        try {
            Thread.sleep(700);
        } catch (InterruptedException ex) {
        }
        log.info("Выдача чека завершилась с результатом: "+api.outCheck(false));
    }

    @Override
    public void partialCut() throws IOException {
        // Partial cut runs the same sequence as fullCut, including the same cut(false) call.
        api.cut(false);
        try {
            Thread.sleep(700);
        } catch (InterruptedException ex) {
        }
        log.info("Выдача чека завершилась с результатом: "+api.outCheck(false));
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        Result<Status> result = api.getShortStatus();
        PrinterStatus printerStatus = new PrinterStatus();
        if (result.isOk()) {
            Status status = result.getData();
            // Near-end and end are reported when their bits are clear. Online is reported when bit
            // 0x0200 is set.
            printerStatus.setPaperNearEnd((status.getFlags() & Status.FLAG_PAPER_NEAR_END) == 0);
            printerStatus.setPaperEnd((status.getFlags() & Status.FLAG_PAPER_END) == 0);
            printerStatus.setOnline((status.getFlags() & 0x0200) > 0);
        } else {
            log.error("Получена ошибка при запросе статуса: "+result.isOk());
            // A failed request leaves the paper and online fields at their defaults and sets only
            // the error flag.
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

    /**
     * Lets callers send device commands directly, outside the printer interface.
     */
    public Api getApi() {
        return api;
    }

    @Override
    public void loadImage(PrnImage image) throws IOException {
        throw new IOException("Not supported yet.");
    }
    
    @Override
    public void reset() throws IOException {
    }

    @Override
    public void dispense(int steps) throws IOException {
    }


    
}
