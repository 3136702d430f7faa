package com.zentaria.f914.models;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 页面功能信息集合
 */
@Data
public class HomeFunction {
    private String id;  //ID
    private String name; //显示名称
    private String defaultName; //翻译不到时显示的默认名称
    private String imgURL; //功能图标URL
    private String darkImgUrl; //黑暗模式功能图标的URL
    private String expireDate; //即将过期功能显示的过期时间
    private String actionURI; //功能跳转目的地址
    /**
     * Lombok derives accessors from the field name, so aPPType yields getAPPType and setAPPType;
     * renaming it changes those method names.
     */
    private String aPPType; //功能来源
    private String apiDomain;
    private boolean supportedAI;
    private int label;
    // Filled for apps picked in the My Apps editor
    private List<String> typeList;
    private String sourceFlag;
    private int displayOrder;

    /** The shown name: defaultName, else name (the My Apps editor sets name). */
    public String getDefaultName() {
        return StringUtils.defaultIfBlank(defaultName, name);
    }

    public String getDisplayTitle() {
        return StringUtils.defaultIfBlank(defaultName, name);
    }

    // The My Apps editor's names of imgURL, aPPType and typeList.
    public String getImgSrc() {
        return imgURL;
    }

    public void setImgSrc(String imgSrc) {
        imgURL = imgSrc;
    }

    public String getType() {
        return aPPType;
    }

    public void setType(String type) {
        aPPType = type;
    }

    public List<String> getCommunicationType() {
        return typeList;
    }

    public void setCommunicationType(List<String> communicationType) {
        typeList = communicationType;
    }
}
