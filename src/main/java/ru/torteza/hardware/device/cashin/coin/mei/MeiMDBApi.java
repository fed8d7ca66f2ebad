/*
 * Sends one device command per method over the connection, strips a trailing line ending from each
 * reply and, for most commands, decodes the ASCII hex text into raw bytes. Setup and info replies
 * are accepted only when their last byte matches the byte sum of the rest. open and close drive
 * the serial port directly, and look probes it at the single 9600 8N1 setting.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.hardware.utils.BCDUtils;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class MeiMDBApi implements ValidatorApi {

  private SerialPort port;
  private NRIConnection connection;
  private Logger log;

  public MeiMDBApi(SerialPort port, Logger log) {
    this.port = port;
    this.log = log;
    if ( this.log == null ) {
      this.log = Logger.getLogger("coin");
    }
    connection = new NRIConnection(port, this.log);
  }

  public byte[] reset() throws IOException {
    // Only truncated, not hex-decoded, so the caller gets the reply text.
    return truncate(connection.sendCmd(0x08));
  }

  /**
   * An empty array on a checksum mismatch makes Driver leave its coin table empty.
   */
  public byte[] setup() throws IOException {
    byte[] info = parceInfo(truncate(connection.sendCmd(0x09)));
    if ( isValidCRC(info) ) {
      return info;
    }
    return new byte[] {};
  }

  public byte[] billType(byte[] mask) throws IOException {
    return parceInfo(truncate(connection.sendCmd(0x0C, mask, true)));
  }

  public byte[] status() throws IOException {
    // Waits 700 ms before reading instead of the default 300 ms.
    return parceInfo(truncate(connection.sendCmd(0x0A, null, true, 700)));
  }

  public byte[] poll() throws IOException {
    return truncate(connection.sendCmd(0x0B));
  }

  public byte[] readEvent() throws IOException {
    return parceInfo(truncate(connection.readData()));
  }

  public byte[] dispense(byte mask) throws IOException {
    return parceInfo(truncate(connection.sendCmd(0x0D, new byte[] {mask}, true, 100)));
  }

  public byte[] diagnostic() throws IOException {
    return parceInfo(truncate(connection.sendCmd(0x0F, new byte[] {0x05}, true)));
  }

  public MDBInfo info() throws IOException {
    MDBInfo info = null;
    byte[] b = parceInfo(truncate(connection.sendCmd(0x0F, new byte[] {0x00}, true)));
    // The layout below needs exactly 34 decoded bytes with a valid checksum; any other reply
    // yields null.
    if ( b.length == 0x22 && isValidCRC(b) ) {
      info = new MDBInfo();
      byte[] t = new byte[3]; // First three bytes will be manufacturer code
      System.arraycopy(b, 0, t, 0, 3);
      info.setCompany(new String(t).trim());
      t = new byte[12]; // Next 12 bytes will represent serial number
      System.arraycopy(b, 3, t, 0, 12);
      info.setSerial(new String(t).trim());
      t = new byte[12]; // Next 12 bytes will represent model
      System.arraycopy(b, 15, t, 0, 12);
      info.setModel(new String(t).trim());
      info.setSoftware("MDB v" + BCDUtils.bcdToAscii(b[0x1B]) + "." + BCDUtils.bcdToAscii(b[0x1C])); // Next two bytes will be version
    }
    return info;
  }

  /**
   * Drops a trailing CR LF, plus one space before it if present: "41 \r\n" loses three bytes,
   * "41\r\n" two; other input is returned unchanged and null stays null.
   */
  byte[] truncate(byte[] src) {
    if ( src == null ) {
      return null;
    }
    if ( src.length > 2 && src[src.length - 1] == 10 && src[src.length - 2] == 13 && src[src.length - 3] == 32) {
      byte[] res = new byte[src.length - 3];
      System.arraycopy(src, 0, res, 0, res.length);
      return res;
    } else if ( src.length > 1 && src[src.length - 1] == 10 && src[src.length - 2] == 13) {
      byte[] res = new byte[src.length - 2];
      System.arraycopy(src, 0, res, 0, res.length);
      return res;
    }
    return src;
  }

  /**
   * Output byte i comes from the characters at 3i and 3i+1; 6 or 5 characters give 2 bytes, 4 give
   * 1, and a non-hex character makes it return EMPTY_ANSWER.
   */
  private byte[] parceInfo(byte[] src) {    // source data array will represent array of ascii-chars
    if ( src == null || src.length == 0 ) {
      return src;
    }
    log.debug("Parce " + ByteUtils.toString(src));
    try {
      byte[] t = new byte[src.length / 3 + (src.length % 3 == 2 ? 1 : 0)]; // Each byte is encoded as two hex chars followed by a separator
      int crc = 0;
      for ( int i = 0; i < t.length; i++) {
        int p1 = Byte.parseByte("" + ((char) src[i * 3]), 16) << 4; // Decode first byte of encoded byte pair
        int p2 = Byte.parseByte("" + ((char) src[i * 3 + 1]), 16);  // Now decode second byte
        t[i] = (byte) ((p1 | p2) & 0x0FF);
        crc += t[i];
      }
      return t;
    } catch (Exception e) {
      log.error(e, e);
    }
    return NRIConnection.EMPTY_ANSWER;
  }

  /**
   * Adds all bytes but the last in a wrapping byte and compares with the last, so {0x10, 0x20,
   * 0x30} passes; null or empty fails.
   */
  private boolean isValidCRC(byte[] src) {
    if ( src == null || src.length == 0 ) {
      return false;
    }
    byte r = 0;
    for ( int i = 0; i < src.length - 1; i++) {
      r += (byte) (src[i] & 0x0FF);
    }
    return r == src[src.length - 1];
  }

  @Override
  public void open() throws IOException {
    port.open();
    port.setFlow(Flow.None);
    port.setRTS(true);
    port.setDTR(true);
  }

  @Override
  public void close() {
    port.close();
  }

  @Override
  public void test() throws IOException {
  }

  @Override
  public ValidatorInfo getValidatorInfo() throws IOException {
    // Joins the non-null parts with spaces; no info at all is an IOException.
    MDBInfo info = info();
    if ( info == null ) {
      throw new IOException("No valid device info received");
    }
    StringBuilder sb = new StringBuilder();
    if ( info.getCompany() != null ) {
      sb.append(info.getCompany());
    }
    if ( info.getModel() != null ) {
      sb.append(" ").append(info.getModel());
    }
    if ( info.getSerial() != null ) {
      sb.append(" ").append(info.getSerial());
    }
    if ( info.getSoftware() != null ) {
      sb.append(" ").append(info.getSoftware());
    }
    return new ValidatorInfo(sb.toString().trim());
  }

  @Override
  public SerialParams[] getAvailableParameters() {
    return new SerialParams[] {new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
  }

  @Override
  public DeviceType look(boolean preferred) throws NoSuchDeviceException {
    // Tries each parameter set, closing the port after every attempt; a missing info reply counts
    // as not found, and exhausting the list throws NoSuchDeviceException.
    for ( SerialParams params : getAvailableParameters() ) {
      try {
        log.info(port.getName() + " Ищу MEI CF 7000" + " с параметрами: " + params);
        port.putParams(params);
        port.open();
        MDBInfo info = info();
        if ( info == null ) {
          throw new NoSuchDeviceException();
        }
        log.info(port.getName() + " Нашли");
        return null;

      } catch (Exception ex) {
        ex.printStackTrace();
        log.error(port.getName() + " Не нашли");
      } finally {
        port.close();
      }
    }
    throw new NoSuchDeviceException();
  }

  @Override
  public DeviceType getDeviceType() {
    return DeviceType.MeiCF7000;
  }

}
