package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB binds the private fields directly, so the getters and setters play no
 * part in the XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Banner")
public class Banner implements Serializable {

    /**
     * Changing this value stops previously serialized Banner instances from deserializing. Promo
     * uses the same number, but each class's id is checked on its own.
     */
    static final long serialVersionUID = 1286502202271864338L;
    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "pos")
    private String position;
    @XmlAttribute(name = "iface")
    private String iface;
    @XmlAttribute(name = "url")
    private String url;
    @XmlAttribute(name = "site")
    private String site;
    /**
     * JAXB writes and reads java.util.Date attributes as xs:dateTime text.
     */
    @XmlAttribute(name = "begin")
    private Date begin;
    @XmlAttribute(name = "end")
    private Date end;
    /**
     * A primitive long, so a missing crc attribute leaves 0. The same holds for popupCrc, weight
     * and id.
     */
    @XmlAttribute(name = "crc")
    private long crc;
    @XmlAttribute(name = "w")
    private int weight;
    /**
     * Integer rather than int, so an absent sid stays null instead of becoming 0. The same holds
     * for referSid, st and label.
     */
    @XmlAttribute(name = "sid")
    private Integer idService;
    @XmlAttribute(name = "referSid")
    private Integer idReferService;
    @XmlAttribute(name = "popupUrl")
    private String popupUrl;
    @XmlAttribute(name = "popupCrc")
    private long popupCrc;
    @XmlAttribute(name = "exclusive")
    private boolean exclusive;
    /**
     * The list is kept as raw text such as "56,23,123" and is not split or validated here. Callers
     * parse it.
     */
    @XmlAttribute(name = "services")
    private String services; // строка вида 56,23,123
    @XmlAttribute(name = "st")
    private Integer showTime;
    @XmlAttribute(name = "label")
    private Integer label;
    /**
     * A missing video attribute reads as false, as does a missing exclusive.
     */
    @XmlAttribute(name = "video")
    private boolean video;

    /**
     * @return the idReferService
     */
    public Integer getIdReferService() {
        return idReferService;
    }

    /**
     * @param idReferService the idReferService to set
     */
    public void setIdReferService(Integer idReferService) {
        this.idReferService = idReferService;
    }

    /**
     * @return the exclusive
     */
    public boolean isExclusive() {
        return exclusive;
    }

    /**
     * @param exclusive the exclusive to set
     */
    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    /**
     * @return the popupCrc
     */
    public long getPopupCrc() {
        return popupCrc;
    }

    /**
     * @param popupCrc the popupCrc to set
     */
    public void setPopupCrc(long popupCrc) {
        this.popupCrc = popupCrc;
    }

    /**
     * @return the popupUrl
     */
    public String getPopupUrl() {
        return popupUrl;
    }

    /**
     * @param popupUrl the popupUrl to set
     */
    public void setPopupUrl(String popupUrl) {
        this.popupUrl = popupUrl;
    }

    /**
     * @return the begin
     */
    public Date getBegin() {
        return begin;
    }

    /**
     * @param begin the begin to set
     */
    public void setBegin(Date begin) {
        this.begin = begin;
    }

    /**
     * @return the crc
     */
    public long getCrc() {
        return crc;
    }

    /**
     * @param crc the crc to set
     */
    public void setCrc(long crc) {
        this.crc = crc;
    }

    /**
     * @return the end
     */
    public Date getEnd() {
        return end;
    }

    /**
     * @param end the end to set
     */
    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the idService
     */
    public Integer getIdService() {
        return idService;
    }

    /**
     * @param idService the idService to set
     */
    public void setIdService(Integer idService) {
        this.idService = idService;
    }

    /**
     * @return the position
     */
    public String getPosition() {
        return position;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * @return the site
     */
    public String getSite() {
        return site;
    }

    /**
     * @param site the site to set
     */
    public void setSite(String site) {
        this.site = site;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the weight
     */
    public int getWeight() {
        return weight;
    }

    /**
     * @param weight the weight to set
     */
    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * @return the iface
     */
    public String getIface() {
        return iface;
    }

    /**
     * @param iface the iface to set
     */
    public void setIface(String iface) {
        this.iface = iface;
    }

    /**
     * @return the services
     */
    public String getServices() {
        return services;
    }

    /**
     * @param services the services to set
     */
    public void setServices(String services) {
        this.services = services;
    }

    public Integer getShowTime() {
        return showTime;
    }

    public void setShowTime(Integer showTime) {
        this.showTime = showTime;
    }

    public Integer getLabel() {
        return label;
    }

    public void setLabel(Integer label) {
        this.label = label;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    /**
     * Lists every field, including the dates in Date.toString form.
     */
    @Override
    public String toString() {
        return "Banner{" + "id=" + id + ", position=" + position + ", iface=" + iface + ", url=" + url + ", site=" + site + ", begin=" + begin + ", end=" + end + ", crc=" + crc + ", weight=" + weight + ", idService=" + idService + ", idReferService=" + idReferService + ", popupUrl=" + popupUrl + ", popupCrc=" + popupCrc + ", exclusive=" + exclusive + ", services=" + services + ", showTime=" + showTime + ", label=" + label + ", video=" + video + '}';
    }
}
