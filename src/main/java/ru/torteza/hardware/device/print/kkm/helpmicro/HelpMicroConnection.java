package ru.torteza.hardware.device.print.kkm.helpmicro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.SerialPort;

/**
 * Обмен с ККМ. Команда: код, параметры (числа - младший байт первым, строки - cp866),
 * разделитель 0x09; кадр: DLE STX, данные с удвоенным DLE, DLE ETX, сумма байтов данных.
 * Ответ - кадры того же вида, первый байт данных - тип: 'S' статус (4 байта), 'C' crc,
 * 'N' заводской номер, 'L' канал (версия, связь), 'I' маска (4 байта) и запись,
 * 'R' код результата (2 байта), которым ответ заканчивается.
 */
public class HelpMicroConnection {
	private static final byte DLE=0x10;
	private static final byte STX=0x02;
	private static final byte ETX=0x03;
	private static final byte SEPARATOR=0x09;

	private final SerialPort port;
	private final List<HelpMicroConnectionListener> listeners=new LinkedList<HelpMicroConnectionListener>();
	private final Logger log=Logger.getLogger("print");

	public HelpMicroConnection(SerialPort port) {
		this.port=port;
	}

	public void addListener(HelpMicroConnectionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Отправить команду, не дожидаясь ответа.
	 */
	public synchronized void exec(int cmd, List<Object> params) throws IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.write(cmd);
		if(params!=null) {
			for(Object p:params) {
				if(p instanceof String) {
					out.write(((String)p).getBytes("cp866"));
				} else {
					long v=((Number)p).longValue();
					int len=p instanceof Byte?1:p instanceof Short?2:p instanceof Integer?4:8;
					for(int i=0;i<len;i++) {
						out.write((int)(v>>(8*i)));
					}
				}
			}
		}
		out.write(SEPARATOR);
		byte[] command=out.toByteArray();
		log.debug(">> "+ByteUtils.toString(command));
		port.write(pack(command));
	}

	/**
	 * Читает кадры ответа до кадра результата и передает остальные слушателям.
	 * @param timeout	таймаут чтения, мс (null - 2000)
	 * @return код результата
	 */
	public synchronized int getAnswerWithSync(Integer timeout) throws IOException {
		port.setTimeout(timeout==null?2000:timeout);
		while(true) {
			byte[] f=readFrame();
			log.debug("<< "+ByteUtils.toString(f));
			byte[] d=Arrays.copyOfRange(f, 1, f.length);
			for(HelpMicroConnectionListener l:listeners) {
				switch(f[0]) {
					case 'S': l.onStatus(le(d, 0, 4)); break;
					case 'C': l.onCrc(d); break;
					case 'N': l.onSerial(d); break;
					case 'L': l.onChannel(d[0]&0xff, d[1]&0xff); break;
					case 'I': l.onInfo(Arrays.copyOfRange(d, 0, 4), Arrays.copyOfRange(d, 4, d.length)); break;
					default: break;
				}
			}
			if(f[0]=='R') {
				return le(d, 0, 2);
			}
		}
	}

	/**
	 * Упаковать данные в кадр.
	 */
	public static byte[] pack(byte[] data) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.write(DLE);
		out.write(STX);
		int sum=0;
		for(byte b:data) {
			if(b==DLE) {
				out.write(DLE);
			}
			out.write(b);
			sum+=b&0xff;
		}
		out.write(DLE);
		out.write(ETX);
		out.write(sum);
		return out.toByteArray();
	}

	private byte[] readFrame() throws IOException {
		int prev=0;
		int b;
		while(!((b=port.readByte())==STX && prev==DLE)) {
			prev=b;
		}
		ByteArrayOutputStream data=new ByteArrayOutputStream();
		while(true) {
			b=port.readByte();
			if(b==DLE) {
				b=port.readByte();
				if(b==ETX) {
					break;
				}
			}
			data.write(b);
		}
		byte[] d=data.toByteArray();
		int sum=0;
		for(byte x:d) {
			sum+=x&0xff;
		}
		if((port.readByte()&0xff)!=(sum&0xff) || d.length==0) {
			throw new IOException("Неверная контрольная сумма ответа");
		}
		return d;
	}

	private static int le(byte[] d, int start, int len) {
		int v=0;
		for(int i=0;i<len;i++) {
			v|=(d[start+i]&0xff)<<(8*i);
		}
		return v;
	}
}
