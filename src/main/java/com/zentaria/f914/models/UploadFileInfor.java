package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import lombok.Data;

/**
 * The XML reply of the uploadfile endpoint; locPath and suffix are set locally after parsing.
 */
@Data
@XmlRootElement(name = "fileinfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class UploadFileInfor {
    /** Server-side file name (uuid), also used as the crash report id. */
    private String filename;
    /** Download URL; blank means the upload failed. */
    private String fullUrlName;
    /** Preview thumbnail as base64, when the server makes one. */
    private String base64;
    private long fileSize;
    @XmlTransient
    private String locPath;
    @XmlTransient
    private String suffix;
}
