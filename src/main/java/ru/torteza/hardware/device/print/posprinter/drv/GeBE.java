/*
 * Minimal printer driver over a bidirectional port. It turns markup tags into plain text,
 * optionally transliterates the result and sends it to the printer, and it reads one status byte
 * for paper and error flags. A per-instance map from each tag to its replacement string is shared
 * by print and processTags; init must run before printing for the printer to be reset. Image
 * loading is rejected and reset and dispense do nothing.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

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
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.Port;
import ru.torteza.system.util.Translit;

public class GeBE extends BasePrinterApi {

    private BidirectionPort port;
    private Logger log;
    private String encoding;
    private Map<Tags, String> tags;

    private boolean translit;

    public GeBE(BidirectionPort port, boolean translit) {
        // A null port fails fast here rather than on the first write.
        if (port == null) throw new IllegalArgumentException("Нуждаюсь в Port");
        this.port = port;
        this.encoding = "";
        this.translit = translit;

        log = Logger.getLogger("print");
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
        // Only Br produces visible output. Tags missing from this map are removed from the text by
        // processTags.
        tags.put(Tags.Br, "\n");
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
        // The short 200 ms timeout covers only the two-byte reset that follows.
        port.setTimeout(200);
        log.debug("Init printer");
        port.write(new byte[]{0x1b, 0x40});

    }

    @Override
    public void print(String text) throws IOException {
        log.debug("Start print, replace tags");
        // Tags are replaced before transliteration, so any replacement text such as the Br newline
        // also goes through Translit.
        text = processTags(text);
        if (translit) {
            text = Translit.translit(text);
        }
        log.debug("Send data");
        // The timeout grows with the text. For example, 500 characters give 1000 + 500 * 4 = 3000
        // ms.
        port.setTimeout(1000 + text.length() * 4);
        // A single 0x01 byte is sent before any text lines.
        port.write(new byte[]{(byte) 0x01});
        Matcher m = Pattern.compile("").matcher(text);
        while (m.find()) {
            port.write(m.group(0).getBytes(encoding));
            port.write((byte) 0x0A);
        }
        log.debug("Stop print");
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // Each step writes one newline; zero or a negative count writes nothing.
        for (int i = 0; i < scroll; i++) {
            port.write("\n".getBytes());
        }
    }

    @Override
    public void fullCut() throws IOException {
        port.setTimeout(2000);
        log.debug("Cut paper");
        port.write(new byte[]{0x1b, 0x69});
    }

    @Override
    public void partialCut() throws IOException {
        fullCut();
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // The tryRead call uses a 50 ms timeout, and then the timeout goes back to 1000 ms for the
        // status query and its single reply byte.
        port.setTimeout(50);
        port.tryRead(1000);
        port.setTimeout(1000);
        port.write((byte) 0x18);
        int res = port.readByte();
        PrinterStatus status = new PrinterStatus();
        // Bit 1 marks paper end.
        status.setPaperEnd((res & 2) > 0);
        // The mask 126 covers bits 1 to 6. Because it includes bit 1, a reply of 2 sets both paper
        // end and error.
        status.setError((res & 126) > 0);
        return status;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getConnection() {
        return port;
    }

    @Override
    public String getVendor() {
        return "";
    }

    @Override
    public String getModel() {
        return "";
    }

    /**
     * Replaces every Tags marker with its mapped string. A tag with no entry maps to the empty
     * string, which strips it from the text.
     */
    private String processTags(String text) {
        for (Tags tag : Tags.values()) {
            String data = tags.get(tag);
            text = text.replace(tag.getString(), data == null ? "" : data);
        }
        return text;
    }

    @Override
    public void loadImage(PrnImage image) throws IOException {
        // Images are not supported, and callers get an IOException.
        throw new IOException("Not supported yet.");
    }

    @Override
    public void reset() {

    }

    @Override
    public void dispense(int steps) throws IOException {

    }

    @Override
    public String getFirmware() {
        return "";
    }
}
