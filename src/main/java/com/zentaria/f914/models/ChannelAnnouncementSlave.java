package com.zentaria.f914.models;

/**
 * A secondary article of a channel announcement (a Slave element inside Slaves); it carries the
 * same elements as the main article.
 */
public class ChannelAnnouncementSlave extends ChannelAnnouncementMaster {
}
