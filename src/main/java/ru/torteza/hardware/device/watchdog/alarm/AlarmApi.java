/*
 * Speaks the Alarm watchdog's single-byte serial protocol: each command is one byte written, and
 * each query reads one byte back. The switch constants are bit masks within the state byte the
 * device sends. Callers open() before a command and close() afterwards, while look probes the port
 * on its own.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Представляет прамой интерфейс к сторожу с серийным портом
 * 
 * 
 * 
 */
public class AlarmApi implements SerialDeviceApi {
	
	/**
	 * Bit masks: 1, 2 and 4 are door switches, while 32 and 64 are the sensors AlarmWatchDog
	 * reports as TiltSensor and DashSensor.
	 */
	public static final int SWITCH_SAFE = 1;
	public static final int SWITCH_TOP_BOX = 2;
	public static final int SWITCH_BOTTOM_BOX = 4;
	public static final int SWITCH_TILT = 32;
	public static final int SWITCH_BURST = 64;
	
	private SerialPort serialPort;
	private SerialParams[] params;

	public AlarmApi(SerialPort serialPort) {
		if (serialPort == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		serialPort.setTimeout(300);
		this.serialPort = serialPort;
		params = new SerialParams[] { new SerialParams(9600, DataBits.Eight,
				StopBits.One, Parity.None)};
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		return params;
	}

	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {
		if (preferred) {
			for (SerialParams p : getAvailableParameters()) {
				try {
					serialPort.putParams(p);
					open();
					int dev = getDeviceState();
					// Accepts only replies with no bits above the low five; for example 0x1F
					// passes and 0x20 fails, which moves on to the next parameter set.
					if ((dev | 0x1F) != 0x1F)
						continue;
					int channel = getChannelState();
					// The upper nibble of the channel reply must be 0xC; for example 0xC3 passes
					// and 0xD3 fails.
					if ((channel & 0xF0) != 0xC0)
						continue;
					// Returning normally, here with null, signals the device was recognised; every
					// other path ends in NoSuchDeviceException.
					return null;
				} catch (Exception e) {
					// try the next parameter set
				} finally {
					// Closes the port after every attempt, whether it succeeds or fails.
					close();
				}
			}
		}
		throw new NoSuchDeviceException("Устройство на порте "
				+ serialPort.getName() + " не является " + getDeviceType());
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.Alarm;
	}

	@Override
	public void open() throws IOException {
		// Reapplies 9600 8N1 on every open, whatever parameters were put earlier.
		serialPort.putParams(new SerialParams(9600, DataBits.Eight,
				StopBits.One, Parity.None));
		serialPort.open();
		serialPort.setFlow(Flow.None);
	}

	@Override
	public void close() {
		serialPort.close();
	}

	/**
	 * Закрыть сейф
	 *
	 */
	public void lockSafe() throws IOException {
		serialPort.write((byte) 0x82);
	}

	/**
	 * Открыть сейф
	 *
	 */
	public void unlockSafe() throws IOException {
		serialPort.write((byte) 0x81);
	}

	/**
	 * Сброс модема
	 *
	 */
	public void resetModem() throws IOException {
		serialPort.write((byte) 0x84);
	}
	
	/**
	 *
	 * Запустить счетчик (открыть ключ 8)
	 */
	public void startTimer() throws IOException {
		serialPort.write((byte) 0x88);
	}

	/**
	 * Запрос датчиков
	 */
	public Integer getSwitchState() throws IOException {
		// Returns a byte the device has already sent if one is buffered, otherwise null without
		// waiting.
		if (serialPort.avaliable() > 0)
			return serialPort.readByte();
		else
			return null;
	}

	/**
	 * Запрос версии устройства
	 */
	public int getDeviceState() throws IOException {
		// Flushing first drops stale bytes, so the byte read next is the answer to this query.
		serialPort.flush(Flush.RxTx);
		serialPort.write((byte) 0x80);
		return serialPort.readByte();
	}

	/**
	 * Запрос состояния каналов
	 */
	public int getChannelState() throws IOException {
		serialPort.flush(Flush.RxTx);
		serialPort.write((byte) 0xC0);
		return serialPort.readByte();
	}
}
