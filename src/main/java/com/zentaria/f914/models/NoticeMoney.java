/*
 * Carries an amount and its unit as strings. FIELD access binds the fields themselves, not
 * Lombok's accessors, to AMOUNT and UNIT elements.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class NoticeMoney
{
    @XmlElement(name = "AMOUNT")
    private String AMOUNT;
    
    @XmlElement(name = "UNIT")
    private String UNIT;
    
}
