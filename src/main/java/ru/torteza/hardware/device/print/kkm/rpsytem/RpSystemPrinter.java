/*
 * Adapts an Api to the BasePrinterApi printer interface. Text has its formatting tags removed and
 * goes to api.printString in chunks of up to 40 characters. Cuts go to api.cut, and getStatus maps
 * the printer-state byte from api.getLongStatus onto a PrinterStatus. Image loading throws
 * IOException, init, reset and dispense do nothing, and firmware, model and model id return fixed
 * values.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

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
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class RpSystemPrinter extends BasePrinterApi {

    private Api api;
    private Logger log;
    protected Map<Tags, String> tags;
    private Info info;

    public RpSystemPrinter(SerialPort port) {
        // Wraps the port in a new Api.
        this(new Api(port));
    }

    public RpSystemPrinter(Api api) {
        // A null Api is refused here, so later calls dereference it without checks.
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в Api");
        }
        this.api = api;
        this.log = Logger.getLogger("print");
        // log4j returns one logger per name, so this keeps every "print" event, Connection's
        // included, away from parent appenders.
        log.setAdditivity(false);


        // Every formatting tag maps to an empty string, so markup is dropped; only Br becomes a
        // newline, which later splits lines.
        this.tags = new HashMap<>();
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
    }

    @Override
    public void print(String text) throws IOException {
        print(text, 0);

    }

    @Override
    public String getFirmware() {
        return "n/a";
    }


    public void print(String text, int total) throws IOException {
        // total must not be negative.
        if (total < 0) {
            throw new IllegalArgumentException("Total не должно быть отрицательным");
        }
        // Null or empty text prints nothing.
        if (text == null || text.isEmpty()) {
            return;
        }
        // A tag missing from the map is still removed, being replaced with an empty string.
        for (Tags tag : Tags.values()) {
            String data = tags.get(tag);
            text = text.replace(tag.getString(), data == null ? "" : data);
        }
        // Печатаем порциями не длиннее 40 символов
        Matcher m = Pattern.compile(".{1,40}").matcher(text);
        int i = 0;
        while (m.find()) {
            String prn = m.group(0);
            // Only chunks shorter than 40 are trimmed, mostly line tails; full chunks keep their
            // spaces.
            if (prn.length() < 40) {
                prn = prn.trim();
            }
            // The printString result is only logged, not checked.
            log.info("Печатаю строку: " + prn + ", res=" + api.printString(prn, false));
            i++;
            ThreadUtil.sleep(30);
        }
        log.info("Всего напечатано строк: " + i);
    }

    @Override
    public void scroll(int scroll) throws IOException {

        log.info("Прокручиваю на " + scroll);
        // Feeds by printing one line of ten spaces per step, sent straight to the Api so they are
        // not trimmed; zero or negative values do nothing.
        if (scroll > 0) {
            for (int j = 0; j < scroll; j++) {
                api.printString("          ", false);
            }
        }
    }

    @Override
    public void fullCut() throws IOException {
        api.cut(true);
        // Waits 700 ms after the cut before returning; partialCut does the same.
        ThreadUtil.sleep(700);
    }

    @Override
    public void partialCut() throws IOException {
        api.cut(false);
        ThreadUtil.sleep(700);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        Result<LongStatus> yr = api.getLongStatus();
        PrinterStatus printerStatus = new PrinterStatus();
        // When the result is ok, getData and getShortStatus are dereferenced without null checks.
        if (yr.isOk()) {
            // Flags are read at positions 3 (cover opened), 4 and 5 for error, 2 for paper near
            // end, 1 for paper end, and a set position 0 means offline, as checked by Util.isSet.
            byte statusByte = yr.getData().getShortStatus().getPrinterState();
            printerStatus.setError(Util.isSet(statusByte, 5) || Util.isSet(statusByte, 4) || Util.isSet(statusByte, 3));
            printerStatus.setPaperNearEnd(Util.isSet(statusByte, 2));
            printerStatus.setPaperEnd(Util.isSet(statusByte, 1));
            printerStatus.setOnline(!Util.isSet(statusByte, 0));
        } else {
            log.error("Получена ошибка при запросе статуса: " + yr.getError());
            // On failure only the error flag is set; paper and online flags are left as
            // PrinterStatus initialises them.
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
        // Returns the port held by the Api rather than one kept here.
        return api.getPort();

    }

    @Override
    public String getVendor() {
        return "РП-Система-1-ФА";
    }

    @Override
    public String getModel() {
        return "n/a";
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
