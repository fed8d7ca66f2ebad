/*
 * Carries one weather forecast reading as a JAXB-bound value in which every field maps to an XML
 * attribute with a short name; the class is also Java-serializable. Values are set through the
 * all-fields constructor or the setters and read back through matching getters.
 */
package ru.torteza.reference.weather;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the private fields directly, so getters and setters take
 * no part in the XML form.
 */
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name = "Weather")
public class Weather implements Serializable{
    /**
     * The attribute names, not the Java field names, define the XML format; renaming a field is
     * harmless, changing a name value is not.
     */
    @XmlAttribute(name="fd")
    private Date forecastDate;
   
    @XmlAttribute(name="wc")
    private String weatherCode;
   
    /**
     * Primitive short fields stay 0 when the attribute is absent on unmarshalling, so a missing
     * value cannot be told apart from a real zero.
     */
    @XmlAttribute(name="temp")
    private short tempc;
    
    @XmlAttribute(name="speed")
    private short windSpeedKmph;
    
    @XmlAttribute(name="degree")
    private short winddirDegree;
    
    @XmlAttribute(name="point")
    private String winddir16Point;
    
    @XmlAttribute(name="maxc")
    private short tempMaxc;
    
    @XmlAttribute(name="minc")
    private short tempMinc;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public Weather() {
    }
    
    /**
     * Five of the eight parameters are short, so swapping two of them still compiles; arguments
     * must follow the parameter list exactly.
     */
    public Weather(Date forecastDate, String weatherCode, short tempc, short windSpeedKmph, short winddirDegree, String winddir16Point, short tempMaxc, short tempMinc) {
        this.forecastDate = forecastDate;
        this.weatherCode = weatherCode;
        this.tempc = tempc;
        this.windSpeedKmph = windSpeedKmph;
        this.winddirDegree = winddirDegree;
        this.winddir16Point = winddir16Point;
        this.tempMaxc = tempMaxc;
        this.tempMinc = tempMinc;
    }

    public Date getForecastDate() {
        return forecastDate;
    }

    public void setForecastDate(Date forecastDate) {
        this.forecastDate = forecastDate;
    }

    public String getWeatherCode() {
        return weatherCode;
    }

    public void setWeatherCode(String weatherCode) {
        this.weatherCode = weatherCode;
    }

    public short getTempc() {
        return tempc;
    }

    public void setTempc(short tempc) {
        this.tempc = tempc;
    }

    public short getWindSpeedKmph() {
        return windSpeedKmph;
    }

    public void setWindSpeedKmph(short windSpeedKmph) {
        this.windSpeedKmph = windSpeedKmph;
    }

    public short getWinddirDegree() {
        return winddirDegree;
    }

    public void setWinddirDegree(short winddirDegree) {
        this.winddirDegree = winddirDegree;
    }

    public String getWinddir16Point() {
        return winddir16Point;
    }

    public void setWinddir16Point(String winddir16Point) {
        this.winddir16Point = winddir16Point;
    }

    public short getTempMaxc() {
        return tempMaxc;
    }

    public void setTempMaxc(short tempMaxc) {
        this.tempMaxc = tempMaxc;
    }

    public short getTempMinc() {
        return tempMinc;
    }

    public void setTempMinc(short tempMinc) {
        this.tempMinc = tempMinc;
    }

    @Override
    public String toString() {
        return "Weather{" + "forecastDate=" + forecastDate + ", weatherCode=" + weatherCode + ", tempc=" + tempc + ", windSpeedKmph=" + windSpeedKmph + ", winddirDegree=" + winddirDegree + ", winddir16Point=" + winddir16Point + ", tempMaxc=" + tempMaxc + ", tempMinc=" + tempMinc + '}';
    }
    
    
}
