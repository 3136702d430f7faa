/*
 * Maps one XML "content" element to a flat bean: each field binds to a child element of the same
 * uppercase name, and an element missing from the XML leaves its field null. Every field holds
 * plain text except MONEY and RECORDS, which bind to nested element structures. Lombok supplies
 * the accessors, equals, hashCode and toString.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;

/**
 * Because access is FIELD, JAXB reads and writes the fields directly, so the Lombok-generated
 * getters and setters are not also bound as properties.
 */
@Data
@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
public class Content {

  @XmlElement(name = "TYPE")
  private String TYPE;

  @XmlElement(name = "LEVEL")
  private String LEVEL;

  /**
   * The adapter trims this value and collapses each inner whitespace run to one space on
   * unmarshal, so "  a \n  b " becomes "a b"; the other text fields keep whitespace as written.
   */
  @XmlElement(name = "STRING")
  @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
  private String STRING;

  @XmlElement(name = "CONTENT")
  private String CONTENT;

  @XmlElement(name = "ATTACHMENT")
  private String ATTACHMENT;

  @XmlElement(name = "TITLE")
  private String TITLE;

  @XmlElement(name = "AITYPE")
  private String AITYPE;

  @XmlElement(name = "DATA")
  private String DATA;

  @XmlElement(name = "DOCUMENT")
  private String DOCUMENT;

  // notice link
  @XmlElement(name = "LINK")
  private String LINK;

  // notice url
  @XmlElement(name = "URL")
  private String URL;

  // notice message body content view type
  @XmlElement(name = "NOTICE_TYPE")
  private String NOTICE_TYPE;

  // notice message body content view height
  @XmlElement(name = "VIEW_HEIGHT")
  private String VIEW_HEIGHT;

  /**
   * Bound as a nested element of type NoticeMoney rather than as text.
   */
  @XmlElement(name = "MONEY")
  private NoticeMoney MONEY;

  @XmlElement(name = "RECORDS")
  private NoticeRecords RECORDS;

  @XmlElement(name = "MSGID")
  private String MSGID;

  @XmlElement(name = "SENDID")
  private String SENDID;

  @XmlElement(name = "OPTYPE")
  private String OPTYPE;

  @XmlElement(name = "ACTION")
  private String ACTION;

  @XmlElement(name = "SQL")
  private String SQL;

  @XmlElement(name = "MESSAGEID")
  private String MESSAGEID;

  @XmlElement(name = "ROOMID")
  private String ROOMID;

  @XmlElement(name = "NICKNAME")
  private String NICKNAME;

  @XmlElement(name = "USERNO")
  private String USERNO;

  @XmlElement(name = "MSGKEY")
  private String MSGKEY;

  @XmlElement(name = "REPLYTO")
  private String REPLYTO;

  @XmlElement(name = "ROOM")
  private String ROOM;

  @XmlElement(name = "REPLYMSGID")
  private String REPLYMSGID;

  @XmlElement(name = "ISREPLY")
  private String ISREPLY;
}
