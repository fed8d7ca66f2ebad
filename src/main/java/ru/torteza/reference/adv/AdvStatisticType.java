/*
 * Lists the kinds of advertising statistic event, such as banner clicks and shows, checks,
 * presents and movie shows; JAXB maps each constant to the XML string in its @XmlEnumValue, which
 * matches its name.
 */
package ru.torteza.reference.adv;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum AdvStatisticType {
    @XmlEnumValue("BannerClick") BannerClick,
    @XmlEnumValue("BannerShow") BannerShow,
    @XmlEnumValue("Check") Check,
    @XmlEnumValue("Present") Present,
    @XmlEnumValue("MovieShowInMenu") MovieShowInMenu,
    @XmlEnumValue("MovieShowInService") MovieShowInService,
    @XmlEnumValue("UncompletedMovieShow") UncompletedMovieShow,
    @XmlEnumValue("BannerShowAndPayment") BannerShowAndPayment,;
}
