/*
 * Serializable record of a single payment in a pack: id and doc numbers, a date, three sums and a
 * map of entered values. It only stores values; every field defaults to 0 or null except the map.
 */
package ru.torteza.app.session;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.Sum;

/**
 * Один платеж пакета: введенные данные (ключ - InputElement и др.), суммы, номер операции, номер
 * чека и дата.
 */
public class Payment implements Serializable {

	static final long	serialVersionUID	= 1L;

	private int					id;

	private int					doc;

	private Date				date;

	private Sum					sumOut;

	private Sum					sumСomm;

	private Sum					operationSum;

	/**
	 * Starts as an empty HashMap, so values can be put without calling setData first. setData
	 * replaces the instance. Because values are typed Object, each one must be serializable for
	 * the payment to serialize.
	 */
	private Map<String, Object>	data	= new HashMap<String, Object>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDoc() {
		return doc;
	}

	public void setDoc(int doc) {
		this.doc = doc;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Sum getSumOut() {
		return sumOut;
	}

	public void setSumOut(Sum sumOut) {
		this.sumOut = sumOut;
	}

	public Sum getSumСomm() {
		return sumСomm;
	}

	public void setSumСomm(Sum sumСomm) {
		this.sumСomm = sumСomm;
	}

	public Sum getOperationSum() {
		return operationSum;
	}

	public void setOperationSum(Sum operationSum) {
		this.operationSum = operationSum;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
