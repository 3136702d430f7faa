/*
 * Lombok's @Data supplies accessors, equals, hashCode and toString for this user profile record,
 * which the jid constructor fills from contact lookups.
 */
package com.zentaria.f914.models;

import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.StringCUtils;

import lombok.Data;

@Data
public class UserInfo {
	public UserInfo(String jid,int btnflag) {
		// The user number is the jid with its suffix removed; it is passed with the jid to the
		// contact lookup.
		this.userNo=StringCUtils.jidRemoveSuffix(jid);
		ContactItem ci=ContactsUtils.completionContactItem(jid, userNo);
		this.userName=ci.getName();
		this.head=ci.getAvatarPath();
		this.domain=StringCUtils.jidGetDomain(jid, 1);
		// A null bg or bu appears as "null" in the joined text.
		this.userOrg=ci.getBg()+"-"+ci.getBu();
		this.status=1;
		this.btnflag=btnflag;
	}
	
	public UserInfo() {
		
	}
	
	private String canAddDesc;
	private boolean canAddFriend;
	private String domain;
	private String fn;
	private String head;
	private int status;
	private String userName;
	private String userNo;
	private String userOrg;
	private int btnflag=0;
	private String btnfDesc="";
}
