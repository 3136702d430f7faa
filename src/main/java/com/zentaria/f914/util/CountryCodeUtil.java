/*
 * Holds one dialling-code entry, parses the full list from the localized string under
 * country.code, and finds an entry by code or name.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeUtil {

	private String code;
	private String nameZh;
	private String nameEn;

	// 构造函数
	public CountryCodeUtil(String code, String nameZh, String nameEn) {
		// Null parts become empty strings and the others are trimmed, so the getters never return
		// null.
		this.code = code == null ? "" : code.trim();
		this.nameZh = nameZh == null ? "" : nameZh.trim();
		this.nameEn = nameEn == null ? "" : nameEn.trim();
	}

	// Getter
	public String getCode() {
		return code;
	}

	public String getNameZh() {
		return nameZh;
	}

	public String getNameEn() {
		return nameEn;
	}

	// 打印对象
	@Override
	public String toString() {
		return "+" + code+" "+ nameZh+" "+nameEn;
	}
	
    /**
     * 静态工厂方法 生成区号列表
     */
    public static List<CountryCodeUtil> getCountryCodeUtil(){
    	String raw = BelieveManager.getI18nUtil().get("country.code");
    	List<CountryCodeUtil> countryList = new ArrayList<>();
        // Entries are comma-separated code:nameZh:nameEn triples, so " 1:A:B" gives code 1.
        // Entries with any other number of fields are skipped.
        String[] entries = raw.split(",");
        for (String e : entries) {
            e = e.trim(); // 去掉空格、换行
            String[] fields = e.split(":"); // split by :
            if (fields.length == 3) {
            	countryList.add(new CountryCodeUtil(fields[0], fields[1], fields[2]));
            }
        }
        return countryList;
    }
    
    /**
     * 国家名称和代码 精准匹配
     */
    public static int getIndexOfCountry(List<CountryCodeUtil> list, String codeOrName) {
        // The first match wins. The code must match exactly while names ignore case, and no match
        // or null input returns -1.
        for (int i = 0; i < list.size(); i++) {
            CountryCodeUtil item = list.get(i);
            if (item.getCode().equals(codeOrName) || item.getNameZh().equalsIgnoreCase(codeOrName) || item.getNameEn().equalsIgnoreCase(codeOrName)) {
                return i;
            }
        }
        return -1; // 如果没有找到，返回-1
    }
}
