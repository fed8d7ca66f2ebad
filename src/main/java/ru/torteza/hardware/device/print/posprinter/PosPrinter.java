/*
 * Drives a receipt printer through a PrinterDeviceApi. Each rendering entry point sets the
 * configured paper width on the render data and asks RenderManager to turn an operation, group,
 * custom data or money collection into an array of receipt texts. It then passes each non-blank
 * text to print(String, CutType), which reapplies the options, prints the parsed blocks, scrolls,
 * cuts and optionally dispenses. init() reads vendor, model and firmware into DeviceInfo, attempts
 * a reset, and loads a logo only for model id 93.
 */
package ru.torteza.hardware.device.print.posprinter;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.image.ImageReader;
import ru.torteza.hardware.device.print.image.PrnImage;
import ru.torteza.hardware.device.print.posprinter.api.PrinterDeviceApi;
import ru.torteza.hardware.device.print.posprinter.pblock.PrintBlock;
import ru.torteza.hardware.device.print.posprinter.pblock.TemplateParser;
import ru.torteza.hardware.device.print.queue.CutType;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.utils.BU;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

public class PosPrinter implements Printer {
    private PrinterDeviceApi api;
    private Logger log;
    private DeviceInfo info;
    /**
     * Never null after construction, because the constructor substitutes defaults for a null
     * argument.
     */
    private PosPrinterOptions options;

