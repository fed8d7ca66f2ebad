package ru.torteza.hardware.device.print.kkm.comepay;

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

/**
 * Драйвер принтера чеков Comepay.
 *
 * @see ComepayApi
 * @see BasePrinterApi
 */
public class ComepayPrinter extends BasePrinterApi {
    /**
     * Таблица тэгов.
     */
    private final Map<Tags,String> tags;
    private final SerialPort port;
    private final ComepayApi api;
    private final Logger log;

    /**
     * Создание драйвера для работы с принтером чеков.
     *
     * @param port порт.
     */
    public ComepayPrinter(final SerialPort port){
        this.port=port;
        api=new ComepayApi(port);

        // Log4j keeps one logger per name, so turning off additivity here affects every user of
        // "print": its messages no longer reach parent appenders.
        log= Logger.getLogger("print");
        log.setAdditivity(false);

        // Formatting tags map to empty strings, so their markup is stripped from the text. Only Br
        // survives, as a line break.
        tags=new HashMap<Tags,String>();
        tags.put(Tags.BoldBegin,"");
        tags.put(Tags.BoldEnd,"");
        tags.put(Tags.UnderLineBegin,"");
        tags.put(Tags.UnderLineEnd,"");
        tags.put(Tags.AlignCenter,"");
        tags.put(Tags.AlignLeft,"");
        tags.put(Tags.AlignRight,"");
        tags.put(Tags.SmallBegin,"");
        tags.put(Tags.SmallEnd,"");
        tags.put(Tags.Br,"\n");
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
    }

    /**
     * Печать текста строками не длиннее 40 символов.
     *
     * @param text текст для печати.
     * @throws IOException при ошибке устройства.
     */
    @Override
    public void print(String text) throws IOException {
        log.info("Печатаю текст");
        if (text!=null && !text.isEmpty()){
            Tags[] arr=Tags.values();
            for (Tags tag : arr) {
                // A tag with no entry in the map is also removed rather than printed as markup.
                String data=tags.get(tag);
                text=text.replace(tag.getString(), data==null?"":data);
            }

            // The dot does not match line breaks, so each line is cut into pieces of at most 40
            // characters and the breaks themselves are never sent. For example, 95 characters give
            // 40, 40 and 15. Empty lines yield no match and are dropped.
            Matcher m=Pattern.compile(".{1,40}").matcher(text);
            while (m.find()) {
                String prn=m.group(0);
                // The result code is only logged, so a failed line does not stop the remaining
                // ones.
                int res=api.printString(prn);
                log.info("Печатаю строку: "+prn+", результат="+res);
            }
        }
        log.info("Закончил печать текста");
    }

    /**
     * Пролистывание бумаги.
     *
     * @param scroll количество пролистанных строк.
     * @throws IOException при ошибке устройства.
     */
    @Override
    public void scroll(int scroll) throws IOException {
        // One empty string is sent per line, so zero or a negative count sends nothing.
        for(int i=0;i<scroll;i++){
            api.printString("");
        }
    }

    /**
     * Отрезка бумаги.
     *
     * @throws IOException при ошибке устройства.
     */
    @Override
    public void fullCut() throws IOException {
        api.cut(ComepayConst.CUT_FULL);
    }

    /**
     * Надрезка бумаги.
     *
     * @throws IOException при ошибке устройства.
     */
    @Override
    public void partialCut() throws IOException {
        api.cut(ComepayConst.CUT_PARTIAL);
    }

    @Override
    public void dispense(int steps) {
    }

    /**
     * Вернуть версию прошивки.
     *
     * @return версия прошивки.
     */
    @Override
    public String getFirmware() {
        return "n/a";
    }

    /**
     * Вернуть состояние принтера.
     *
     * @return состояние устройства.
     * @see PrinterStatus
     * @throws IOException при ошибке устройства.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus ps=new PrinterStatus();
        Result<ComepayState> state=api.getState();
        // Only a zero error code means the state was read. Otherwise just the online flag is
        // cleared and the other fields are left unset.
        if (state.getError()==0){
            ComepayState st=state.getData();
            // Any set lock bit counts as an error, not only the two printer bits tested below.
            ps.setError(st.isLockedByPassword() || st.getLockFlags()!=0);
            // The printer error bit alone is reported as paper end.
            ps.setPaperEnd((st.getLockFlags() & ComepayState.LOCK_PRN_ERR)>0);
            ps.setOnline((st.getLockFlags() & ComepayState.LOCK_PRN_IO)==0);
        }else{
            ps.setOnline(false);
        }
        return ps;
    }

    /**
     * Вернуть код модели.
     *
     * @return код модели.
     * @throws IOException при ошибке устройства.
     */
    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    /**
     * Вернуть порт подключения.
     *
     * @return порт.
     */
    @Override
    public Port getConnection() {
        return port;
    }

    /**
     * Вернуть производителя принтера.
     *
     * @return производитель.
     */
    @Override
    public String getVendor() {
        return "Comepay";
    }

    /**
     * Вернуть модель принтера.
     *
     * @return модель.
     */
    @Override
    public String getModel() {
        return "n/a";
    }

    /**
     * Сброс принтера; ничего не делает.
     *
     * @throws IOException при ошибке устройства.
     */
    @Override
    public void reset() throws IOException {
    }

    /**
     * Загрузить картинку.
     *
     * @param image объект изображения.
     * @throws IOException не поддерживается
     */
    @Override
    public void loadImage(PrnImage image) throws IOException {
        throw new IOException("Not supported yet.");
    }
}
