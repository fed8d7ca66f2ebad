/*
 * Shared base for ESC/POS-style printer drivers over any Port type. It holds the tag-to-bytes map,
 * the text encoding and the width and margin commands. init resets text styles, sends the font,
 * width, margin and span settings from the options, and saves those settings as initSeq.
 * processTags later appends initSeq wherever small-mode tags appear, so that layout is sent again
 * whenever that mode is entered or left. print replaces tags and encodes the text, and loadImage
 * streams bitmap data in 200-byte chunks. Subclasses change the tag map and add status reading for
 * their port kind.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.image.PrnImage;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.Port;
import ru.torteza.system.util.ThreadUtil;

public abstract class GenericPrinterApi2<T extends Port> extends BasePrinterApi {

    protected T port;
    protected Logger log;
    protected String encoding;
    protected Map<Tags, byte[]> tags;
    protected byte[] cmdWidth;
    protected byte[] cmdMargin;

    //Сохраненная строка инициализации. Для перехода и выхода в режим small
    private byte[] initSeq;

    /**
     * A null port raises IllegalArgumentException at once. The default encoding stays in place
     * until init receives a non-empty one.
     */
    public GenericPrinterApi2(T port) {
        if (port == null) throw new IllegalArgumentException("Нуждаюсь в Port");

        this.port = port;
        this.encoding = "866";

        log = Logger.getLogger("print");
        // With additivity off, messages to the "print" logger do not reach parent loggers'
        // appenders.
        log.setAdditivity(false);

        tags = new HashMap<Tags, byte[]>();


        tags.put(Tags.BoldBegin, new byte[]{});
        tags.put(Tags.BoldEnd, new byte[]{});
        tags.put(Tags.UnderLineBegin, new byte[]{});
        tags.put(Tags.UnderLineEnd, new byte[]{});
        tags.put(Tags.AlignCenter, new byte[]{});
        tags.put(Tags.AlignLeft, new byte[]{});
        tags.put(Tags.AlignRight, new byte[]{});
        tags.put(Tags.UpsideDownBegin, new byte[]{});
        tags.put(Tags.UpsideDownEnd, new byte[]{});
        tags.put(Tags.SmallBegin, new byte[]{});
        tags.put(Tags.SmallEnd, new byte[]{});
        tags.put(Tags.ReverseBegin, new byte[]{});
        tags.put(Tags.ReverseEnd, new byte[]{});
        tags.put(Tags.Br, new byte[]{});
        tags.put(Tags.DoubleWidthBegin, new byte[]{});
        tags.put(Tags.DoubleWidthEnd, new byte[]{});
        tags.put(Tags.DoubleHeightBegin, new byte[]{});
        tags.put(Tags.DoubleHeightEnd, new byte[]{});
        tags.put(Tags.DoubleSizeBegin, new byte[]{});
        tags.put(Tags.DoubleSizeEnd, new byte[]{});
        tags.put(Tags.Eq, new byte[]{});
        tags.put(Tags.Euro, new byte[]{});
        tags.put(Tags.Image, new byte[]{});
        tags.put(Tags.BarcodeItf, new byte[]{});
        tags.put(Tags.BarcodeCode39, new byte[]{});
        tags.put(Tags.BarcodeCode39Small, new byte[]{});
        tags.put(Tags.BarcodeCodabar, new byte[]{});
        tags.put(Tags.BarcodeCode93, new byte[]{});
        tags.put(Tags.BarcodeCode128, new byte[]{});
        tags.put(Tags.BarcodeCodabarSmall, new byte[]{});
        tags.put(Tags.Null, new byte[]{});
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
        // A null or empty encoding in the options keeps the current one.
        if (options.getEncoding() != null && !options.getEncoding().isEmpty()) {
            encoding = options.getEncoding();
        }

        port.setTimeout(200);
        log.debug("Init printer");
        // Bold, underline and double width are switched off and left alignment is selected before
        // the layout commands. These use whatever bytes the tag map holds for those tags.
        port.write(tags.get(Tags.BoldEnd));
        port.write(tags.get(Tags.UnderLineEnd));
        port.write(tags.get(Tags.AlignLeft));
        //reset double a width
        port.write(tags.get(Tags.DoubleWidthEnd));

        // Collects every layout command sent below so that the same sequence can be replayed later
        // as initSeq.
        List<Byte> init = new LinkedList<Byte>();

        log.info("Font: " + options.getFontSize());
        if (options.getFontSize() == 1) {
            port.write(new byte[]{});
            ByteUtils.add(init, new byte[]{});
        } else if (options.getFontSize() == 2) {
            port.write(new byte[]{});
            ByteUtils.add(init, new byte[]{});
        }
        log.debug("Set width to " + options.getWidth());
        // The width is multiplied by 8 and sent low byte first. For example, width 48 gives 384 =
        // 0x180, so nL = 0x80 and nH = 0x01.
        int width = options.getWidth() * 8;
        byte nL = (byte) (width & 0xFF);
        byte nH = (byte) ((width >> 8) & 0xFF);
        cmdWidth = new byte[]{0x1d, 0x57, nL, nH};
        ByteUtils.add(init, cmdWidth);
        port.write(cmdWidth);

        log.debug("Set left margin to " + options.getLeftMargin());
        // The margin is encoded the same way. For example, margin 2 gives 16, so nL = 0x10 and nH
        // = 0x00.
        int leftMargin = options.getLeftMargin() * 8;
        nL = (byte) (leftMargin & 0xFF);
        nH = (byte) ((leftMargin >> 8) & 0xFF);
        cmdMargin = new byte[]{0x1d, 0x4c, nL, nH};
        ByteUtils.add(init, cmdMargin);
        port.write(cmdMargin);

        log.info("Span: " + options.getSpan());
        // Only span values 1 to 3 send a command; any other value adds nothing to the printer or
        // to initSeq.
        if (options.getSpan() == 1) {
            port.write(new byte[]{});
            ByteUtils.add(init, new byte[]{});
        } else if (options.getSpan() == 2) {
            port.write(new byte[]{});
            ByteUtils.add(init, new byte[]{});
        } else if (options.getSpan() == 3) {
            port.write(new byte[]{});
            ByteUtils.add(init, new byte[]{});
        }
        // initSeq stays null until init runs. Before that, processTags cannot append it.
        initSeq = ByteUtils.convert(init);
        log.info("Set encoding to " + encoding);
        if ("".equals(encoding)) {
            port.write(new byte[]{});
        } else {
            port.write(new byte[]{});
        }
    }

    @Override
    public void print(String text) throws IOException {
        log.debug("Start print, replace tags");
        text = processTags(text);
        log.debug("text=" + text);
        // The write timeout scales with the text length: 1000 ms plus 4 ms per character.
        port.setTimeout(1000 + text.length() * 4);
        port.write(text.getBytes(encoding));
        log.debug("Stop print");
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // Each scrolled line is a space followed by the Br bytes; zero or negative counts do
        // nothing.
        if (scroll > 0) {
            for (int i = 0; i < scroll; i++) {
                port.write(" ".getBytes());
                port.write(tags.get(Tags.Br));
            }
        }
    }

    @Override
    public void fullCut() throws IOException {
        port.setTimeout(2000);
        log.debug("Cut paper");
        port.write(new byte[]{});
    }

    @Override
    public void partialCut() throws IOException {
        fullCut();
    }

    @Override
    public void dispense(int steps) throws IOException {

    }

    @Override
    public Port getConnection() {
        return port;
    }


    /**
     * Each tag's bytes are decoded with the current encoding, and print encodes the whole text
     * with that same encoding. A tag mapped to null, or one whose decoding fails, is removed from
     * the text.
     */
    protected String processTags(String text) {
        for (Tags tag : Tags.values()) {
            String data = null;
            if (tags.get(tag) != null) {
                try {
                    data = new String(tags.get(tag), encoding);
                    // For either small tag, initSeq is appended so the saved layout is sent again
                    // on both entering and leaving that mode.
                    if (tag == Tags.SmallBegin) {
                        data = data + new String(initSeq, encoding);
                    } else if (tag == Tags.SmallEnd) {
                        data = data + new String(initSeq, encoding);
                    }
                } catch (Throwable ex) {
                    log.error("Ошибка при обработке строки", ex);
                }
            }
            text = text.replace(tag.getString(), data == null ? "" : data);
        }
        return text;
    }

    @Override
    public String getVendor() {
        return "Generic";
    }

    @Override
    public String getModel() {
        return "Generic";
    }

    @Override
    public String getFirmware() {
        return "";
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public void loadImage(PrnImage image) throws IOException {
        // The header sends width / 8 and height / 8, each cast to a single byte.
        port.write(new byte[]{0x1D, 0x2A, (byte) (image.getWidth() / 8), (byte) (image.getHeight() / 8)});
        // The data is sent in 200-byte pieces with a 50 ms pause after each. For example, 450
        // bytes give 2 full pieces and then a 50-byte rest copied from offset 400.
        int step = 200;
        int count = image.getData().length / step;
        byte[] buf = new byte[step];
        for (int i = 0; i < count; i++) {
            log.info("Load piece " + i + "" + count);
            System.arraycopy(image.getData(), i * step, buf, 0, step);
            port.write(buf);
            ThreadUtil.sleep(50);
        }
        // The remainder is copied from the tail of the data into a buffer of its exact size.
        if (image.getData().length % step != 0) {
            log.info("Load rest");
            buf = new byte[image.getData().length % step];
            System.arraycopy(image.getData(), image.getData().length - buf.length, buf, 0, buf.length);
            port.write(buf);
        }
        log.info("Ready!");
    }

    @Override
    public void reset() throws IOException {
        port.write(new byte[]{});
    }
}
