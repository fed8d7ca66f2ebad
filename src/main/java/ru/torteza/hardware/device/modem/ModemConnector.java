/*
 * Exchanges text commands with a modem over a serial port and collects its reply lines. Every send
 * variant lowercases the command and writes it with a terminator as UTF-8, then, unless no answer
 * is wanted, reads lines through readLine, skipping the echoed command, until a variant-specific
 * stop line; any exception, including a readLine timeout, is rethrown as ModemException. open()
 * must come before sending: it applies the serial parameters only when exactly one set is
 * available, opens the port and turns flow control off. The boolean-keyed map holds one 115200
 * baud set under true and one 57600 set under false.
 */
package ru.torteza.hardware.device.modem;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;
import ru.torteza.system.util.ThreadUtil;

/**
 * Класс для выполнения непосредственно обмена 
 * и разбора полученных данных с модулем
 * 
 */

public class ModemConnector {

    public static final char CR = 0x0d;
    public static final char LF = 0x0a;
    public static final byte CTRL_Z = 0x1a;
    private SerialPort port;
    private Logger log;
    /**
     * Returned as is by getSerialParams, so changes made through it are seen by
     * getAvailableParameters and open().
     */
    private Map<Boolean, SerialParams[]> serialParams;

    public ModemConnector(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в com порте");
        }
        this.port = port;
        this.serialParams = new HashMap<>();
        this.serialParams.put(true, new SerialParams[] {
            new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
        });
        this.serialParams.put(false, new SerialParams[] {
            new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None)
        });

        this.log = Logger.getLogger("modem");
    }

    public List<String> send(String cmd, int timeout) throws ModemException {
        return send(cmd, '\r', timeout, true);
    }

    public List<String> send(String cmd, int timeout, boolean anwser) throws ModemException {
        return send(cmd, '\r', timeout, anwser);
    }

    public List<String> send(String cmd, char end, int timeout, boolean anwser) throws ModemException {
        List<String> res = new LinkedList<>();
        try {
            // The lowercased command is also the string an echo line must equal to be skipped.
            cmd = cmd.toLowerCase();
            String cmd1 = cmd + end;
            log.debug(">>"+cmd);
            // Both buffers are flushed first so bytes left from an earlier exchange are not taken
            // as this reply.
            port.flush(Flush.RxTx);
            // The same value is passed to readLine as its time limit for each line.
            port.setTimeout(timeout);
            port.write(cmd1.getBytes("UTF-8"));
            ThreadUtil.sleep(40);
            // Without an answer the result is null, not an empty list, and nothing is read.
            if (!anwser) return null;

            String data = null;
            // readLine returns a string or throws, so the loop ends only at a final result line or
            // by an exception that discards the lines gathered.
            while ((data = readLine(timeout)) != null) {
                if (cmd.equals(data)) {
                    log.debug("echo present");
                    continue;
                }
                if ("".equals(data)) {
                    log.debug("void str");
                    continue;
                }
                res.add(data);
                // Whole-line match: "OK" ends the reply and is kept as its last element, while a
                // line such as "+CSQ: 20,0" is kept and reading goes on.
                if (data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                    break;
                }
            }

            log.debug("<<"+res);
            Thread.sleep(20);

        } catch (Exception ex) {
            throw new ModemException(ex);
        }

        return res;
    }

    public List<String> sendUssd(String cmd, char end, int timeout) throws ModemException {
        List<String> res = new LinkedList<>();
        try {
            cmd = cmd.toLowerCase();
            String cmd1 = cmd + end;
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            log.debug(">>"+cmd1);
            port.write(cmd1.getBytes("UTF-8"));

            String data = null;
            while ((data = readLine(timeout)) != null) {
                if (cmd.equals(data)) {
                    log.debug("echo present");
                    continue;
                }
                if ("".equals(data)) {
                    log.debug("void str");
                    continue;
                }
                if (data.startsWith("^")) {
                    log.info("Skip "+data);
                    continue;
                }
                res.add(data);
                // OK is kept but reading continues for the network reply; e.g. "OK" followed by
                // "+CUSD: ..." returns both lines.
                if (data.matches("OK")) {
                    log.info("Успех, продолжаем чтение");
                    continue;
                }
                if (data.matches("(ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                    log.error("Ошибка, выходим["+data+"]");
                    break;
                }

                if (data.startsWith("+CUSD:")) {
                    log.info("Ответ сети прочитан. Выходим");
                    break;
                }
            }

            log.info("<<"+res);
            Thread.sleep(20);
        } catch (Exception ex) {
            throw new ModemException(ex);
        }

        return res;
    }

    /**
     * Отправляет команду и после приглашения '>' передаёт текст сообщения
     */
    public List<String> sendSms(String code, String msg, int timeout) throws ModemException {

        List<String> res = new LinkedList<>();
        try {
            code = code.toLowerCase();
            code = code + '\r';
            // Unlike the other variants there is no flush here, and blank lines are kept in the
            // result.
            port.setTimeout(timeout);
            port.write(code.getBytes("UTF-8"));

            String data = null;
            while ((data = readLine(timeout)) != null) {
                // code still carries the CR appended above, so it is trimmed before being compared
                // with the echo.
                if (code.trim().equals(data)) {
                    log.debug("echo present");
                    continue;
                }
                res.add(data);
                if (data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                    log.error("Выходим");
                    // A final result is the only normal way out; the list ends with that line and
                    // includes the ">" prompt if one came.
                    return res;
                }
                // On the '>' prompt the text goes out with CR and then CTRL_Z. Reading then
                // continues until a final result code.
                if (data.startsWith(">")) {
                    log.error("Отправляю текст");
                    msg = msg + '\r';
                    port.write(msg.getBytes("UTF-8"));
                    port.write(CTRL_Z);
                }
            }

            
        } catch (Exception ex) {
            throw new ModemException(ex);
        }

        return res;
    }

    /**
     * Читает строку из порта до \r\n
     */
    private String readLine(int timeout) throws IOException {
        // Reads byte by byte until CR LF or a bare "> " prompt. The result is trimmed, so the terminator and surrounding
        // spaces are gone and a bare CR LF gives an empty string.
        long start = System.currentTimeMillis();
        List<Byte> res = new LinkedList<>();

        do {
            byte[] r = port.read(1);
            res.add(r[0]);
            log.debug(ByteUtils.toString(res));
            int sz = res.size();
            // пытаемся найти \r\n в потоке данных
            if ((sz >= 2) && res.get(sz - 2) == CR && res.get(sz - 1) == LF) {
                // Decoded with the platform default charset; e.g. bytes O, K, CR, LF give "OK".
                String str = new String(ByteUtils.convert(res)).trim();
                log.debug("<<"+str);
                return str;
            }
            // приглашение "> " приходит без \r\n
            if (sz == 2 && res.get(0) == '>' && res.get(1) == ' ') {
                log.debug("<<>");
                return ">";
            }

            // слишком длинная строка
            if (res.size() > 400) {
                // More than 400 bytes without a line end fails the read, and the whole exchange
                // with it.
                throw new IOException("Too long");
            }

        } while ((System.currentTimeMillis() - start) <= timeout);

        // The limit is checked after each byte, so the whole line must finish within timeout
        // milliseconds.
        throw new IOException("Too slow");

    }

    public synchronized void open() throws IOException {
        // Parameters are applied only when exactly one set is available; otherwise the port keeps
        // the parameters it already has.
        if(getAvailableParameters().length==1) {
           port.putParams(getAvailableParameters()[0]);
        }
        this.port.open();
        this.port.setFlow(Flow.None);
    }

    public synchronized void close() {
        this.port.close();
    }
    
    
    public SerialParams[] getAvailableParameters(){
        return ArrayUtils.arrayMerge(
            serialParams.get(true), 
            serialParams.get(false));
    }
            
    public Map<Boolean, SerialParams[]> getSerialParams() {
        return serialParams;
    }
}
