/*
 * Binds an announcement content XML element: message id, type, one master entry and a wrapped list
 * of slave entries.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * With FIELD access JAXB reads the annotated private fields directly, so the plain getters and
 * setters below are not part of the mapping.
 */
@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelAnnouncementContent {
    @XmlElement(name = "MSGID")
    private String msgId;

    @XmlElement(name = "TYPE")
    private String type;

    @XmlElement(name = "Master")
    private ChannelAnnouncementMaster master;

    /**
     * Slaves is the wrapper element and each list entry is a Slave child, producing Slaves
     * containing Slave elements.
     */
    @XmlElementWrapper(name = "Slaves")
    @XmlElement(name = "Slave")
    private List<ChannelAnnouncementSlave> slaves;

    public String getMsgId() { return msgId; }
    public void setMsgId(String msgId) { this.msgId = msgId; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public ChannelAnnouncementMaster getMaster() { return master; }
    public void setMaster(ChannelAnnouncementMaster master) { this.master = master; }

    public List<ChannelAnnouncementSlave> getSlaves() { return slaves; }
    public void setSlaves(List<ChannelAnnouncementSlave> slaves) { this.slaves = slaves; }
}
