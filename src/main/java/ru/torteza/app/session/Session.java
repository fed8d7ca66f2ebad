/*
 * Holds the terminal's payment session state (the current and related packs, keeper, last payment,
 * flags and template state) as one shared object that survives restarts. getInstance loads it from
 * data/session.obj under the terminal directory, or creates an empty one. Some setters write the
 * whole object back at once through flush, while others only change memory and reach disk with the
 * next flush.
 */
package ru.torteza.app.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.state.PaymentTemplateState;
import ru.torteza.cash.Keeper;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.FileUtil;

/**
 * Сессионные данные
 *
 */
public class Session implements Serializable {

	/**
	 * Must match the value in an existing session.obj; on a mismatch readData silently starts an
	 * empty session.
	 */
	static final long	serialVersionUID	= -4495148522818657247L;

	/** Сессия природы единоличной */
	private static Session	instance;

	/** Сам пакет */
	private Pack	pack				= new Pack();

	private Keeper 								currentKeeper;

	private Operation							lastPayment;
	
	private Date changeDate;
	
	private Pack lastPack;

	private Pack correctPack;
	
	private boolean paymentAddedToQueue;
	
	private boolean onlinePaymentStart;
	
	private PaymentTemplateState paymentTemplateState;

	private Session() {
	}

	/**
	 * Synchronized so the file is read only once; readData never returns null.
	 */
	public static synchronized Session getInstance() {
		if (instance == null) {
			instance = readData();
		}

		return instance;
	}

	public Pack getPack() {
		return pack;
	}

	/**
	 * Rejects null, so getPack stays non-null as long as the session was created here or stored
	 * with a pack.
	 */
	public void setPack(Pack pack) {

		if (pack == null) {
			throw new IllegalArgumentException("Pack cant be null");
		}

		this.pack = pack;
		flush();
	}
	
	public Pack getCorrectPack() {
		return correctPack;
	}

	public void setCorrectPack(Pack correctPack) {
		this.correctPack = correctPack;
		flush();
	}

	public Keeper getCurrentKeeper() {
		return currentKeeper;
	}

	public void setCurrentKeeper(Keeper currentKeeper) {
		this.currentKeeper = currentKeeper;
		flush();
	}

	public Operation getLastPayment() {
		return lastPayment;
	}

	/**
	 * setLastPayment, setChangeDate, setLastPack and setOnlinePaymentStart do not flush; their
	 * values are lost on restart unless another flushing setter runs first.
	 */
	public void setLastPayment(Operation lastPayment) {
		this.lastPayment = lastPayment;
	}

	public Date getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(Date changeDate) {
		this.changeDate = changeDate;
	}

	public Pack getLastPack() {
		return lastPack;
	}

	public void setLastPack(Pack lastPack) {
		this.lastPack = lastPack;
	}

	public boolean isPaymentAddedToQueue() {
		return paymentAddedToQueue;
	}

	public void setPaymentAddedToQueue(boolean paymentAddedToQueue) {
		this.paymentAddedToQueue = paymentAddedToQueue;
		this.flush();
	}

	public boolean isOnlinePaymentStart() {
		return onlinePaymentStart;
	}

	public void setOnlinePaymentStart(boolean onlinePaymentStart) {
		this.onlinePaymentStart = onlinePaymentStart;
	}

	/**
	 * Creates the state on first access, including for a session read from disk without it, and
	 * persists it at once.
	 */
	public PaymentTemplateState getPaymentTemplateState() {
		if(paymentTemplateState == null){
			paymentTemplateState = new PaymentTemplateState();
			flush();
		}
		return paymentTemplateState;
	}

	/**
	 * Unlike the Z-report loader, the fallback session here is not written to disk; the file is
	 * first written by the next flush. Read errors log only the exception message.
	 */
	private static Session readData() {

		Logger log = Logger.getLogger("app");
		log.setAdditivity(false);
		log.info("*************** Начинаю чтение сессионных данных ***************");
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		Session s = null;

		try {
			fis = new FileInputStream(FileUtil.checkFile(SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "session.obj"));
			ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			if (obj instanceof Session) {
				s = (Session) obj;
			}
		} catch (Exception ex) {
			log.info(ex.getMessage());
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception ex) {
					System.out.println(ex);
				}
			} else {
				FileUtil.close(fis);
			}
		}

		if (s == null) {
			s = new Session();
		}
		log.info("********************* Закончил чтение *********************");
		return s;
	}

	/**
	 * Writes to session.obj.tmp, syncs it to disk, then atomically replaces session.obj, so a
	 * failed write leaves the previous file intact. Errors are logged and not rethrown.
	 */
	public void flush() {
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try {
			String path = SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "session.obj";
			fos = new FileOutputStream(FileUtil.checkFile(path + ".tmp"));
			fos.getChannel().force(true);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			oos.flush();
			fos.getFD().sync();
			oos.close();
			Files.move(Paths.get(path + ".tmp"), Paths.get(path), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception ex) {
			Logger log = Logger.getLogger("app");
			log.setAdditivity(false);
			log.error(ex, ex);
		} finally {
			// Errors while closing a second time are ignored; on success the stream was already
			// closed above.
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
				}
			} else {
				FileUtil.close(fos);
			}
		}
	}

}
