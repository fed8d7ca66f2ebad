/*
 * Adapts an Atol-protocol cash register, reached through AtolApi over a serial port, to the
 * generic BasePrinterApi interface. Printing text removes the markup tags, picks a line width from
 * maxLen or the device model, cuts the text into chunks of at most that width and sends each chunk
 * as one printed line. The device type is queried lazily and cached. Status is mapped from the
 * device's short state. Several operations do nothing or return fixed values.
 */
package ru.torteza.hardware.device.print.kkm.atol;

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

public class AtolPrinter extends BasePrinterApi {

    private AtolApi api;
    private Logger log;
    /**
     * Replacement text for each markup tag. Only Br produces output, a newline. A tag missing from
     * the map is also replaced by nothing.
     */
    private Map<Tags, String> tags;
    private AtolType atolType;
    /**
     * Line width override. When it is null, the width is worked out from the model on every print
     * call.
     */
    private Integer maxLen;
    /**
     * Last known model code. It keeps its previous value, 0 at first, whenever the type query
     * fails.
     */
    private int model;

    public AtolPrinter(SerialPort port, Integer maxLen) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в порте");
        }
        this.api = new AtolApi(port);
        this.maxLen = maxLen;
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
    public String getFirmware() {
        return "n/a";
    }

    @Override
    public void print(String text) throws IOException {
        log.info("Печатаю текст");
        int textLen = 0;
        if (text != null && !text.isEmpty()) {
            // замена тэгов
            for (Tags tag : Tags.values()) {
                String data = tags.get(tag);
                text = text.replace(tag.getString(), data == null ? "" : data);
            }


            // getType returns null until a type query succeeds, so the model can still be 0 here
            // and the default width of 42 applies.
            AtolType type = getType();
            model = type == null ? model : type.getModel();
            if (maxLen == null) {
                textLen = 42;
                // Models 39 and 46 print 40 characters per line instead of 42.
                if (model == 39 || model == 46) {
                    log.info("Ширина печати для PayCTS2000 40 символов");
                    textLen = 40;
                }
            } else {
                textLen = maxLen;
            }
            api.setMaxLen(textLen);
            // Since "." does not match a line break, each newline from Br ends a chunk. For
            // example, a 100-character line at width 42 gives chunks of 42, 42 and 16 characters,
            // and an empty line gives no chunk at all.
            Matcher matcher = Pattern.compile(".{1," + textLen + "}").matcher(text);
            while (matcher.find()) {
                String prn = matcher.group(0);
                // A chunk under 40 characters loses its leading and trailing spaces. A full chunk
                // at width 40 or 42 is sent unchanged.
                if (prn.length() < 40) {
                    prn = prn.trim();
                }
                int res = api.printText(prn, 1, 1, 0);
                log.info("Печатаю строку: " + prn + ", результат=" + res);
            }
        }
        log.info("Закончил печать текста");
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // Each step prints one empty line, so a count of zero or less prints nothing.
        for (int i = 0; i < scroll; i++) {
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
        api.cutPaper((byte) 0);
    }

    /**
     * Получить статус принтера
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        AtolShortState as = api.getShortState();
        PrinterStatus ps = new PrinterStatus();
        // The error flag is the inverse of the device's working state.
        ps.setError(!as.isWork());
        ps.setPaperEnd(as.isPaperEnd());
        ps.setOnline(as.isPrinterConnected());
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

    private AtolType getType() throws IOException {
        if (atolType == null) {
            // The type is cached only on success, so a failed query is repeated on the next call.
            AtolResult<AtolType> ar = api.getKkmType();
            if (ar.getError() == AtolResult.OK) {
                atolType = ar.getData();
            }
        }
        return atolType;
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
