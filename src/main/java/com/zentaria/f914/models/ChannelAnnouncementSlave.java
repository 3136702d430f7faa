package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import lombok.Data;

/**
 * A secondary article of a channel announcement (a Slave element inside Slaves).
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelAnnouncementSlave {
    @XmlElement(name = "MsgId")
    private String msgId;
    @XmlElement(name = "Title")
    private String title;
    @XmlElement(name = "ImgUrl")
    private String imgUrl;
    @XmlElement(name = "Document")
    private String document;
    @XmlElement(name = "Link")
    private String link;
    @XmlElement(name = "Company")
    private String company;
    @XmlElement(name = "PublishTime")
    private String publishTime;
    @XmlElement(name = "OpenStartTime")
    private String openStartTime;
    @XmlElement(name = "OpenHours")
    private String openHours;
}
