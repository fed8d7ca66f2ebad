/*
 * Drives a serial device by building framed commands, writing them to a SerialPort and checking
 * the framed reply. Each command method validates its argument, picks a command byte, calls
 * sendCommand and returns one unsigned byte of the reply payload. The caller must open the port
 * before a command and close it afterwards; look does both itself for each parameter set it
 * probes. Every exchange uses a 2000 ms port timeout and the shared "watchdog" logger.
 */
package ru.torteza.hardware.device.watchdog.avangard;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class AvangardApi implements SerialDeviceApi {

	private static final byte START = (byte) 0xda;
	private SerialPort port;
	private SerialParams[] params;
	private Logger log;
	
	public AvangardApi(SerialPort port) {
		if (port == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		this.port = port;
		
		// Only one setting is offered and probed: 9600 baud, 8 data bits, one stop bit, no parity.
		params = new SerialParams[] {
			new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
		};
		log = Logger.getLogger("watchdog");
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		return params;
	}

	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {
		// With preferred false there is no probe and the exception is thrown at once. Otherwise
		// each setting is applied, the port opened and getName sent. The first reply with a valid
		// checksum returns null, an IOException moves on to the next setting, and finally closes
		// the port in both cases.
		if (preferred) {
			for (SerialParams param : params) {
				try {
					port.putParams(param);
					port.open();
					//Пробуем обратиться к устройству
					getName();
					//Всё прошло удачно
					return null;
				} catch (IOException ex) {
					//Ошибка. Пробуем другие параметры
				} finally {
					port.close();
				}
			}
		}
		throw new NoSuchDeviceException("Устройство на порту " 
				+ port.getName() + " не является " + getDeviceType());
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.Avangard;
	}

	@Override
	public void open() throws IOException {
		port.open();
	}

	@Override
	public void close() {
		port.close();
	}	

	public String getName() throws IOException {
		sendCommand((byte) 0x01, null, false);
		return null;
	}
	
	public int getSwitches() throws IOException {
		byte[] res = sendCommand((byte) 0x02, null, true);
		return res[0] & 0xff;
	}
	
	/**
	 * Only the low 16 bits are sent, high byte first: 300 goes out as 0x01 0x2C in a six-byte
	 * frame.
	 */
	public int setModemTimeout(int value) throws IOException {
		byte[] data = new byte[] {
			(byte) ((value >> 8) & 0xff),
			(byte) (value & 0xff)
		};
		byte res[] = sendCommand((byte) 0x03, data, true);
		return res[1] & 0xff;
	}

	public int resetModem() throws IOException {
		byte res[] = sendCommand((byte) 0x04, null, true);
		return res[1] & 0xff;
	}
	
	public int resetPc() throws IOException {
		byte res[] = sendCommand((byte) 0x05, null, true);
		return res[1] & 0xff;
	}
	
	public void resetDevice() throws IOException {
		sendCommand((byte) 0x0c, null, true);
	}
	
	public int setBeepTimeout(int timeout) throws IOException {
		if (timeout < 0 || timeout > 255) {
			throw new IllegalArgumentException("Таймаут должен быть от 1 до 255 секунд");
		}
		byte res[] = sendCommand((byte) 0x0a, 
			new byte[] {(byte) (timeout & 0xff)}, true);
		return res[1] & 0xff;
	}
	
	public int beep() throws IOException {
		byte res[] = sendCommand((byte) 0x0b, null, true);
		return res[1] & 0xff;
	}
	
	/**
	 * Sections 0 to 3 map to command bytes 0x11 to 0x14; sellGood and checkSellGood use the same
	 * offset from 0x21 and 0x31, and turnOnRelay from 0x06.
	 */
	public int hasGood(int section) throws IOException {
		if (section < 0 || section > 3) {
			throw new IllegalArgumentException("Номер секции от 0 до 3");
		}
		byte res[] = sendCommand((byte) (0x11 + section), null, true);
		return res[1] & 0xff;
	}
	
	public int sellGood(int section) throws IOException {
		if (section < 0 || section > 3) {
			throw new IllegalArgumentException("Номер секции от 0 до 3");
		}
		byte res[] = sendCommand((byte) (0x21 + section), null, true);
		return res[1] & 0xff;
	}
	
	public int checkSellGood(int section) throws IOException {
		if (section < 0 || section > 3) {
			throw new IllegalArgumentException("Номер секции от 0 до 3");
		}
		byte res[] = sendCommand((byte) (0x31 + section), null, true);
		return res[1] & 0xff;
	}
	
	public int turnOnRelay(int num) throws IOException {
		if (num < 0 || num > 3) {
			throw new IllegalArgumentException("Номер контакта должен быть от 0 до 3");
		}
		byte res[] = sendCommand((byte) (0x06 + num), null, true);
		return res[1] & 0xff;
	}
	
	/**
	 * A frame is the start byte, the total length, the command, any data, then a checksum that is
	 * the byte sum of all earlier bytes, wrapping at 256. resetModem sends 0xDA 0x04 0x04 0xE2,
	 * since 0xDA + 0x04 + 0x04 = 0xE2. The method returns the reply bytes between the length and
	 * the checksum.
	 */
	private byte[] sendCommand(byte cmd, byte[] data, boolean skipName) throws IOException {
		
		byte[] request = new byte[4 + (data == null ? 0 : data.length)];
		request[0] = START;
		request[1] = (byte) request.length;
		request[2] = cmd;
		if (data != null) {
			System.arraycopy(data, 0, request, 3, data.length);
		}
		byte crc = 0;
		for (int i = 0; i < request.length - 1; i++)
			crc += request[i];
		request[request.length - 1] = crc;

		log.info(">> " + ByteUtils.toString(request));
		port.setTimeout(2000);
		port.write(request);
		// The start byte must appear within the first 21 bytes read; the 22nd read throws even if
		// it holds the start byte.
		int attempts = 0;
		do {
			int res = port.readByte();
			log.info("Прочитали: " + String.format("0x%02x", res));
			if (++attempts > 21) {
				throw new IOException("Стартовый байт не найден");
			}
			System.out.println((res != START));
			if (res == 0xda) break;
		} while (true);
		log.info("Стартовый байт найден");
		// The length is read as a signed byte, so values above 127 are negative and are rejected
		// along with anything under 4. The payload is the length minus 3 bytes, leaving room for
		// the start, length and checksum bytes.
		byte len = port.read(1)[0];
		log.info("Длина ответа: " + len);
		if (len < 4)
			throw new IOException("Ответ слишком короткий");
		byte[] payload = port.read(len - 3);
		byte receivedCrc = port.read(1)[0];
		
		log.info("<<");
		log.info(String.format("0x%02x", START));
		log.info(String.format("0x%02x", len));
		log.info(ByteUtils.toString(payload));
		log.info(String.format("0x%02x", receivedCrc));
		
		// The reply checksum starts from the start and length bytes and adds each payload byte;
		// with skipName set, bytes equal to 0x9f are left out of the sum.
		crc = START;
		crc += len;
		for (int i = 0; i < payload.length; i++) {
			if (skipName && (payload[i] & 0xff) == 0x9f) {
				continue;
			}
			crc += payload[i] & 0xff;
		}
		
		if (receivedCrc != crc) {
			throw new IOException("Контрольная сумма не сходится");
		}
		
		return payload;
	}
}
