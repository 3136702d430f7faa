/*
 * Holds one user's profile as plain mutable fields: organization, contact mailboxes, points and
 * VIP flags, employment data and SIP phone settings. Lombok's @Data generates the getters,
 * setters, equals, hashCode and toString over every field, so equality compares updatedAt and
 * dataVersion as well as the profile data.
 */
package com.zentaria.f914.models;

import lombok.Data;

/**
 * 从iq的响应包里解析出来的用户信息属性
 */
@Data
public class VCardInfo {

    /**
     * Only field a constructor can set; every other reference field starts null and each int
     * starts at 0 until its setter runs.
     */
    private String jid;

    /**
     * 所属工厂
     */
    private String organization;

    /**
     * 所属部门
     */
    private String organizationunit;

    /**
     * 介绍
     */
    private String introduction;

    /**
     * 昵称
     */
    private String firstname;

    /**
     * 名字
     */
    private String nickname;

    /**
     * 性别 M F 或者空
     */
    private String sex;

    /**
     * 区域
     */
    private String area;

    /**
     * 电话号码
     */
    private String contactmobile;

    /**
     * 联系邮箱
     */
    private String contactemail;

    /**
     * 超级邮箱
     */
    private String supernotesemail;

    /**
     * 内部邮箱
     */
    private String internalMail;

    /**
     * 员工邮箱
     */
    private String useridMail;

    /**
     * 工作邮箱
     */
    private String businessEmail;

    /**
     * 登入积分
     * */
    private int points;

    /**
     * 是否VIP
     */
    private int isVip;
    /**
     * VIP账号
     * */
    private String vipUser;

    /**
     * 头像
     * */
    private String headUrl;

    /**
     * CIVET标识
     * */
    private String civetId;

    /**
     * 是否有PTT权限
     * */
    private int hasPtt;

    /**
     * 用户资料更新时间
     * */
    private String updateTime;

    /**
     * 班级
     * */
    private String clazz;

    /**
     * 职务（中文）
     */
    private String title;

    /**
     * 职称（中文）
     */
    private String grade;

    /**
     * 事业群部门
     */
    private String suborg;

    /**
     * 员工状态
     */
    private String jobStatus;

    /**
     * 入职时间
     */
    private String hiredate;

    /**
     * 离职时间
     */
    private String leavedate;

    /**
     * 成本中心
     */
    private String costCode;

    /**
     * 职等
     */
    private String gradeDepart;

    /**
     * 国家（英文）
     */
    private String country;

    /**
     * SIP账号
     */
    private String sipAccount;

    /**
     * SIP密码
     */
    private String sipPwd;

    /**
     * SIP域
     */
    private String sipDomain;

    /**
     * SIP端口
     */
    private String sipPort;

    /**
     * SIP电话号码
     */
    private String sipNum;

    /**
     * phone登陆密码
     */
    private String phonePwd;

    /**
     * 电话级别
     */
    private int phoneLevel;

    /**
     * SIP区域值，英文别称
     */
    private String phoneArea;

    /**
     * SIP语音号码
     */
    private String sipAreaCode;

    /**
     * 数据版本
     */
    private int dataVersion = 0;

    /**
     * 对象创建时间
     */
    private long updatedAt = System.currentTimeMillis();

    /**
     * Leaves every field at its default except the two initialized ones, so updatedAt records the
     * construction time in epoch milliseconds.
     */
    public VCardInfo() {
    }
    /**
     * Field initializers run before this body, so a card built here also gets dataVersion 0 and a
     * fresh updatedAt; two cards for the same jid made a millisecond apart are therefore not
     * equal.
     */
    public VCardInfo(String jid) {
        this.jid = jid;
    }
}
