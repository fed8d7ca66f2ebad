package ru.torteza.hardware.device.print.kkm.helpmicro;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

public class HelpMicroApi implements SerialDeviceApi, HelpMicroConnectionListener{
	private SerialPort port;
	private HelpMicroConnection connection;
	private Map<Boolean, SerialParams[]> serialParams;
	
	/**
	 * Украинский язык
	 */
	public static byte LANG_UA = 0;
	
	/**
	 * The status, mask and record fields are written only by the listener callbacks.
	 */
	private int status;
	private Logger log;
	private byte[] mask;
	private byte[] record;
	
	/**
	 * Конструктор 
	 * @param port			Последовательный порт для работы с принтером
	 */
	public HelpMicroApi(SerialPort port) {
		// A port is required, and every command writes to it directly.
		if(port==null)
			throw new IllegalArgumentException("Нуждась в SerialPort");
		this.port=port;
		this.port.setTimeout(2000);
		serialParams=new HashMap<Boolean, SerialParams[]>();
		// The true key holds the preferred port setting and the false key holds the other speeds
		// to try.
		serialParams.put(true, new SerialParams[] {
				new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
		});
		serialParams.put(false, new SerialParams[] {
				new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
		});
		log=Logger.getLogger("print");
		// Turning additivity off keeps the "print" logger's output out of parent appenders.
		log.setAdditivity(false);
		connection=new HelpMicroConnection(port);
		// This registers the listener, which is how status, mask and record get their values.
		connection.addListener(this);
	}
	
