package ru.torteza.hardware.device.print.posprinter.drv.ddc;

import java.io.IOException;

import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.drv.GenericPrinterApi2_bd;
import ru.torteza.io.BidirectionPort;

/**
 * Принтер без кириллицы в ПЗУ: заглавные русские буквы загружаются в него как символы
 * пользователя (FontHelper), строчные печатаются заглавными.
 */
public class GenericPrinterApi2_bd_ddc extends GenericPrinterApi2_bd {

    public GenericPrinterApi2_bd_ddc(BidirectionPort port) {
        super(port);
    }

    /**
     * После обычной инициализации загружает образы букв и включает набор символов пользователя.
     */
    @Override
    public void init(PosPrinterOptions options) throws IOException {
        super.init(options);
        for (char c : FontHelper.rus.toCharArray()) {
            byte[] cmd = FontHelper.getCharCmd(c, FontHelper.getCharCode(c));
            if (cmd != null) {
                port.write(cmd);
            }
        }
        port.write(new byte[]{0x1b, 0x25, 0x01});
    }

    /**
     * Текст кодируется в 866, и коды заглавных букв заменяются кодами загруженных символов.
     */
    @Override
    public void print(String text) throws IOException {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(FontHelper.getCharCode(c) != null ? Character.toUpperCase(c) : c);
        }
        text = processTags(sb.toString());
        port.setTimeout(1000 + text.length() * 4);
        port.write(FontHelper.convertFrom866(text.getBytes("866")));
    }
}