    /**
     * @param api     API нижнего уровня
     * @param options Опции принтера; при null используются опции по умолчанию
     */
    public PosPrinter(PrinterDeviceApi api, PosPrinterOptions options) {
        // Every method dereferences api, so a null api is rejected here rather than failing later.
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в PosPrinterApi");
        }
        if (options == null) {
            this.options = new PosPrinterOptions();
        } else {
            this.options = options;
        }
        this.api = api;
        info = new DeviceInfo(api.getDeviceType());
        Port connection = api.getEquipmentApi().getConnection();
        // With no connection object, the port name falls back to a fixed label.
        info.setPort(connection != null ? connection.getName() : "PTR XFS Service");
        log = Logger.getLogger("print");
        // Disabling additivity keeps messages of the shared "print" logger out of parent
        // appenders; the stub printer uses the same logger name.
        log.setAdditivity(false);
        // Logs the argument as passed, so a null argument is logged as null even though default
        // options are in effect.
        log.info("Options: " + options);
    }

    @Override
    public synchronized void print(Operation operation, RenderData data) throws IOException {
        // The width is set before rendering so receipt texts are laid out for the configured paper
        // width.
        data.setPrintWidth(options.getWidth());
        String res[] = RenderManager.renderingOperation(api.getDeviceType(), operation, data);
        if (res != null && res.length > 0) {
            log.info("Всего чеков");
            for (int i = 0; i < res.length; i++) {
                // The 3000 ms pause comes before every receipt after the first, even when that
                // receipt turns out blank and is skipped.
                if (i != 0) ThreadUtil.sleep(3000);
                String t = res[i];
                if (t != null && !t.trim().isEmpty()) {
                    // Every receipt except the last gets a partial cut and the last gets a full
                    // cut; with three receipts that is partial, partial, full. If the last text is
                    // blank, the previous receipt ends on a partial cut only.
                    print(t, i < res.length - 1 ? CutType.PartialCut : CutType.FullCut);
                }
            }
        }
    }

    @Override
    public synchronized void print(CustomData customData, RenderData renderData) throws IOException {
        // Same flow as print(Operation, RenderData), with the receipts rendered from custom data.
        renderData.setPrintWidth(options.getWidth());
        String res[] = RenderManager.renderingCustomData(api.getDeviceType(), customData, renderData);
        if (res != null && res.length > 0) {
            log.info("Всего чеков");
            for (int i = 0; i < res.length; i++) {
                if (i != 0) ThreadUtil.sleep(3000);
                String t = res[i];
                if (t != null && !t.trim().isEmpty()) {
                    print(t, i < res.length - 1 ? CutType.PartialCut : CutType.FullCut);
                }
            }
        }
    }

    @Override
    public synchronized void printGroup(GroupOperation operation, RenderData data) throws IOException {
        data.setPrintWidth(options.getWidth());
        String res[] = RenderManager.renderingGroupOperation(api.getDeviceType(), operation, data);
        if (res != null && res.length > 0) {
            // Unlike the other print methods, every receipt gets a full cut. The 5000 ms pause is
            // taken only before non-blank receipts after index 0, so blank entries cost no
            // waiting.
            boolean first = true;
            for (String curRes : res) {
                if (curRes != null && !curRes.trim().isEmpty()) {
                    if (!first) ThreadUtil.sleep(5000);
                    print(curRes, CutType.FullCut);
                }
                // The flag is cleared after the first element whether or not it printed. If the
                // first element is blank, the next printed receipt still waits 5000 ms.
                if (first) {
                    first = false;
                }
            }
        }
    }

    public PrinterDeviceApi getApi() {
        return api;
    }

    /**
     * Печать чеков по коллекции купюр
     *
     * @param moneyCollection Коллекция купюр
     * @param renderData      Дата для рендеринга.
     */
    @Override
    public synchronized void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        // Same flow as print(Operation, RenderData), with the receipts rendered from the money
        // collection.
        renderData.setPrintWidth(options.getWidth());
        String res[] = RenderManager.renderingMoneyCollection(api.getDeviceType(), moneyCollection, renderData);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i != 0) ThreadUtil.sleep(3000);
                String t = res[i];
                if (t != null && !t.trim().isEmpty()) {
                    print(t, i < res.length - 1 ? CutType.PartialCut : CutType.FullCut);
                }
            }
        }
    }

    @Override
    public synchronized PrinterStatus getStatus() throws IOException {
        return api.getEquipmentApi().getStatus();
    }

    /**
     * Not synchronized: the rendering methods hold the instance lock while calling it, but a
     * direct caller does not. The steps run in a fixed order: init, blocks, scroll, optional wait,
     * cut, dispense.
     */
    public void print(String text, CutType cutType) throws IOException {
        log.info("Выставляю опции: левый отступ=" + options.getLeftMargin() + ", ширина печати=" + options.getWidth());
        // Reinitialising before each receipt applies the current margin and width to every text
        // printed.
        api.getEquipmentApi().init(options);
        log.info("Отправляю на печать текст(Длина=" + text.length() + "): " + text);
        // The text is split into print blocks, and each block writes itself to the equipment API
        // in list order.
        List<PrintBlock> pbs = TemplateParser.parce(text);
        log.info("Blocks count: " + pbs.size());
        for (PrintBlock pb : pbs) {
            log.info("Print block: " + pb);
            pb.print(api.getEquipmentApi());
        }
        log.info("Выполняю прокрутку: " + options.getScroll());
        api.getEquipmentApi().scroll(options.getScroll());

        // Only texts longer than 1000 characters wait before cutting, at half a millisecond per
        // character. A 1500-character text waits 750 ms; a text of exactly 1000 characters does
        // not wait.
        if (text.length() > 1000) {
            // Для длинного текста ждём пропорционально его длине перед отрезкой
            int sleep = (int) (text.length() * 0.5);
            log.info("Сплю мс: " + sleep);
            ThreadUtil.sleep(sleep);
        }
        log.info("Выполняю отрезку с типом: " + cutType);
        // A null cut type, or any other value, prints and scrolls but does not cut.
        if (cutType == CutType.FullCut) {
            api.getEquipmentApi().fullCut();
        } else if (cutType == CutType.PartialCut) {
            api.getEquipmentApi().partialCut();
        }
        // Dispensing happens only when a step count is set; the default options leave it null.
        if (options.getDispense() != null) {
            log.info("Произвожу выдачу чека на " + options.getDispense() + " шагов");
            api.getEquipmentApi().dispense(options.getDispense());
        }
        log.info("Завершил печать чека");
    }

    @Override
    public short nextCheckNumber() {
        // Not a sequence: each call returns a random value from 0 to 32766, so repeats are
        // possible.
        Random rnd = new Random();
        return (short) rnd.nextInt(Short.MAX_VALUE);
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean isOpen() {
        return api.getPort().isOpen();
    }

    @Override
    public void init() throws IOException {
        log.info("-----------------------------------------------------------");
        // Stays 0 when the model id cannot be read. In that case the info string shows id 0 and no
        // logo is loaded.
        int id = 0;
        try {
            id = api.getEquipmentApi().getModelId();
            log.info("Device Id: " + id + " " + String.format("(0x%02x)", id));

        } catch (IOException ex) {
            log.info("Device Id unknown: " + ex.getMessage());
        }

        // These reads are not wrapped in a try block, so an IOException here leaves init before
        // the reset and the logo upload.
        info.setVendor(api.getEquipmentApi().getVendor());
        info.setModel(api.getEquipmentApi().getModel());
        info.setFirmware(api.getEquipmentApi().getFirmware());
        log.info("Hardware info:");
        log.info("    Vendor: " + info.getVendor());
        log.info("    Model: " + info.getModel());
        log.info("    Firmware: " + info.getFirmware());

        // Ошибки сброса только логируются
        try {
            log.info("Try to reset printer");
            api.getEquipmentApi().reset();
            log.info("Success!");
        } catch (IOException ex) {
            log.info("Error: " + ex.getMessage());
        }

        log.info("Device Type: " + api.getDeviceType());
        log.info("Print width: " + options.getWidth());
        log.info("Left margin: " + options.getLeftMargin());
        log.info("Paper scroll: " + options.getScroll());
        log.info("Span: " + options.getSpan());
        // The summary is built from the options and the model id, which BU.toHex renders.
        info.setInfo("width:" + options.getWidth() + ", margin:" + options.getLeftMargin() + ", scroll:" + options.getScroll() + ", span:" + options.getSpan() + ", id:" + BU.toHex(id));

        // Логотип загружается только в модель с кодом 93
        if (id == 93) {
            log.info("Loading logo image, read image..");
            // A null image skips the upload silently; upload failures are logged as errors and do
            // not stop init.
            PrnImage img = ImageReader.getImage(api.getDeviceType(), options.getWidth());
            if (img != null) {
                log.info("Loaded image, resolution: " + img.getWidth() + "x" + img.getHeight());
                log.info("Try load it to printer");
                try {
                    api.getEquipmentApi().loadImage(img);
                    log.info("Success!");
                } catch (IOException ex) {
                    log.error("Error on loading: " + ex.getMessage());
                }
            }
        }
    }

    public Port getPort() {
        return api.getPort();
    }

    @Override
    public PrinterType getType() {
        return PrinterType.PosPrinter;
    }
}
