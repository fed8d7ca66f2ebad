/*
 * Adapts a protocol `Api` from the shtihm package to `BasePrinterApi` for plain text output.
 * `init` takes the receipt with `outCheck(true)`. `print` replaces formatting tags, splits the
 * text into lines of up to 40 characters and sends each with `printString`. Both cut methods wait
 * 700 ms after cutting, then call `outCheck(false)`. For one model, printed output is padded with
 * blank lines up to 22 lines. Status comes from the short status flag word.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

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
import ru.torteza.system.util.ThreadUtil;

public class LeoPrinter extends BasePrinterApi {
    private ru.torteza.hardware.proto.shtihm.Api api;
    private Logger log;
    protected Map<Tags, String> tags;
    private Info info;
    /**
     * A null `api` is rejected at once. Every formatting tag maps to an empty string and `Br` maps
     * to a newline, so output is plain lines. Turning off additivity on the shared "print" logger
     * stops its events reaching parent appenders for every class using that logger, including
     * `LeoKkm`.
     */
    public LeoPrinter(ru.torteza.hardware.proto.shtihm.Api api){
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
        log.info("Захватить чек: " + api.outCheck(true));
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
     * `total` counts lines already printed outside this call and reduces the blank padding; a
     * negative value is rejected and null or empty text prints nothing. `info` is fetched once and
     * cached, and is fetched again on the next call only while it is still null.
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

        // Every `Tags` value is replaced, and a tag with no mapping is removed.
        for (Tags tag : Tags.values()) {
            String data = tags.get(tag);
            text = text.replace(tag.getString(), data == null ? "" : data);
        }

        // The second alternative matches the empty spot between two newlines, so blank lines are
        // kept as empty prints. "A\n\nB" prints "A", "" and "B".
        Matcher m = Pattern.compile(".{1,40}|(?<=\n)(?=\n)").matcher(text);
        int i = 0;
        while (m.find()) {
            String prn = m.group(0);
            // Shorter lines are trimmed, while full 40-character lines keep their exact content.
            if (prn.length() < 40) {
                prn = prn.trim();
            }
            log.info("Печатю строку: " + prn + ", res=" + api.printString(prn, false));
            i++;
        }
        log.info("Всего напечатано строк: " + i);
        // For one `Info` model constant, blank lines are added up to 22 in total. With i = 15 and
        // total = 3, 4 blank lines are printed; a negative count prints none.
        if (info != null && info.getModel() == Info.SHTRIH_KIOSK_FR_K) {
            log.info("Прокручиваю на " + (22 - i - total));
            for (int j = 0; j < 22 - i - total; j++) {
                api.printString("          ", false);
            }
        }
    }

    @Override
    public void scroll(int scroll) throws IOException {
        log.info("Прокручиваю на " + scroll);
        // Zero or negative values print nothing.
        if (scroll > 0) {
            for (int j = 0; j < scroll; j++) {
                api.printString("          ", false);
            }
        }
    }

    @Override
    public void fullCut() throws IOException {
        // The 700 ms pause sits between the cut and the `outCheck(false)` call, and the result of
        // that call is only logged.
        api.cut(true);
        ThreadUtil.sleep(700);
        log.info("Выдача чека завершилась с результатом: " + api.outCheck(false));
    }

    @Override
    public void partialCut() throws IOException {
        api.cut(false);
        ThreadUtil.sleep(700);
        log.info("Выдача чека завершилась с результатом: " + api.outCheck(false));
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // Paper near end is reported when bit 1 is clear, and paper end when bit 7 is clear. A
        // failed request sets only the error flag.
        ru.torteza.hardware.proto.shtihm.Result<ru.torteza.hardware.proto.shtihm.Status> result = api.getShortStatus();
        PrinterStatus printerStatus = new PrinterStatus();
        if (result.isOk()) {
            ru.torteza.hardware.proto.shtihm.Status status = result.getData();
            printerStatus.setPaperNearEnd((status.getFlags() & (1 << 1)) == 0);
            printerStatus.setPaperEnd((status.getFlags() & (1 << 7)) == 0);
        } else {
            log.error("Получена ошибка при запросе статуса: " + result.isOk());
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
    public void reset() throws IOException {
    }

    @Override
    public void loadImage(PrnImage image) throws IOException {
        throw new IOException("Not supported yet.");
    }



    @Override
    public void dispense(int steps) throws IOException {
    }


}
