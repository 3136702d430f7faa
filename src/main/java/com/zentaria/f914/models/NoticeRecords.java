/*
 * Wraps a list of NoticeRecord entries, and JAXB writes each entry as a repeated RECORD element.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class NoticeRecords
{
    /**
     * Starts as an empty list, so it is never null on a newly built instance.
     */
    @XmlElement(name = "RECORD")
    
    private List<NoticeRecord> RECORD =  new ArrayList<NoticeRecord>();

    
}
