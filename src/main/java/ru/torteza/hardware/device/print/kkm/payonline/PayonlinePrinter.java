/*
 * Drives a Payonline Api connection as a plain-text receipt printer through the BasePrinterApi
 * contract. The constructor builds a tag map that removes formatting tags and turns Br into a
 * newline. print then splits the text into lines of at most 40 characters and sends each one with
 * api.printString. Device Info is fetched on the first non-empty print and cached, and for the
 * kiosk model it controls trailing padding. Cuts, scrolling and status go straight to the Api,
 * image loading is refused, and init, reset and dispense do nothing.
 */
package ru.torteza.hardware.device.print.kkm.payonline;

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
import ru.torteza.hardware.proto.payonline.Api;
import ru.torteza.hardware.proto.payonline.Result;
import ru.torteza.hardware.proto.payonline.Status;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class PayonlinePrinter extends BasePrinterApi {

    private Api api;
    private Logger log;
    /**
     * Only Br maps to non-empty output; tags missing from the map are also removed, because print
     * substitutes an empty string for null.
     */
    protected Map<Tags, String> tags;
    /**
     * Stays null until the first non-empty print, and getInfo is asked again on each print while
     * it remains null.
     */
    private Info info;

    public PayonlinePrinter(SerialPort port) {
        this(new Api(port));
    }

    public PayonlinePrinter(Api api) {
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в Api");
        }
        this.api = api;

        log = Logger.getLogger("print");
        log.setAdditivity(false);
        tags = new HashMap<Tags, String>();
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

    /**
     * total counts lines already printed elsewhere on the same receipt; it only shortens the kiosk
     * padding.
     */
    public void print(String text, int total) throws IOException {
        if (total < 0) {
            throw new IllegalArgumentException("Total не должно быть отрицательным");
        }
        if (text == null || text.isEmpty()) {
            return;
        }

        if (info == null) {
            info = api.getInfo().getData();
        }

        for (Tags tag : Tags.values()) {
            String data = tags.get(tag);
            text = text.replace(tag.getString(), (data == null) ? "" : data);
        }

        // The dot does not match line breaks, so each newline ends a chunk: a 95-character line
        // prints as 40, 40 and 15 characters, and empty lines produce no match and are not
        // printed.
        Matcher m = Pattern.compile(".{1,40}").matcher(text);
        int i = 0;
        while (m.find()) {
            String prn = m.group(0);
            // Only short pieces (a short line or the last piece of a line) are trimmed; full
            // 40-character pieces keep their spaces.
            if (prn.length() < 40) {
                prn = prn.trim();
            }
            log.info("Печатю строку: " + prn + ", res=" + api.printString(prn, false));
            i++;
        }
        log.info("Всего напечатано строк: " + i);

        // Kiosk model: pad the receipt with blank lines up to 22 lines
        if (info != null && info.getModel() == Info.SHTRIH_KIOSK_FR_K) {
            log.info("Прокручиваю на " + (22 - i - total));
            // Example: 5 printed lines with total 3 give 14 blank lines; once i plus total reaches
            // 22, nothing is added.
            for (int j = 0; j < 22 - i - total; j++) {
                api.printString(
                        "          ",
                        false);
            }
        }
    }

    @Override
    public void scroll(int scroll) throws IOException {
        log.info("Прокручиваю на " + scroll);
        // Zero or negative values print nothing; each step is one string of spaces.
        if (scroll > 0) {
            for (int j = 0; j < scroll; j++) {
                api.printString(
                        "          ",
                        false);
            }
        }
    }

    @Override
    public void fullCut() throws IOException {
        api.cut(true);
        // Blocks the calling thread for 700 ms after sending the cut.
        ThreadUtil.sleep(700);
    }

    @Override
    public void partialCut() throws IOException {
        api.cut(false);
        ThreadUtil.sleep(700);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        Result<Status> yr = api.getShortStatus();
        PrinterStatus printerStatus = new PrinterStatus();
        if (yr.isOk()) {
            Status status = yr.getData();
            // A cleared bit means the condition is present.
            printerStatus.setPaperNearEnd((status.getFlags() & Status.FLAG_PAPER_NEAR_END) == 0);
            printerStatus.setPaperEnd((status.getFlags() & Status.FLAG_PAPER_END) == 0);
        } else {
            log.error("Получена ошибка при запросе статуса: " + yr.isOk());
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

    @Override
    public void reset() throws IOException {
    }

    @Override
    public void dispense(int steps) throws IOException {
    }
}
