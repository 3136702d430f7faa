/*
 * A mutable data holder for one roster operation. It carries target and sender/recipient
 * identifiers, a type, a subscription value, an operation type, an optional add-way value, a
 * timestamp and an integer sort key. Lombok generates accessors, toString, and equals/hashCode
 * over all ten fields.
 */
package com.zentaria.f914.models;

import java.sql.Timestamp;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class OpRoster {
    private String targetJid;
    private String targetName;
    private String fromJid;
    private String toJid;
    private String type;
    private String subscription;
    private String opType;
    private String addWay;
    private Timestamp datetime;
    private int orderBy;

    /**
     * Arguments arrive in a different order from the field declarations: datetime comes before
     * opType and subscription. Callers must pass them positionally in this order.
     */
    public OpRoster(String targetJid, String targetName, String fromJid, String toJid, String type, Timestamp datetime, String opType, String subscription, String addWay, int orderBy) {
        this.targetJid = targetJid;
        this.targetName = targetName;
        this.fromJid = fromJid;
        this.toJid = toJid;
        this.type = type;
        this.subscription = subscription;
        this.opType = opType;
        this.addWay = addWay;
        this.orderBy = orderBy;
        this.datetime = datetime;
    }

    /**
     * Same as the full constructor but without addWay, which stays null.
     */
    public OpRoster(String targetJid, String targetName, String fromJid, String toJid, String type, Timestamp datetime, String opType, String subscription, int orderBy) {
        this.targetJid = targetJid;
        this.targetName = targetName;
        this.fromJid = fromJid;
        this.toJid = toJid;
        this.type = type;
        this.subscription = subscription;
        this.opType = opType;
        this.orderBy = orderBy;
        this.datetime = datetime;
    }
}