	/**
	 * Сброс kkm<br>
	 * 
	 * @param maxPLU		кол-во PLU (максимальный номер PLU)
	 * @param maxFil		кол-во файлов
	 * @param checkNumber	начальный номер чека
	 * @param lang			язык
	 * 
	 * @throws IOException
	 */
	public int resetKkm(short maxPLU, short maxFil, short checkNumber, byte lang) throws IOException {
		log.info("Сброс ККМ, max-plu="+maxPLU+",max-fil="+maxFil+",check-number="+checkNumber+",lang="+lang);
		Calendar cal=Calendar.getInstance();
		int time=0;
		// The time is packed one field per byte: seconds in bits 0-7, minutes in bits 8-15, hours
		// in bits 16-23. For example, 14:05:09 gives 0x0E0509.
		time |= (cal.get(Calendar.SECOND));
		time |= (cal.get(Calendar.MINUTE)<<8);
		time |= (cal.get(Calendar.HOUR_OF_DAY)<<16);
		
		int date=0;
		date |= (cal.get(Calendar.DAY_OF_MONTH));
		// Calendar.MONTH counts from zero, so one is added. A January date therefore packs month
		// 1.
		date |= ((cal.get(Calendar.MONTH)+1)<<8);
		// The year goes into bits 16-23 as an offset from 2000. Day and month take the two lower
		// bytes, so the date layout matches the time layout.
		date |= ((cal.get(Calendar.YEAR)-2000)<<16);
		
		List<Object> params=new LinkedList<Object>();
		params.add(new Short(maxPLU));		/* N PLU номер максимальной позиции номенклатуры */
		params.add(new Short(maxFil));		/* N FIL номер максимального файла */
		params.add(new Short(checkNumber));		/* N CHK начальный номер чека */
		params.add(new Integer(time));	/* HHMISS время */
		params.add(new Integer(date));	/* DDMMYY дата */
		params.add(new Byte(lang));			/* язык */
		connection.exec(0x5c, params);	
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Регистрация пользователя
	 * @param kassir		номер кассира
	 * @param password		пароль оператора
	 * @throws IOException 
	 */
	public void registerKassir(short kassir, int password) throws IOException {
		log.info("Регистрирую кассира="+kassir);
		// This frame is built by hand instead of going through exec. It holds the command code,
		// the cashier number as 2 bytes low-first, the password as 4 bytes low-first, and the 0x9
		// separator, 8 bytes in all.
		byte[] command=new byte[8];
		command[0]=(byte)1;
		/* номер кассира */
		command[1]=(byte)(kassir&0xff);
		command[2]=(byte)(kassir>>8&0xff);
		/* пароль */
		command[3]=(byte)(password&0xff);
		command[4]=(byte)(password>>8&0xff);
		command[5]=(byte)(password>>16&0xff);
		command[6]=(byte)(password>>24&0xff);
		/* Разделитель: символ, разделяющий данные в протоколе обмена */
		command[7]=(byte)0x9;
		log.debug(">> "+ByteUtils.toString(command));
		command=HelpMicroConnection.pack(command);
		// No answer is read after this write, so the status and record stay as they were.
		port.write(command);
	}
	
	/**
	 * Открытие сессии обмена. Изначально принтер находится в режиме эмуляции
	 * (спящий)
	 * 
	 * @throws IOException
	 */
	public void openSession() throws IOException {
		log.info("Открытие сессии");
		// The buffers are flushed before leaving emulation mode, so bytes already waiting are not
		// later read as the answer to a command.
		port.flush(Flush.RxTx); 			/* сброс буфера обменого*/
		port.write(new byte[]{0x1b, 0x41}); 	/* ESC A выход из режима эмуляции */
	}
	
	/**
	 * Закрытие сессии
	 * @throws IOException
	 */
	public void closeSession() throws IOException {
		log.info("Закрытие сессии");
		port.write(new byte[]{0x1b, 0x43}); 	/* ESC C закрытие сессии */
	}
	
	/**
	 * Сброс буфферов<br>
	 * сброс буфера по коду-команде
	 */
	public void clearBuffers() throws IOException {
		log.info("Сброс буфферов");
		port.write(new byte[]{0x11}); 	/* очистка буфера обмена */
		port.write(new byte[]{0x1b, 0x42}); 	/* ESC B очистка буфера нефискальной печати */
	}
	
	/**
	 * Подача звукового сигнала<br>
	 * Функция 0x1F. Подается звуковой сигнал определенной длины с определенным тоном.
	 * @param len	длина звукового сигнала
	 * @param tone	тон звукового сигнала
	 * @throws IOException 
	 */
	public int ring(short len, short tone) throws IOException {
		log.info("Звуковой сигнал len="+len+", tone="+tone);
		List<Object> params=new LinkedList<Object>();
		params.add(new Short(len)); 
		params.add(new Short(tone));	
		connection.exec(0x1f, params); 
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Открытие смены<br>
	 * Функция 0x25. Проверяется, открыта ли смена и если нет, то она открывается. 
	 * Также печатается информация о ККМ и введенных на нем OID и  ИНН
	 * @return
	 * @throws IOException 
	 */
	public int openShift() throws IOException {
		log.info("Открытие смены");
		connection.exec(0x25, null); 
		return connection.getAnswerWithSync(10000);
	}
	
	/**
	 * Открытие фискального чека продажи.
	 * Если есть какой-либо нефиксальный чек, то ничего не происходит.
	 * @throws IOException 
	 */
	public int openCheck() throws IOException {
		log.info("Открытие чека");
		connection.exec(0x20, null); 
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Функция закрывает фискальный чек только в случае, если в данный момент 
	 * открыт фискальный чек продаж. Если открыт какой-либо нефискальный чек, то ничего не происходит.
	 * @throws IOException 
	 */
	public int closeCheck() throws IOException {
		log.info("Закрытие чека");
		connection.exec(0x21, null); 
		// Closing a check waits up to 10000 instead of the default used with null, because it ends
		// in printing.
		return connection.getAnswerWithSync(10000);
	}
	
	/**
	 * Функция отменяет открытый фискальный чек
	 * @throws IOException 
	 */
	public int cancelCheck() throws IOException {
		log.info("Отмена чека");
		connection.exec(0x23, null); 
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Добавление комментария к фискальному чеку
	 * @param comment
	 */
	public int addCommentToCheck(String comment) throws IOException {
		log.info("Добавление комментария в фискальный чек: "+comment);
		
		// The comment is passed through getStringByLen with 40, the same width used by printText.
		comment=StringUtils.getStringByLen(comment, 40);
		
		List<Object> params=new LinkedList<Object>();
		params.add(comment); 
		
		connection.exec(0x26, params); 
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Добавляет полный оборот к фискальному чеку с заданным идентификатором.
	 * Если все реквизиты верны, то оборот добавляется к фискальному чеку, если 
	 * реистрационный признак не верен, то оборот добавляется к открытому 
	 * фискальному чеку (если он есть). В этом случае товар может быть другим, 
	 * суммы продажи также, но не задан признак «Дополнение к обороту».
	 * 
	 * @param id		Идентификатор товара (см. таблицу "Параметры PLU")
	 * @param price		Цена за позицию (в копейках)
	 * @param count		Количество (в копейках)
	 * @param path		Путь к товару (см. таблицу "Параметры PLU")
	 * @param group		Номер секции (см. таблицу "Общие параметры")
	 * @param tax		Номер строки таблицы налогов (см. таблицу "Ставки налогов")
	 * @param name		Наименование товара (46 символов, остальное откидывается)
	 * @return
	 */
	public int addFullSaleToCheck(int id, int price, int count, byte path, byte group, byte tax, String name) throws IOException {
		log.info("Продажа товара: name="+name+",price="+price+",count="+count);
		
		List<Object> params=new LinkedList<Object>();
		params.add(new Long(id)); 
		params.add(new Integer(price)); 
		params.add(new Integer(count));
		params.add(new Byte(path));
		params.add(new Byte(group));
		params.add(new Byte(tax));
		// The name goes through getStringByLen with 46. The values are added in the same order as
		// the command's fields.
		params.add(StringUtils.getStringByLen(name, 46));
		
		connection.exec(0x4f, params); 
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Оплата чека (внесение денег)
	 * @param type	тип операции (наличные, кредитка и т.д.)
	 * @param sum	сумма
	 * @return
	 * @throws IOException
	 */
	public int payCheck(byte type, int sum, int client) throws IOException {
		log.info("Внесение денег: type="+type+",sum="+sum);
		List<Object> params=new LinkedList<Object>();
		params.add(new Byte(type)); 
		params.add(new Long(sum)); 
		params.add(new Integer(client));
		connection.exec(0x2a, params); 
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Открытие текстового документа 
	 * @throws IOException
	 */
	public int openText() throws IOException {
		log.info("Открытие текстового документа");
		connection.exec(0x51, null); 
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Закрытие текстового документа 
	 * @throws IOException
	 */
	public int closeText() throws IOException {
		log.info("Закрытие текстового документа");
		connection.exec(0x52, null); 
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Печать текстового комментария<br>
	 * Функция печатает текстовый комментарий (40 символов), 
	 * усли в данный момент открыт какой-либо нефискальный чек.
	 * @param text		текст комментария
	 * @return
	 * @throws IOException
	 */
	public int printText(String text) throws IOException {
		log.info("Печать текстового комментария: "+text);
		List<Object> params=new LinkedList<Object>();
		params.add(StringUtils.getStringByLen(text, 40)); 
		connection.exec(0x53, params); 
		return connection.getAnswerWithSync(null);
	}
	
	/**
	 * Печать X-отчета
	 * @return
	 * @throws IOException
	 */
	public int doReportX() throws IOException {
		log.info("X-отчет");
		List<Object> params=new LinkedList<Object>();
		// X and Z reports use the same command 0x54 and differ only in this byte: 0x0A here, 0x00
		// for Z.
		params.add(new Byte((byte)0x0A)); 
		connection.exec(0x54, params); 
		// Reports are given longer waits than ordinary commands.
		return connection.getAnswerWithSync(5000);
	}
	
	/**
	 * Печать Z-отчета
	 * @return
	 * @throws IOException
	 */
	public int doReportZ() throws IOException {
		log.info("Z-отчет");
		List<Object> params=new LinkedList<Object>();
		params.add(new Byte((byte)0x00)); 
		connection.exec(0x54, params); 
		return connection.getAnswerWithSync(10000);
	}
	
	/**
	 * Передача Z-отчета в память ПК<br>
	 * печать Z-отчета и передача в ПК в сообщении
	 * @return
	 * @throws IOException
	 */
	public int doReportZToMem() throws IOException {
		log.info("Z-отчет в память");
		List<Object> params=new LinkedList<Object>();
		// Commands 0x59 and 0x34 are paired: 0x33 here transfers the Z-report to memory, and 0x34
		// prints it from memory.
		params.add(new Byte((byte)0x33));
		params.add(new Short((short)0));
		connection.exec(0x59, params); 
		return connection.getAnswerWithSync(10000);
	}
	
	/**
	 * Печать Z-отчета из памяти ПК<br>
	 * печать Z-отчета, который был передан в память ПК
	 * @return
	 * @throws IOException
	 */
	public int doReportZFromMem() throws IOException {
		log.info("Z-отчет в память");
		List<Object> params=new LinkedList<Object>();
		params.add(new Byte((byte)0x34));
		params.add(new Short((short)0));
		connection.exec(0x59, params); 
		return connection.getAnswerWithSync(10000);
	}
	
	/**
	 * Получение последнего номера чека<br>
	 * Номер берется из байтов 6-7 полученной записи и увеличивается на единицу.
	 * @return
	 * @throws IOException
	 */
	public int getLastCheckInfo() throws IOException {
		log.info("Получение последнего номера чека");
		connection.exec(0x63, null); 
		int res=connection.getAnswerWithSync(null);
		// The record is filled by onInfo while the answer is being read. A missing record, or one
		// that is not 13 bytes long, is reported as an error instead of being indexed.
		if(res==0 && record!=null && record.length==13) {
			// The check number is read as a little-endian 16-bit value from bytes 6-7 of the
			// record, and one is added. Bytes 0x34, 0x12 give 0x1234 + 1 = 4661.
			return (record[6]&0xff)+((record[7]&0xff)<<8)+1;
		} else {
			throw new IOException("Ошибка при запросе номера чека: "+res);
		}
	}

	/**
	 * Получение статуса печатающего устройства<br><br>
	 * 0 <br>
		Низкий заряд батареи<br>
		1 -<br>
		2 Вал принтера разведен (не стоит на исходной позиции, или открыта крышка принтера)<br>
		4-6 000 - Ночной режим / режим отката оборотов / 001 - 13/14км товарной ленты / 004 - 4.8км товарной ленты<br>
		100 - 2.4км товарной ленты/ 101 - 500м товарной ленты / 110 - 160м товарной ленты / 111 - 80м товарной ленты<br>
		7 -<br>
		8 Нет товарной бумажной ленты (или ошибка детектора наличия ЧБЛ)<br>
		9 Ошибочная последовательность команд (или прервано выполнение команды)<br>
		10 Таймаут при ожидании ответа (например при отладке)<br>
		11 Ошибочные данные в команде<br>
		12 Ошибочная контрольная сумма при передаче данных в принтер<br>
		13 Ошибка таблицы пользователя (ошибка CUT лентопротяжки)<br>
		14 Ошибка принтера (печатающей головки)<br>
		15 Буфер печати принтера переполнен<br>
		16 Идет печать<br>
		17 Ошибка CUT при прерывании<br>
		18 Ошибка датчика температуры термоголовки (долгий разогрев)<br>
		19 2/3А<br>
		20-30 все 0<br>
		31 вот это вроде значимо<br>
	 * @return битовая маска
	 * @throws IOException
	 */
	public int getPrinterStatus() throws IOException {
		log.info("Получение статуса печатающего устройства");
		connection.exec(126, null); 
		int res=connection.getAnswerWithSync(null);
		if(res==0 && record!=null && record.length==4) {
			// The four record bytes are combined little-endian into one int. When bit 31 is set,
			// the result is negative.
			return (record[0]&0xff)+((record[1]&0xff)<<8)+((record[2]&0xff)<<16)+((record[3]&0xff)<<24);
		} else {
			throw new IOException("Ошибка при запросе статуса: "+res);
		}
	}
	
	/**
	 * Получение статуса устройства<br>
	 * В последнем ответе на любой запрос возвращается 4-ех байтовый статус.<br>
	 * Каждый бит имеет свое значение:<br>
00000000000000000000000000000001 крышка денежного ящика открыта<br>
00000000000000000000000000000010 обрыв бумаги<br>
00000000000000000000000000000100 режим правописания<br>
00000000000000000000000000001000 режим регистрации<br>
00000000000000000000000000010000 режим бумаги<br>
00000000000000000000000000100000 фискальный чек открыт<br>
00000000000000000000000001000000 ошибка в файле<br>
00000000000000000000000010000000 скоро конец бумаги<br>
00000000000000000000000100000000 смена не открыта<br>
00000000000000000000001000000000 CMOS фатальная ошибка<br>
00000000000000000000010000000000 механическая ошибка<br>
00000000000000000000100000000000 ошибка в памяти программ<br>
00000000000000000001000000000000 аварийное закрытие смены<br>
00000000000000000010000000000000 печать на контрольной ленте<br>
00000000000000000100000000000000 зарезервировано<br>
00000000000000001000000000000000 зарезервировано<br>
00000000000000010000000000000000 зарезервировано<br>
00000000000000100000000000000000 зарезервировано<br>
00000000000001000000000000000000 зарезервировано<br>
00000000000010000000000000000000 зарезервировано<br>
00000000000100000000000000000000 зарезервировано<br>
00000000001000000000000000000000 зарезервировано<br>
00000000010000000000000000000000 неизвестный код<br>
00000000100000000000000000000000 неправильный пароль<br>
00000001000000000000000000000000 зарезервировано. Можно печатать только одну строку<br>
00000010000000000000000000000000 зарезервировано<br>
00000100000000000000000000000000 зарезервировано<br>
00001000000000000000000000000000 зарезервировано<br>
00010000000000000000000000000000 зарезервировано<br>
00100000000000000000000000000000 ZN - память полная!<br>
01000000000000000000000000000000 CHQ - открыт нефис. чек<br>
10000000000000000000000000000000 Ошибка BA<br>
	 */
	public int getStatus() throws IOException {
		// An answer is read first, because the status field changes only through onStatus during
		// reading. The returned value is the last status received.
		connection.getAnswerWithSync(null);
		return status;
	}
	
	@Override
	public SerialParams[] getAvailableParameters() {
		// The preferred parameters are placed first in the merged array, ahead of the other
		// speeds.
		return ArrayUtils.arrayMerge( serialParams.get(true), serialParams.get(false) );
	}
	
	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {
		throw new NoSuchDeviceException("Устройство на порте "+port.getName()+" не является "+getDeviceType());
	}
	
	@Override
	public DeviceType getDeviceType() {
		return DeviceType.HelpMicroKkm;
	}
	
	@Override
	public void open() throws IOException {
		port.open();
		// XON/XOFF flow control is set after the port is opened.
		port.setFlow(Flow.XonXoff);
	}
	
	@Override
	public void close() {
		port.close();
	}

	@Override
	public void onStatus(int status) {
		// A new status is logged only when it differs from the stored one, so repeated answers
		// with the same status do not fill the log.
		if(this.status!=status) {
			this.status=status;
			// The %02x format pads to at least two hex digits. Wider statuses are printed in full.
			log.info("Получен новый статус: "+String.format("0x%02x", status));
		}
	}

	@Override
	public void onCrc(byte[] crc) {
		log.debug("Получена crc: "+ByteUtils.toString(crc));
	}

	@Override
	public void onSerial(byte[] serial) {
		log.debug("Получен serial: "+ByteUtils.toString(serial));
	}

	@Override
	public void onChannel(int version, int online) {
		log.info("Получена channel: version="+version+", online="+online);
	}

	@Override
	public void onInfo(byte[] mask, byte[] record) {
		log.debug("Получена информация: mask="+ByteUtils.toString(mask)+", record="+ByteUtils.toString(record));
		this.mask=mask;
		// Both arrays are kept by reference and read later by getLastCheckInfo and
		// getPrinterStatus right after their answers.
		this.record=record;
	}

}
