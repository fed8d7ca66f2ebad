package ru.torteza.hardware.device.print.kkm.helpmicro;

/**
 * Получатель пакетов ответа ККМ, разобранных HelpMicroConnection.
 */
public interface HelpMicroConnectionListener {

	/** 4-байтовый статус устройства */
	void onStatus(int status);

	/** контрольная сумма */
	void onCrc(byte[] crc);

	/** заводской номер */
	void onSerial(byte[] serial);

	/** версия протокола и признак связи */
	void onChannel(int version, int online);

	/** маска полей и запись данных */
	void onInfo(byte[] mask, byte[] record);
}
