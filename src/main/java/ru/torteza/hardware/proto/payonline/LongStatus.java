/*
 * Mutable record combining firmware version, build number and build date, check number, number,
 * INN value, a nested Status and a date. equals compares the strings and the nested Status
 * null-safely, plus checkNumber, inn and softwareBuildFr. number is not compared, and date is
 * compared only by whether it is null. toString omits inn, date and the build date.
 */
package ru.torteza.hardware.proto.payonline;

import java.util.Date;

public class LongStatus {
	private String softwareVersionFr;
	private int softwareBuildFr;
	private String softwareDateBuildFr;
	private int checkNumber;
	private int number;
	private long inn;
	/**
	 * Compared in equals through Status.equals.
	 */
	private Status shortStatus;
	private Date date;
	
	public int getCheckNumber() {
		return checkNumber;
	}
	/**
	 * The parameter named docNumber is stored as checkNumber.
	 */
	public void setCheckNumber(int docNumber) {
		this.checkNumber = docNumber;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public Status getShortStatus() {
		return shortStatus;
	}
	public void setShortStatus(Status fsStatus) {
		this.shortStatus = fsStatus;
	}
	public int getSoftwareBuildFr() {
		return softwareBuildFr;
	}
	public void setSoftwareBuildFr(int softwareBuild) {
		this.softwareBuildFr = softwareBuild;
	}
	public String getSoftwareVersionFr() {
		return softwareVersionFr;
	}
	public void setSoftwareVersionFr(String softwareVersion) {
		this.softwareVersionFr = softwareVersion;
	}
	public long getInn() {
		return inn;
	}
	public void setInn(long inn) {
		this.inn = inn;
	}
	public String getSoftwareDateBuildFr() {
		return softwareDateBuildFr;
	}
	public void setSoftwareDateBuildFr(String softwareDateBuild) {
		this.softwareDateBuildFr = softwareDateBuild;
	}
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	@Override
	public boolean equals(Object obj) {
		// null and objects of any other type give false.
		if(obj instanceof LongStatus) {
			LongStatus ls = (LongStatus) obj;
			// Two non-null dates count as equal whatever their values.
			if((date != null && ls.date == null) || (date == null && ls.date != null))
				return false;
			if((shortStatus != null && ls.shortStatus == null) || (shortStatus == null && ls.shortStatus != null) || (shortStatus != null && !shortStatus.equals(ls.shortStatus)))
				return false;
			if((softwareDateBuildFr != null && ls.softwareDateBuildFr == null) || (softwareDateBuildFr == null && ls.softwareDateBuildFr != null) || (softwareDateBuildFr != null && !softwareDateBuildFr.equals(ls.softwareDateBuildFr)))
				return false;
			if((softwareVersionFr != null && ls.softwareVersionFr == null) || (softwareVersionFr == null && ls.softwareVersionFr != null) || (softwareVersionFr != null && !softwareVersionFr.equals(ls.softwareVersionFr)))
				return false;
			// number is not part of the comparison.
			return checkNumber == ls.checkNumber && inn == ls.inn && softwareBuildFr == ls.softwareBuildFr;
		}
		return false;
	}
		
	@Override
	public String toString() {
		return "LongStatus[software-fr=" + softwareVersionFr + ",build-fr="+softwareBuildFr+",check-number=" + checkNumber + ",number=" + number + ",short-status"+shortStatus+"]";
	}
}
