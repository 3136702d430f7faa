/*
 * Bean wrapping the list of APIGroupMsgReplyItem entries inside an APIGroupReply. The setter
 * stores the given reference and the getter returns it unchanged, so the list may be null.
 */
package com.zentaria.f914.messages.models;

import java.util.List;

public class APIGroupResult {
    private List<APIGroupMsgReplyItem> list;

    public List<APIGroupMsgReplyItem> getList() {
        return list;
    }

    public void setList(List<APIGroupMsgReplyItem> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "APIGroupResult{" +
                "list=" + list +
                '}';
    }
}
