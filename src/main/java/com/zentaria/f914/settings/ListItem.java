/*
 * Holds one entry of a settings tree: the title and group flag are fixed at construction, the
 * value starts empty and can change, and children grow through addChild.
 */
package com.zentaria.f914.settings;

import java.util.ArrayList;
import java.util.List;

public class ListItem {
 private final String title;
 private final boolean isGroup; // true 表示分組標題，false 表示一般選項
 private String value;          // 可修改的顯示文字
 private List<ListItem> children;

 public ListItem(String title, boolean isGroup) {
     this.title = title;
     this.isGroup = isGroup;
     this.value = "";  // 初始空白
     this.children = new ArrayList<>();
 }

 public String getTitle() { return title; }
 public boolean isGroup() { return isGroup; }

 public String getValue() { return value; }
 public void setValue(String value) { this.value = value; }

 /**
  * Returns the live list, so changes made through it alter this item.
  */
 public List<ListItem> getChildren() { return children; }
 public void addChild(ListItem child) { children.add(child); }
}
