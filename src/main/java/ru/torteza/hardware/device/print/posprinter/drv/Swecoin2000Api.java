/*
 * Driver base for a Swecoin printer on any Port type; each subclass supplies getStatus for its
 * kind of port. The constructor blanks most formatting tags and picks an encoding from a system
 * property. init may then replace that encoding from the options and writes the left-align,
 * bold-off and underline-off tags. Scrolling, cutting and text printing write straight to the
 * shared port, and a partial cut does exactly what a full cut does.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.image.PrnImage;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.io.Port;

public abstract class Swecoin2000Api<T extends Port> extends GenericPrinterApi2<T> {

    public Swecoin2000Api(T port) {
        super(port);
        // Every formatting tag is set to an empty byte array, so writing any of these tags sends
        // no bytes; only the two small-font tags are set to null instead.
        tags.put(Tags.BoldBegin, new byte[]{});
        tags.put(Tags.BoldEnd, new byte[]{});
        tags.put(Tags.UnderLineBegin, new byte[]{});
        tags.put(Tags.UnderLineEnd, new byte[]{});
        tags.put(Tags.AlignCenter, new byte[]{});
        tags.put(Tags.AlignLeft, new byte[]{});
        tags.put(Tags.AlignRight, new byte[]{});
        tags.put(Tags.SmallBegin, null);
        tags.put(Tags.SmallEnd, null);
        encoding = "";
        // The system property replaces the blank default only when it is non-null and non-empty,
        // and a non-empty encoding passed to init overrides both.
        String pEnc = SystemProp.getPrinterEncode();
        if (pEnc != null && !pEnc.isEmpty()) {
            encoding = pEnc;
        }
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // Writes one newline per step, so a zero or negative count writes nothing.
        for (int i = 0; i < scroll; i++) {
            port.write("\n".getBytes());
        }
    }

    @Override
    public void fullCut() throws IOException {
        port.setTimeout(2000);
        log.debug("Cut paper");
        port.write(new byte[]{});
    }

    @Override
    public void reset() throws IOException {
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
        if (options.getEncoding() != null && !options.getEncoding().isEmpty()){
            encoding = options.getEncoding();
        }
        port.setTimeout(500);
        port.write(tags.get(Tags.AlignLeft));
        port.write(tags.get(Tags.BoldEnd));
        port.write(tags.get(Tags.UnderLineEnd));
    }

    @Override
    public void print(String text) throws IOException {
        super.print(text);
        port.write(new byte[]{});
    }


    @Override
    public Port getConnection() {
        return port;
    }


    @Override
    public String getVendor() {
        return "Swecoin";
    }

    @Override
    public String getModel() {
        return "";
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public void partialCut() throws IOException {
        fullCut();
    }

    @Override
    public void loadImage(PrnImage image) throws IOException {
        throw new IOException("Not supported yet.");
    }


}
