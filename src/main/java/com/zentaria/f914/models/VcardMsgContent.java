/*
 * Plain data holder for a jid, nickname and head URL; Lombok @Data generates its accessors,
 * equals, hashCode and toString.
 */
package com.zentaria.f914.models;

import lombok.Data;

@Data
public class VcardMsgContent {

	private String jid;
	private String nickname;
	private String headUrl;
	
	
}
