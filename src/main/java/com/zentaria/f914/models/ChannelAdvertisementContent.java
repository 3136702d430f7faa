package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Channel advertisement message body: <content><TYPE>advertisement</TYPE><TITLE/><DOCUMENT/>
 * <LINK/><IMGURL/><PUBLISHTIME/></content>.
 */
@Data
@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelAdvertisementContent {
    @XmlElement(name = "TITLE")
    private String title;
    @XmlElement(name = "DOCUMENT")
    private String document;
    @XmlElement(name = "LINK")
    private String link;
    @XmlElement(name = "IMGURL")
    private String imgUrl;
    @XmlElement(name = "PUBLISHTIME")
    private String publishTime;
}
