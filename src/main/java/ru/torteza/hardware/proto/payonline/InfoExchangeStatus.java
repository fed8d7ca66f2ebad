/*
 * Mutable snapshot of an exchange status: a message count, a reading-status code, the number and
 * date of the first message, and six boolean flags. It has no logic beyond getters, setters and a
 * toString that prints all ten fields. equals and hashCode are not overridden, so two instances
 * compare by identity. The Date is stored and returned by reference, so a caller that changes it
 * afterwards also changes this object. Every field starts at its Java default (0, false or null)
 * until a setter is called.
 */
package ru.torteza.hardware.proto.payonline;

import java.util.Date;

public class InfoExchangeStatus {
	private int messageQuantity;
	private int readingMessageStatus;
	private int firstMessageNumber;
	/**
	 * The same Date object passes in and out; no copy is made.
	 */
	private Date firstMessageDate;
	private boolean transportConnectionExist;
	private boolean ofdMessageExist;
	private boolean waitingAnswer;
	private boolean ofdCommandExist;
	private boolean connactionChanged;
	private boolean waitingCommandAnswer;
	
	public int getMessageQuantity() {
		return messageQuantity;
	}
	public void setMessageQuantity(int messageQuantity) {
		this.messageQuantity = messageQuantity;
	}
	
		
	/**
	 * Prints every field, including those whose getters come later in the class.
	 */
	@Override
	public String toString() {
		return "InfoExchangeStatus{messageQuantity=" + messageQuantity + ", readingMessageStatus=" + readingMessageStatus
				+ ", firstMessageNumber=" + firstMessageNumber + ", firstMessageDate=" + firstMessageDate
				+ ", transportConnectionExist=" + transportConnectionExist + ", ofdMessageExist=" + ofdMessageExist
				+ ", waitingAnswer=" + waitingAnswer + ", ofdCommandExist=" + ofdCommandExist
				+ ", connactionChanged=" + connactionChanged + ", waitingCommandAnswer=" + waitingCommandAnswer + '}';
	}
	
	public boolean isTransportConnectionExist() {
		return transportConnectionExist;
	}
	public void setTransportConnectionExist(boolean transportConnectionExist) {
		this.transportConnectionExist = transportConnectionExist;
	}
	public boolean isOfdMessageExist() {
		return ofdMessageExist;
	}
	public void setOfdMessageExist(boolean ofdMessageExist) {
		this.ofdMessageExist = ofdMessageExist;
	}
	public boolean isWaitingAnswer() {
		return waitingAnswer;
	}
	public void setWaitingAnswer(boolean waitingAnswer) {
		this.waitingAnswer = waitingAnswer;
	}
	public boolean isOfdCommandExist() {
		return ofdCommandExist;
	}
	public void setOfdCommandExist(boolean ofdCommandExist) {
		this.ofdCommandExist = ofdCommandExist;
	}
	public boolean isConnactionChanged() {
		return connactionChanged;
	}
	public void setConnactionChanged(boolean connactionChanged) {
		this.connactionChanged = connactionChanged;
	}
	public boolean isWaitingCommandAnswer() {
		return waitingCommandAnswer;
	}
	public void setWaitingCommandAnswer(boolean waitingCommandAnswer) {
		this.waitingCommandAnswer = waitingCommandAnswer;
	}
	public int getReadingMessageStatus() {
		return readingMessageStatus;
	}
	public void setReadingMessageStatus(int readingMessageStatus) {
		this.readingMessageStatus = readingMessageStatus;
	}
	public int getFirstMessageNumber() {
		return firstMessageNumber;
	}
	public void setFirstMessageNumber(int firstMessageNumber) {
		this.firstMessageNumber = firstMessageNumber;
	}
	public Date getFirstMessageDate() {
		return firstMessageDate;
	}
	public void setFirstMessageDate(Date firstMessageDate) {
		this.firstMessageDate = firstMessageDate;
	}
	
	
}
