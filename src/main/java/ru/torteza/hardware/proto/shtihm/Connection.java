/*
 * Sends commands to a serial-port device over a framed protocol: an ENQ probe, then a frame of
 * STX, length, command byte, optional four-byte password, data and an XOR checksum, answered by
 * ACK and a reply frame. sendCommand repeats the exchange while the device reports one of two busy
 * codes, _sendCommand retries transport failures with random pauses, and readMessage checks and
 * acknowledges each reply. The public five-argument method is synchronized, so exchanges on one
 * instance do not interleave.
 */
package ru.torteza.hardware.proto.shtihm;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class Connection
{
    private final byte ENQ = 0x05;
    private final byte STX = 0x02;
    private final byte ACK = (byte) 0x06;
    private final byte NAK = (byte) 0x15;

    private SerialPort port;
    private Logger log;
    
    /**
     * Transport retries per exchange, kept within 1 to 20 by setAttempts; attemptsTimeout is the
     * exclusive upper bound in milliseconds of the random pause between them.
     */
    private int attempts = 5;
    private int attemptsTimeout = 3000;

    public Connection(SerialPort port)
    {
        this.port = port;
        log = Logger.getLogger("print");
    }

    public void setAttempts(int attempts)
    {
        if (attempts >= 1 && attempts <= 20)
            this.attempts = attempts;
        else
            throw new IllegalArgumentException("Количество попыток должно быть в промежутке от 1 до 20");
    }

    /**
     * Not range-checked: zero or less makes Random.nextInt throw, the empty catch swallows it, and
     * retries then follow with no pause.
     */
    public void setAttemptsTimeout(int attemptsTimeout)
    {
        this.attemptsTimeout = attemptsTimeout;
    }

    
    public R sendCommand(int cmd, byte[] password, byte[] data) throws IOException
    {
        return sendCommand(cmd, password, data, 500, 1000);
    }

    public synchronized R sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException
    {
        R last = null;
        
        // At most 20 rounds; if every round sees a busy code, the last busy result is returned
        // rather than an exception, so a device stuck on 0x50 costs about 20 × 250 = 5000 ms of
        // sleeping.
        for (int i=0;i<20;i++)
        {
            R res = _sendCommand(cmd, password, data, enqTimeout, answerTimeout);
            switch (res.getCode())
            {
                case 0x58:
                {
                    log.info("Ожидается команда продолжения печати");
                    // The reply to command 0xb0 is discarded; the loop then resends the original
                    // command.
                    _sendCommand(0xb0, password, null, enqTimeout, answerTimeout);
                } break;
                
                case 0x50:
                {
                    log.info("Выполняется предыдущая команда. Ожидаю завершения...");
                    try
                    {
                        Thread.sleep(250);
                    } catch (InterruptedException ex)
                    {
                        // Restoring the flag makes later sleeps throw at once, so the remaining
                        // rounds repeat without pausing.
                        Thread.currentThread().interrupt();
                    }
                } break;
                
                default:
                {
                    return res;
                }
            }
            
            last = res;
        }
        
        return last;
    }
    
    
    
    private R _sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException
    {
        IOException last = null;
        
        byte[] message = formMessage(cmd, password, data);

        for (int i = 0; i < attempts; i++)
        {
            try
            {
                // Flushing both directions first keeps leftover bytes from an earlier exchange
                // from being read as this reply.
                port.flush(Flush.RxTx);

                log.debug("Выясняем состояние ФР");

                port.setTimeout(enqTimeout);
                log.debug(">> ENQ");
                port.write(ENQ);

                int res = port.readByte();

                switch (res)
                {
                    // ACK to ENQ means a reply is still pending; it is read and acknowledged
                    // without a command check, and the loop moves on, using up one attempt.
                    case ACK:
                    {
                        log.debug("<< ACK");
                        log.info("Выполняет предыдущую команду");
                        
                        readMessage(null, answerTimeout);

                    } break;

                    case NAK:
                    {
                        log.debug("<< NAK");
                        
                        //ФП готов к приему команды. 

                        //Отсылает команду
                        log.debug("Готов к работе, записываю комманду");
                        log.debug(">> " + ByteUtils.toString(message));
                        port.write(message);

                        //Читает байт подтверждения 0x06 - все пошло ок
                        log.debug("Комманда записана, читаю байт подтверждения");
                            
                        int ans = port.readByte();
                            
                        log.debug("<< " + String.format("%02x",ans));
                            
                        if (ans != ACK)
                            throw new IOException("ФР не смог правильно принять команду");
                            
                        return readMessage(cmd, answerTimeout);
                    }
                    // An unexpected byte is drained with a 3 ms timeout and the loop retries; like
                    // the ACK branch, this records no exception, so if every attempt ends this way
                    // the final exception has no cause.
                    default:
                    {
                        log.debug("<< " +String.format("0x%02X",res)+", вычитываем мусор");
                        port.setTimeout(3);
                        log.debug("<< Мусор="+ByteUtils.toString(port.tryRead()));
                    }
                }

            } catch (IOException ex)
            {
                last = ex;
                
                log.error("Ошибка при работе с ФР, попытка "+(i+1), ex);
                
                if ((i+1) < attempts)
                {
                    try
                    {
                        Random rnd = new Random();
                        
                        log.info("Sleep timeout="+attemptsTimeout);
                        
                        // The pause is uniform in 0 to attemptsTimeout-1 ms, up to 2999 ms by
                        // default, and is skipped after the last attempt.
                        int r = rnd.nextInt(attemptsTimeout);
                        
                        log.info("Sleep "+r+" msec");
                        
                        Thread.sleep(r);
                    } catch (InterruptedException ex1)
                    {
                        // Interruption ends the retries at once as an IOException, with the
                        // interrupt flag kept.
                        Thread.currentThread().interrupt();
                        throw new IOException(ex1);
                    } catch (Exception e)
                    {
                    }
                }
            }
        }
        
        throw new IOException("Не удается послать пакет за "+attempts+" попыток",last);
    }

    private R readMessage(Integer cmd, int timeout) throws IOException
    {
        log.debug("Читаем ответ:");
        //Читает ответ
        port.setTimeout(timeout);

        int cnt = 0;

        int start = port.readByte();

        // Tolerates up to 149 stray bytes before STX; the 150th raises an IOException.
        while (start != STX)
        {
            log.debug("<< " + String.format("%02x", start));
            if (++cnt == 150)
                throw new IOException("too long");
            start = port.readByte();
        }

        log.debug("<< STX");
        //Читаем длину пакета
        int len = port.readByte();

        log.debug("<< LEN = " + len);

        //Формируем пакет ответа
        byte[] answer = new byte[len + 3];
        // The frame is STX, LEN, LEN body bytes and one checksum byte, so LEN counts the command,
        // code and data but neither itself nor the checksum.
        answer[0] = STX;
        answer[1] = (byte) len;

        // The read timeout grows with frame size: LEN 10 gives 10 × 25 + 500 = 750 ms for the
        // remaining 11 bytes.
        port.setTimeout(len * 25 + 500);
        //Дочитываем оставшиеся байты ответа
        byte[] oth = port.read(len + 1);

        log.debug("<< " + ByteUtils.toString(oth));

        System.arraycopy(oth, 0, answer, 2, oth.length);

        port.setTimeout(200);

        //Проверяем ответ
        if (answer.length < 4)
        {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Длина ответа должна быть не менее 4-х байт");
        }

        // The checksum covers LEN and the body; a mismatch or a reply to another command is
        // refused with NAK before the exception, and only a frame passing every check gets ACK.
        if (answer[answer.length - 1] != getLrc(answer))
        {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Неверная контрольная сумма ответа");
        }

        if (cmd != null && (answer[2] & 0xff) != cmd)
        {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Получен ответ от другой команды");
        }

        log.debug(">> ACK");
        port.write(ACK);

        byte[] result = null;
        // Data is everything between the code byte and the checksum: LEN 3 gives a 6-byte frame
        // with one data byte, while LEN 2 gives an empty array.
        if (answer.length > 4)
        {
            result = new byte[answer.length - 5];
            for (int i = 0; i < answer.length - 5; i++)
            {
                result[i] = answer[i + 4];
            }
        }
        return new R(answer[3] & 0xff, result);
    }

    private byte[] formMessage(int cmd, byte[] password, byte[] data)
    {
        if (password != null && password.length != 4)
        {
            throw new IllegalArgumentException("Пароль ФР указан неверно");
        }

        // Frame size is STX, LEN, command and checksum plus password and data: a 4-byte password
        // with 2 data bytes gives 10 bytes and LEN 7.
        byte[] message = new byte[4
                + (password == null ? 0 : password.length)
                + (data == null ? 0 : data.length)];

        message[0] = STX;
        message[1] = (byte) (message.length - 3);
        message[2] = (byte) cmd;

        int i = 0;
        if (password != null)
            for (i = 0; i < password.length; i++)
                message[3 + i] = password[i];

        if (data != null && data.length > 0)
            System.arraycopy(data, 0, message, 3 + i, data.length);

        message[message.length - 1] = getLrc(message);
        return message;
    }
    
    private byte getLrc(byte[] data)
    {
        // XORs every byte between the first and the last, skipping STX and the checksum slot: a
        // frame of STX, 0x01, 0x10 and the checksum slot gives 0x01 ^ 0x10 = 0x11.
        byte result = 0x00;
        if (data != null && data.length >= 2)
        {
            //начинаем со второго
            for (int i = 1; i < data.length - 1; i++)
            {
                result ^= data[i];
            }
        } else
        {
            throw new IllegalArgumentException("Неверные данные для формирования LRC");
        }
        return result;
    }

    private void logDataFlow(String name, byte[] data)
    {
        if (data == null || data.length == 0)
            return;
        StringBuilder result = new StringBuilder();
        if (name != null && !name.isEmpty())
        {
            result.append(name).append(": ");
        }
        for (int i = 0; i < data.length; i++)
        {
            // Formatter prints a negative byte as its unsigned value, so -1 appears as 0xff.
            result.append(String.format("0x%02x ", data[i]));
        }
        log.debug(result.toString());
    }
}
