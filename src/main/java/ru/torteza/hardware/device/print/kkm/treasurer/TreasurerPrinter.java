/*
 * Drives a fiscal register through TreasurerApi over a serial port behind the BasePrinterApi
 * printer interface. In print, markup tags are stripped (a line-break tag becomes a newline), and
 * the text is cut into chunks no wider than a chosen width. Each chunk is then sent with
 * printText. The width is maxLen when given; otherwise it is 42, or 40 for device models 39 and
 * 46, read through a device-type query whose answer is cached. Status is built from the device's
 * short state, and both cuts send the same cutPaper command, while image loading fails and reset
 * and dispense do nothing.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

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
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

public class TreasurerPrinter extends BasePrinterApi {

    private TreasurerApi api;
    private Logger log;
    /**
     * Replacement text for each markup tag: every formatting tag maps to an empty string and so is
     * removed, and Br becomes a newline; tags missing from the map are also replaced by an empty
     * string in print.
     */
    private Map<Tags, String> tags;
    private TreasurerType treasurerType;
    /**
     * When null, print picks the width from the device model instead.
     */
    private Integer maxLen;
    /**
     * Last model number read from the device; it keeps its previous value, initially 0, whenever
     * the type query fails.
     */
    private int model;
    
    public TreasurerPrinter(SerialPort port, Integer maxLen) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в порте");
        api = new TreasurerApi(port);
        this.maxLen = maxLen;
        log = Logger.getLogger("print");
        // Without this, lines logged to the "print" logger would also go to the parent loggers'
        // appenders.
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
    }

    @Override
    public String getFirmware() {
        return "n/a";
    }

    @Override
    public void print(String text) throws IOException {
        log.info("Печатаю текст");
        if (text != null && !text.isEmpty()) {
            // Every tag's markup string is replaced before splitting, so the removed markup never
            // uses up line width.
            for (Tags tag : Tags.values()) {
                String data = tags.get(tag);
                text = text.replace(tag.getString(), data == null ? "" : data);
            }
            
            int textLen = 0;
            // The device is queried only until one query succeeds; after that the cached type is
            // reused.
            TreasurerType type = getType();
            if (type != null)
                model = type.getModel();
            if (maxLen == null) {
                textLen = 42;
                // Example with maxLen null: model 46 gives a width of 40, and model 12 gives 42.
                if (model == 39 || model == 46) {
                    log.info("Ширина печати для PayCTS2000 40 символов");
                    textLen = 40;
                }
            } else {
                textLen = maxLen;
            }

            // The API is given the same width that the text is cut to below.
            api.setMaxLen(textLen);            
            // The dot does not match a newline, so each line is cut on its own; a 100-character
            // line at width 42 prints as 42, 42 and 16 characters, and empty lines produce no
            // match and are skipped.
            Matcher matcher = Pattern.compile(".{1," + textLen + "}").matcher(text);
            int res;
            while (matcher.find()) {
                String prn = matcher.group(0);
                // Only chunks shorter than 40 are trimmed, so a full chunk keeps its edge spaces;
                // at width 42, chunks of 40 or 41 characters are not trimmed either.
                if (prn.length() < 40) {
                    prn = prn.trim();
                }
                // The result code is only logged, and a failed line does not stop the rest.
                res = api.printText(prn, 1, 1, 0);
                log.info("Печатаю строку: " + prn + ", результат=" + res);
            }
        }
        log.info("Закончил печать текста");
    }

    @Override
    public void scroll(int scroll) throws IOException {
        for (int i = 0; i < scroll; i++) {
            // Each empty printText feeds one blank line, so scroll(3) sends three commands, and
            // zero or a negative count sends none.
            api.printText("");
        }
    }

    @Override
    public void fullCut() throws IOException {
        log.info("Cut paper");
        api.cutPaper((byte) 0);
    }

    @Override
    public void partialCut() throws IOException {
        log.info("Partial cut paper");
        // A partial cut sends exactly the same command as fullCut.
        api.cutPaper((byte) 0);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        TreasurerShortState shortState = api.getShortState();
        PrinterStatus ps = new PrinterStatus();
        // The error flag is set whenever the device does not report its working state.
        ps.setError(!shortState.isWork());
        ps.setPaperEnd(shortState.isPaperEnd());
        ps.setOnline(shortState.isPrinterConnected());
        return ps;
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
        return "PAYKiosk";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

    /**
     * Returns null while no query has succeeded, so the next call asks the device again.
     */
    private TreasurerType getType() throws IOException {
        if (treasurerType == null) {
            TreasurerResult<TreasurerType> result = api.getKkmType();
            if (result.getError() == TreasurerResult.OK)
                this.treasurerType = result.getData();
        }
        return treasurerType;
    }

    @Override
    public void loadImage(PrnImage image) throws IOException {
        throw new IOException("Not supported yet.");
    }
    
    @Override
    public void reset() throws IOException {
    }

    @Override
    public void dispense(int steps) {
    }
    
}
