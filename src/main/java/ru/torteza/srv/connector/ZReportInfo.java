/*
 * Serializable bean holding the figures of one cash register Z-report, mapped to XML through JAXB
 * field access. Every scalar field is written as an XML attribute under the name shown in its
 * annotation. The attributes map carries no annotation, so JAXB maps it by its default field
 * rules. The getters and setters hold no logic, and toString gives a one-line dump for logs.
 */
package ru.torteza.srv.connector;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 Информация по пробитию Z-отчета ккм.
 **/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZReportInfo")
public class ZReportInfo implements Serializable {

	/**
	 * Fixed stream version for Java serialization; changing it makes already serialized instances
	 * fail to deserialize.
	 */
	static final long serialVersionUID = 9189800779114115224L;

	@XmlAttribute(name = "regSum")
	private long regSum;

	@XmlAttribute(name = "cashSum")
	private long cashSum;

	@XmlAttribute(name = "saleCount")
	private long saleCount;

	@XmlAttribute(name = "inkass")
	private long inkass;

	@XmlAttribute(name = "revenue")
	private long revenue;

	@XmlAttribute(name = "total")
	private long total;

	/**
	 * JAXB writes a Date attribute as an xsd:dateTime value; null leaves the attribute out.
	 */
	@XmlAttribute(name = "date")
	private Date date;

	@XmlAttribute(name = "kkmSerial")
	private String kkmSerial;

	@XmlAttribute(name = "doc")
	private long doc;

	@XmlAttribute(name = "kkmId")
	private String kkmId;


	/**
	 * Null until setAttributes is called.
	 */
	private Map<String, String> attributes;




	public long getRegSum() {
		return regSum;
	}

	public void setRegSum(long regSum) {
		this.regSum = regSum;
	}

	public long getCashSum() {
		return cashSum;
	}

	public void setCashSum(long cashSum) {
		this.cashSum = cashSum;
	}

	public long getSaleCount() {
		return saleCount;
	}

	public void setSaleCount(long saleCount) {
		this.saleCount = saleCount;
	}

	public long getInkass() {
		return inkass;
	}

	public void setInkass(long inkass) {
		this.inkass = inkass;
	}

	public long getRevenue() {
		return revenue;
	}

	public void setRevenue(long revenue) {
		this.revenue = revenue;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getKkmSerial() {
		return kkmSerial;
	}

	public void setKkmSerial(String kkmSerial) {
		this.kkmSerial = kkmSerial;
	}

	public long getDoc() {
		return doc;
	}

	public void setDoc(long doc) {
		this.doc = doc;
	}

	public String getKkmId() {
		return kkmId;
	}
	public void setKkmId(String kkmId) {
		this.kkmId = kkmId;
	}

	/**
	 * Returns the stored map itself, so changes made through it alter this object.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		// Null fields print as "null", and the map is put on its own line.
		return "ZReportInfo{" +
		"kkmId=" + kkmId +
		", regSum=" + regSum +
		", cashSum=" + cashSum +
		", saleCount=" + saleCount +
		", inkass=" + inkass +
		", revenue=" + revenue +
		", total=" + total +
		", date=" + date +
		", kkmSerial=" + kkmSerial +
		", doc=" + doc +
		",\nattrs=" + attributes +
		'}';
	}
}
