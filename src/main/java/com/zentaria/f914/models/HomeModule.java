package com.zentaria.f914.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 页面模块集合
 */
@Data
public class HomeModule {
    private String moduleId; //模块ID
    private String titleId; //模块显示代码
    private String defaultTitle; //翻译不到时显示的英语名称
    private int rows; //板块功能显示数量:1,2,3,4
    private int status; //是否显示板块;0不显示，1显示
    private int label; //板块未读信息：0无信息，1有信息
    private String homeURL; //板块更多为首页页面
    private String homeTitleId; //板块首页标题：更多
    private String homeTitle; //翻译不到时显示的英语名称
    private String areaTitleId; //区域标题更多
    private String areaTitle;
    private String areaURL; //区域更多页面
    private String imgURL; //Module Title Icon App不可显示
    private String darkImgUrl;
    private String backgroundImgURL; //App 不可显示
    private String darkBackgroundImgUrl;
    /**
     * Starts as an empty list so addFunc never hits null; a setter call replaces this list, and
     * later adds go to the new one.
     */
    private List<HomeFunction> functionList = new ArrayList<>();
    private List<HomeH5Info> h5List = new ArrayList<>();
    // True once the user has edited the module's apps
    private boolean custom;

    /**
     * Appends without checking for null or duplicates, and keeps the caller's order.
     */
    public void addFunc(HomeFunction homeFunction) {
        this.functionList.add(homeFunction);
    }

    /**
     * Like addFunc, this appends to h5List as given, with duplicates and nulls kept.
     */
    public void addH5Info(HomeH5Info homeH5Info) {
        this.h5List.add(homeH5Info);
    }
}
