package ru.torteza.hardware.device.cashin.coin.mei;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;
import ru.torteza.system.util.ThreadUtil;

/**
 * Routines for communication with MDB device
 */
public class NRIConnection {

  private SerialPort port;
  private Logger log;
  public static final byte[] ACK = new byte[] {0x01, 0x00};
  public final static byte[] EMPTY_ANSWER = new byte[0];
  public static final byte OK = 0x2E;
  public static final byte NAK = 0x58;

  private static final int sendAttempts = 3; // Число попыток отсылки сообщения на устройство
  private static final int attemptsTimeout = 1000; // Тайм-аут между неудачными попытками отправить данные в устройство

  public NRIConnection(SerialPort port, Logger log) {
    if ( port == null ) {
      throw new IllegalArgumentException("Нуждаюсь в ком-порте");
    }
    if ( log == null ) {
      throw new IllegalArgumentException("Нуждаюсь в логгере");
    }
    this.port = port;
    // Timeout of 3000 is set once and applies to every call on this connection.
    port.setTimeout(3000);
    this.log = log;
  }

  /**
   * вызов команды режима
   *
   * @param modecmd команда режима, которую необходимо отправить на устройство
   * @return байт ответа от валидатора
   * @throws IOException
   */
  public byte sendModeCmd(int modecmd) throws IOException {
    byte[] answ = sendCmd(BU.c(0x85), new byte[] {BU.c(modecmd)}, true);
    if ( answ == null || answ.length == 0 ) {
      throw new IOException("Нет ответа от устройства");
    }
    return answ[0];
  }

  public byte[] sendCmd(int cmd) throws IOException {
    return sendCmd(cmd, null, true);
  }

  public byte[] sendCmd(int cmd, byte[] data, boolean readAnsw, int timeout) throws IOException {
    // The frame is the command byte followed by the data bytes unchanged.
    byte[] sendcmd = new byte[1 + (data == null ? 0 : data.length)];
    sendcmd[0] = BU.c(cmd);
    if ( data != null ) {
      System.arraycopy(data, 0, sendcmd, 1, data.length);
    }
    return sendData(sendcmd, readAnsw, timeout);
  }

  public byte[] sendCmd(int cmd, byte[] data, boolean readAnsw) throws IOException {
    return sendCmd(cmd, data, readAnsw, 300); // Устанавливаем задержку в 300 мс
  }

  /**
   * Передача данных в порт с контролем времени
   *
   * @param data данные
   * @param readAnsw ожидать ли от валидатора ответа
   * @param timeout задержка
   * @return ответ устройства
   * @throws IOException
   */
  private byte[] sendData(byte[] data, boolean readAnsw, int timeout) throws IOException {
    // Up to three attempts, each flushing both buffers first so stale bytes are not read as the
    // reply. The reply is read only if bytes are already waiting after the delay; otherwise the
    // empty answer is returned without retrying. Only IOException causes a retry.
    Exception lastException = null;
    for (int i = 0; i < sendAttempts; i++) {
      try {
        port.flush(Flush.RxTx);
        log.debug("Попытка №" + i);
        log.debug("Пишем в порт " + BU.toString(data));
        port.write(data);
        if ( readAnsw ) {
          ThreadUtil.sleep(timeout);
          log.debug("Читаем ответ");
          if ( port.avaliable() > 0 ) {
            byte[] result = port.tryRead(500);
            log.debug("Ответ " + BU.toString(result));
            return result;
          }
        }
        return EMPTY_ANSWER;

      } catch (IOException e) {
        lastException = e;
        log.error(e, e);
        if ( i < sendAttempts - 1 ) {
          // Выполняем очистку буфера и задержку перед следующей попыткой отправки данных
          try {
            Random rnd = new Random(); // Генерируем случайное число для разброса по времени отсылок
            int r = rnd.nextInt(attemptsTimeout); // Для обеспечения небольших задержек задаем максимум
            Thread.sleep(r);
            port.flush(Flush.RxTx);

          } catch (InterruptedException ex) {
            // Выполняем прерывание потока
            Thread.currentThread().interrupt();
            // The interrupt flag is restored and the interrupt becomes an IOException, so the
            // caller's error path handles it.
            throw new IOException(ex);

          } catch (Exception me) {
            // Возможна ошибка на передачу ioctl для очистки буфера данных
          }
        }
      }
    }
    log.error(lastException, lastException);
    throw new IOException("Невозможно послать пакет!", lastException);
  }

  // Обычное чтение данных из порта - используется при чтении данных в асинхронном режиме
  public byte[] readData() throws IOException {
    // Does not wait. Returns the empty answer when nothing is waiting and also on a read error, so
    // callers cannot tell an error from silence.
    try {
      if ( port.avaliable() > 0 ) {
        byte[] result = port.tryRead(500);
        log.debug("Прочитано " + BU.toString(result));
        return result;
      }
    } catch (IOException e) {
      log.error(e, e);
    }
    return EMPTY_ANSWER;
  }

}
