/*
 * Parses a JSON string into a list of OaTitleInfo objects taken from its TitleInfo array, copying
 * the ID, ACTIONURI, NAME and VALUE fields as strings. The result is never null: a null parse
 * result, a missing array or a JSONException returns whatever entries were built so far, which may
 * be none.
 */
package com.zentaria.f914.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OATitle {

    public static List<OaTitleInfo> parserOaTitleInfo(String content) {

        List<OaTitleInfo> list = new ArrayList<>();
        try {

            JSONObject jsonObject = JSONObject.parseObject(content);
            if (jsonObject == null) {
                return list;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("TitleInfo");
            if (jsonArray == null) {
                return list;
            }

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject resultObject = jsonArray.getJSONObject(i);
                OaTitleInfo titleInfoBean = new OaTitleInfo();

                titleInfoBean.setId(resultObject.getString("ID"));
                titleInfoBean.setActionUri(resultObject.getString("ACTIONURI"));
                titleInfoBean.setName(resultObject.getString("NAME"));
                titleInfoBean.setValue(resultObject.getString("VALUE"));
                list.add(titleInfoBean);
            }
        } catch (JSONException e) {
            LogSanitizer.logException(e);
        }
        return list;
    }
}
