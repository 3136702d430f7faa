/*
 * Declares the Retrofit endpoints a client uses against its backend: login and device binding,
 * vCards and contacts, SIP calls and call memos, public-service channels, OA modules and home
 * tabs, uploads, favorites, update checks and paged chat history. Each method only describes a
 * request, and Retrofit turns it into a Call that the caller must execute or enqueue before
 * anything is sent. Many calls pass lang and source as query values and send a RequestBody the
 * caller has already built, so the body's shape and content type are decided outside this
 * interface. The interface keeps no state of its own.
 */
package com.zentaria.f914.api;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

	/**
	 * 上传当前位置
	 */
	@PUT("location/uploadCurrentLocation/")
	Call<JsonObject> uploadCurrentLocation(@Body RequestBody file);

	/**
	 * 桌面端登录认证
	 */
	@PUT("account/loginAuthenticationByJson")
	Call<JsonObject> authenticateDesktop(@Query("lang") String lang, @Query("source") String source,
			@Header("User-Agent") String userAgent, @Body RequestBody file);

	/**
	 * 绑定桌面端设备
	 */
	@PUT("account/bindDevice")
	Call<JsonObject> bindDesktopDevice(@Query("lang") String lang, @Query("source") String source,
			@Header("Authorization") String authorization, @Header("User-Agent") String userAgent,
			@Body RequestBody file);

    /**
     * 登录接口
     */
    @PUT("account/loginAuthenticationByJson")
    Call<JsonObject> loginAuthenticationByJson(@Query("lang") String lang, @Query("source") String source, @Body RequestBody file);

    /**
     * 取得网络设置
     */
    @GET("app/networkSettings")
    Call<JsonObject> getNetworkSettings();

    /**
     * 取得最新版本信息
     */
    @GET("clientUpdate/getLatestVersion/{company}/{osType}")
    Call<JsonObject> getLatestVersion(@Path("company") String company, @Path("osType") String osType,
                                      @Query("lang") String lang, @Query("id") String id,
                                      @Query("version") String version);

    /**
     * 取得最新补丁版本信息
     */
    @GET("clientUpdate/getLatestPatchVersion/{company}/{osType}")
    Call<JsonObject> getLatestPatchVersion(@Path("company") String company, @Path("osType") String osType,
                                           @Query("lang") String lang, @Query("id") String id,
                                           @Query("version") String version);


    /**
     * 取得客户端app版本
     */
    @GET("client/getAppVerInfo")
    Call<JsonObject> getAppVerInfo(@Query("environment") String environment, @Query("lang") String lang,
                                   @Query("platform") String platform, @Query("pageNum") int pageNum,
                                   @Query("pageSize") int pageSize);


    /**
     * 二维码登录生成二维码
     */
    @GET("CivetWeb/qrcode-infor")
    Call<JsonObject> qrcodeInfor();


    /**
     * 二维码登录扫码信息
     */
    @POST("Civet/AppScanApi/Status")
    Call<JsonObject> appScanApi(@Body RequestBody file);


    /**
     * 二维码登录扫码信息
     */
    @POST("CivetWeb/qrcode-session-id")
    Call<JsonObject> qrcodeSessionId(@Body RequestBody file);

    /**
     * 获取名片信息
     */
    @PUT("account/getVCardWithTime/")
    Call<JsonObject> getVCardWithTime(@Query("lang") String lang, @Query("source") String source,
                                      @Body RequestBody file);

    /**
     * 拉取按部门和职位分组的好友列表
     */
    @PUT("account/getAllFrameworkFriendWithTime/")
    Call<JsonObject> getAllFrameworkFriendWithTime(@Query("lang") String lang, @Query("source") String source,
                                                   @Body RequestBody file);

    /**
     * 根据工号搜索用户
     */
    @PUT("account/searchUserByFN/")
    Call<JsonObject> searchUserByFN(@Query("lang") String lang, @Query("source") String source,
                                    @Body RequestBody file);

    /**
     * sip搜索用户
     */
    @POST("sip/searchSipUser")
    Call<JsonObject> searchSipUser(@Query("lang") String lang, @Query("source") String source,
                                   @Body RequestBody file);


    /**
     * 获取通话记录
     */
    @POST("sip/getLogVoiceCalls")
    Call<JsonObject> getLogVoiceCalls(@Query("lang") String lang, @Query("source") String source,
                                      @Body RequestBody file);

    /**
     * 获取工厂的紧急电话
     */
    @POST("help/getGroupGeneralTel")
    Call<JsonObject> getGroupGeneralTel(@Query("lang") String lang, @Query("source") String source,
                                        @Body RequestBody file);

    /**
     * 获取厂区电话
     */
    @GET("help/getFactoryAreaTel")
    Call<JsonObject> getFactoryAreaTel(@Query("updateTime") String updateTime, @Query("lang") String lang, @Query("source") String source);

    /**
     * 文本翻译接口
     */
    @POST
    Call<JsonObject> translateText(@Url String url, @Body RequestBody file);

    /**
     * 得到运营配置信息
     */
    @GET("ai/appAiConfig")
    Call<JsonObject> aiAppConfig(@Query("type") String type, @Query("lang") String lang, @Query("source") String source);


    /**
     * 得到运营配置信息
     */
    @GET("ai/appAiConfig")
    Call<JsonObject> aiAppConfig(@Query("type") String type, @Query("lang") String lang, @Query("source") String source, @Query("updateTime") Long updateTime);


    /**
     * 获取订阅号信息
     */
    @POST("Interface/PublicSrvInfo")
    Call<ResponseBody> publicSrvInfo(@Query("lang") String lang, @Body RequestBody file);

    /**
     * 获取公众号 AI domain 配置信息
     */
    @GET("Interface/AiDomains")
    Call<ResponseBody> getChannelAiApiDomains(@Query("lang") String lang, @Query("source") String source);

    /**
     * 取得banner信息
     */
    @PUT("oaservice/getBannerInfo")
    Call<JsonObject> getBannerInfo(@Query("lang") String lang, @Query("source") String source,
                                   @Body RequestBody file);

    /**
     * 取得模块信息
     */
    @PUT("oaservice/getModules")
    Call<JsonObject> getModules(@Query("lang") String lang, @Query("source") String source, @Body RequestBody file);

    // 账户管理

    /**
     * 账户管理
     */
    @PUT("account/validateAccount")
    Call<JsonObject> validateAccount(@Query("lang") String lang, @Query("source") String source,
                                     @Body RequestBody file);


    //功能页面

    /**
     * 功能页面
     */
    @GET("oaservice/functions/{moduleId}")
    Call<JsonObject> functions(@Path("moduleId") String moduleId, @Query("civetNo") String civetNo,
                               @Query("lang") String lang, @Query("source") String source);

    /**
     * openFunction
     */
    @PUT("oaservice/openFunction/{encryptedUser}")
    Call<ResponseBody> openOaFunction(@Path("encryptedUser") String encryptedUser, @Body RequestBody file);

    /**
     * closeFunction
     */
    @GET("oaservice/closeFunction/{channelId}")
    Call<ResponseBody> closeOaFunction(@Path("channelId") String channelId, @Query("civetNo") String civetNo);


    /**
     * SetOAServiceMenuList
     */
    @PUT("oaservice/setOAServiceMenuList")
    Call<JsonObject> setOaServiceMenuList(@Query("lang") String lang, @Query("source") String source,
                                          @Body RequestBody file);

    /**
     * Language package
     */
    @GET("languagefamilies")
    Call<JsonObject> languagefamilies(@Query("updateTime") String updateTime, @Query("source") String source);

    /**
     * 二期底部导航栏
     */
    @GET("app/v2/appFunction")
    Call<JsonObject> appFunction(@Query("lang") String lang, @Query("source") String source);

    /**
     * 二期底部导航栏
     */
    @GET("app/v2/appFunction")
    Call<JsonObject> appFunction(@Query("lang") String lang, @Query("source") String source,
                                 @Query("updateTime") String updateTime);


    /**
     * 动画引导页
     */
    @GET("app/appGuideEntrance")
    Call<JsonObject> appGuideEntrance(@Query("ignoreDisabled") boolean ignoreDisabled);

    /**
     * 动画引导页-关闭按钮
     */
    @POST("app/appGuideEntrance/close")
    Call<JsonObject> closeAppGuideEntrance(@Body RequestBody file);

    /**
     * 查询所有APP首页部分Tab页是否已自定义
     */
    @GET("oaservice/app-nav/{country}/")
    Call<JsonObject> getAllCustomNavTabs(@Path("country") String country, @Query("lang") String lang,
                                         @Query("source") String source);


    /**
     * 查询自定义的APP首页Tab页
     */
    @GET("oaservice/app-nav/{country}/{userNo}")
    Call<JsonObject> getPersonalCustomNavTabs(@Path("country") String country, @Path("userNo") String userNo,
                                              @Query("lang") String lang, @Query("source") String source);


    /**
     * 保存用户自定义的APP首页Tab页
     */
    @POST("oaservice/app-nav-per")
    Call<JsonObject> savePersonalCustomNavTabs(@Query("lang") String lang, @Query("source") String source,
                                               @Body RequestBody file);

    /**
     * 上传Emoji图标
     */
    @POST("oaservice/saveBannerEmoji")
    Call<JsonObject> saveBannerEmoji(@Query("lang") String lang, @Query("source") String source,
                                     @Body RequestBody file);

    /**
     * 上传文件
     */
    @POST("uploadfile")
    Call<ResponseBody> uploadfile(@Query("lang") String lang, @Query("source") String source, @Body RequestBody file);


    /**
     * 上传用后后端日志
     */
    @POST("app/eventsLog")
    Call<JsonObject> eventlogs(@Query("lang") String lang, @Query("source") String source,
                               @Query("debug") boolean debug, @Body RequestBody file);


    /**
     * 删除文件
     */
    @PUT("deleteFile")
    Call<ResponseBody> deleteFile(@Body RequestBody file);

    /**
     * 回复订阅号消息
     */
    @POST("Interface/SendMsgToPublicSrv")
    Call<ResponseBody> sendMsgToPublicSrv(@Query("lang") String lang, @Body RequestBody file);

    /**
     * 根据用户名和群组id查询是否是群员
     */
    @GET("chat/get-is-room-member/{jid}/{roomName}")
    Call<JsonObject> getIsRoomMember(@Path("jid") String jid, @Path("roomName") String roomName,
                                     @Query("lang") String lang, @Query("source") String source);

    /**
     * 发送回复消息
     */
    @PUT("sendReplyMsg/")
    Call<ResponseBody> sendReplyMsg(@Query("lang") String lang, @Query("source") String source,
                                    @Body RequestBody file);

    /**
     * 获取订阅号信息
     */
    @POST("Interface/PublicSrvInfo")
    Call<ResponseBody> publicSrvInfo(@Query("lang") String lang, @Query("source") String source, @Body RequestBody file);

    /**
     * 账号管理
     */
    @PUT("account/operateAccount/")
    Call<JsonObject> operateAccount(@Query("lang") String lang, @Query("source") String source,
                                    @Body RequestBody file);

    /**
     * 上传头像
     */
    @POST("account/uploadAccountImg/")
    Call<JsonObject> uploadAccountImg(@Query("lang") String lang, @Query("source") String source,
                                      @Body RequestBody file);

    /**
     * 重置头像
     */
    @POST("account/resetAccountImg/")
    Call<JsonObject> resetAccountImg(@Query("lang") String lang, @Query("source") String source,
                                     @Body RequestBody file);


    /**
     * essFunction system
     */
    @GET("CivetOA_API/EssFunction.ashx")
    Call<ResponseBody> essFunction(@Query("str") String str);

    /**
     * 更新名片信息
     */
    @PUT("account/updateVcard/")
    Call<JsonObject> updateVcard(@Query("lang") String lang, @Query("source") String source,
                                 @Body RequestBody file);

    /**
     * 更新邮箱
     */
    @PUT("account/sendCodeToInternetMail/")
    Call<ResponseBody> sendCodeToInternetMail(@Query("lang") String lang, @Query("source") String source,
                                              @Body RequestBody file);

    /**
     * 更新邮箱
     */
    @PUT("account/openBindWithCivetno/")
    Call<ResponseBody> openBindWithCivetno(@Query("lang") String lang, @Query("source") String source,
                                           @Body RequestBody file);

    /**
     * 更新电话号码第一步->发送验证码
     */
    @PUT("account/sendCodeTophone/")
    Call<JsonObject> sendCodeTophone(@Query("lang") String lang, @Query("source") String source,
                                     @Body RequestBody file);

    /**
     * 更新电话号码第二步->验证新电话号码
     */
    @PUT("account/validatePhoneCodeJson/")
    Call<JsonObject> validatePhoneCodeJson(@Query("lang") String lang, @Query("source") String source,
                                           @Body RequestBody file);

    /**
     * 重置密码
     */
    @PUT("account/resetPwd/")
    Call<JsonObject> resetPwd(@Query("lang") String lang, @Query("source") String source,
                              @Body RequestBody file);

    /**
     * 登录历史
     */
    @PUT("account/loginHistory/")
    Call<JsonObject> loginHistory(@Query("lang") String lang, @Query("source") String source,
                                  @Body RequestBody file);

    /**
     * 保存设置
     */
    @PUT("mysetting/saveOrUpdateSetting/")
    Call<ResponseBody> saveOrUpdateSetting(@Query("lang") String lang, @Query("source") String source,
                                           @Body RequestBody file);

    /**
     * 设置群组信息
     */
    @PUT("chat/setMucInfo/")
    Call<JsonObject> setMucInfo(@Query("lang") String lang, @Query("source") String source,
                                @Body RequestBody file);

    /**
     * 聊天举报
     */
    @PUT("report/report/")
    Call<JsonObject> reportChat(@Query("lang") String lang, @Query("source") String source,
                                @Body RequestBody file);

    /**
     * 获取用户的各种设置选项
     */
    @PUT("mysetting/getMySettingByCivetNo/")
    Call<ResponseBody> getMySettingByCivetNo(@Query("lang") String lang, @Query("source") String source,
                                             @Body RequestBody file);

    /**
     * 查询自定义收藏列表
     */
    @PUT("ifavorite/getAllFavoritesByTime/")
    Call<JsonObject> getAllFavoritesByTime(@Query("lang") String lang, @Query("source") String source,
                                           @Body RequestBody file);

    /**
     * 修改收藏信息
     */
    @PUT("ifavorite/updateFavorites/")
    Call<JsonObject> updateFavorites(@Query("lang") String lang, @Query("source") String source,
                                     @Query("debug") String debug, @Body RequestBody file);

    //用于判断激活方式：原有激活方式或新激活方式
    @GET("account/checkBindWay/{SecretId}")
    Call<JsonObject> checkBindWay(@Path("SecretId") String SecretId,
                                  @Query("lang") String lang, @Query("source") String source);
    //用于打开或关闭文件专有水印
    @POST("CivetWeb/fileaddwatermark")
    Call<JsonObject> fileAddWatermark(@Query("lang") String lang, @Query("source") String source,
                                      @Body RequestBody file);

    /**
     * Sends a PUT to "sendRecallMsg/" directly under the base URL, with no module prefix, the same
     * as sendReplyMsg. The caller's RequestBody carries its own media type, and the reply is
     * parsed into a JsonObject, whereas sendReplyMsg hands back a raw ResponseBody the caller must
     * read and close.
     */
    @PUT("sendRecallMsg/")
    Call<JsonObject> sendRecallMsg(@Query("lang") String lang, @Query("source") String source, @Body RequestBody file);

    /**
     * 发送截屏消息
     */
    @POST("message/sendScreenShotMsg")
    Call<JsonObject> sendScreenShotMsg(@Query("lang") String lang, @Query("source") String source,
                                       @Query("debug") String debug, @Body RequestBody file);


    /**
     * 发送媒体文件审计消息（截屏/截图/录屏/投屏）
     */
    @POST("message/v2/sendScreenShotMsg")
    Call<JsonObject> sendMediaAuditMsg(@Query("lang") String lang, @Query("source") String source,
                                       @Query("debug") String debug, @Body RequestBody file);

    /**
     * 获取公众号分组信息
     */
    @POST("Interface/GetPublicSrvSort")
    Call<ResponseBody> getPublicSrvSort(@Query("lang") String lang, @Query("source") String source,
                                        @Body RequestBody file);

    /**
     * 获取公众号接口
     */
    @POST("Interface/GetPublicSrvByCatalog")
    Call<ResponseBody> getPublicSrvByCatalog(@Query("lang") String lang, @Query("source") String source,
                                             @Body RequestBody file);

    /**
     * 搜索公众号接口
     */
    @POST("Interface/SearchPublicSrv")
    Call<ResponseBody> searchPublicSrv(@Query("lang") String lang, @Query("source") String source,
                                       @Body RequestBody file);

    /**
     * 订阅公众号接口
     */
    @POST("Interface/Subscribe")
    Call<ResponseBody> setPublicSrvSubscribe(@Query("lang") String lang, @Query("source") String source,
                                             @Body RequestBody file);

    /**
     * 获取公众号动态选项卡
     */
    @POST("Interface/GetMenu")
    Call<ResponseBody> getChannelTabMenus(@Query("lang") String lang, @Query("source") String source,
                                          @Body RequestBody file);

    /**
     * 公众号动态选项卡点击数据上传
     */
    @POST("Interface/ClickMenu")
    Call<ResponseBody> clickChannelMenu(@Query("lang") String lang, @Query("source") String source,
                                        @Body RequestBody file);

    /**
     * 公众号动态选项卡点击数据上传(旧接口)
     */
    @POST("ClickMenu")
    Call<ResponseBody> clickChannelMenuLegacy(@Query("lang") String lang, @Query("source") String source,
                                              @Body RequestBody file);

	/**
	 * This method and the SIP and call-memo methods after it all take lang, source and debug as
	 * queries plus a caller-built body. Here debug is a String, so a null debug is dropped from
	 * the URL. eventlogs takes a boolean debug instead, which is always sent as "true" or "false".
	 */
	@POST("sip/getDynamicSipByUser")
	Call<JsonObject> getDynamicSipByUser(@Query("lang") String lang, @Query("source") String source,
			@Query("debug") String debug, @Body RequestBody file);

	/**
	 * Targets the hyphenated path "sip/multi-dynamic-sip-users" rather than the camel-case style
	 * of getDynamicSipByUser. Its signature is the same, so any list of several users has to be
	 * encoded in the body by the caller. Renaming one query here affects only this endpoint.
	 */
	@POST("sip/multi-dynamic-sip-users")
	Call<JsonObject> getMultiDynamicSipByUser(@Query("lang") String lang, @Query("source") String source,
			@Query("debug") String debug, @Body RequestBody file);

	/**
	 * Posts a voice-call record. It uses the same "sip/" prefix as getLogVoiceCalls, which reads
	 * the records back but takes no debug query.
	 */
	@POST("sip/saveLogVoiceCalls")
	Call<JsonObject> saveLogVoiceCalls(@Query("lang") String lang, @Query("source") String source,
			@Query("debug") String debug, @Body RequestBody file);

	/**
	 * A GET with no body, so the username can only travel in the path. With encoded set to true,
	 * Retrofit keeps valid percent escapes as they are: "%40" stays "%40" rather than becoming
	 * "%2540". A '/' in the value is also kept and so adds an extra path segment. The caller must
	 * therefore pass a value that is already encoded. A null username makes Retrofit throw
	 * IllegalArgumentException when the request is built.
	 */
	@GET("sip/getCallMemo/{username}")
	Call<JsonObject> getCallMemo(
			@Path(value = "username", encoded = true) String username, @Query("lang") String lang,
			@Query("source") String source, @Query("debug") String debug);

	/**
	 * Creates a call memo with a POST. The memo's content comes entirely from the body, because
	 * the URL holds only the lang, source and debug queries.
	 */
	@POST("sip/insertCallMemo")
	Call<JsonObject> insertCallMemo(@Query("lang") String lang, @Query("source") String source,
			@Query("debug") String debug, @Body RequestBody file);

	/**
	 * Changes a memo with a PUT. The URL has no memo key, so whatever picks out the memo to change
	 * has to be in the body.
	 */
	@PUT("sip/updateCallMemo")
	Call<JsonObject> updateCallMemo(@Query("lang") String lang, @Query("source") String source,
			@Query("debug") String debug, @Body RequestBody file);

	/**
	 * Removes a memo with PUT rather than HTTP DELETE, so the body is sent along. As with the
	 * update, the URL names no memo, and the body has to identify it.
	 */
	@PUT("sip/deleteCallMemo")
	Call<JsonObject> deleteCallMemo(@Query("lang") String lang, @Query("source") String source,
			@Query("debug") String debug, @Body RequestBody file);

	/**
	 * Posts to "sip/returnDynamicSip" with the same lang, source, debug and body parameters as
	 * getDynamicSipByUser.
	 */
	@POST("sip/returnDynamicSip")
	Call<JsonObject> returnDynamicSip(@Query("lang") String lang, @Query("source") String source,
			@Query("debug") String debug, @Body RequestBody file);

    /**
     * The Java parameter names differ from the query names: roomJid is sent as roomID, username as
     * replyTo and countTime as dateField. The int paging values are always present, and any null
     * String is omitted. For example, groupChatReply("r", "u", "t", 1, 20) requests
     * v1/chatReply/group/list?roomID=r&replyTo=u&dateField=t&pageNum=1&pageSize=20.
     */
    @GET("v1/chatReply/group/list")
    Call<JsonObject> groupChatReply(@Query("roomID") String roomJid, @Query("replyTo") String username, @Query("dateField") String countTime, @Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * 获取历史消息
     */
    @GET("v1/chat/offline/messages")
    Call<JsonObject> apiOfflineMsg(@Query("username") String chatId,
                                   @Query("messageFrom") String from,
                                   @Query("updateTime") String time,
                                   @Query("messageID") String msgId,
                                   @Query("pageNum") int pageNum,
                                   @Query("pageSize") int pageSize);


    /**
     * 获取群组历史消息
     */
    @GET("v1/chat/offline/group-messages")
    Call<JsonObject> apiOfflineGroupMsg(@Query("username") String chatId,
                                        @Query("updateTime") String time,
                                        @Query("pageNum") int pageNum,
                                        @Query("pageSize") int pageSize);


    /**
     * 获取聊天记录
     */
    @GET("v1/chatList/list")
    Call<JsonObject> apiChatList(@Query("username") String chatId,
                                 @Query("updateTime") String updateTime,
                                 @Query("pageNum") int pageNum,
                                 @Query("pageSize") int pageSize);



}
