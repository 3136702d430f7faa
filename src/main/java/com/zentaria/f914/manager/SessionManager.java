/*
 * Holds the state of one signed-in chat session: the XMPP connection with its generation counter,
 * server and account identifiers, update metadata, home-page data, unread counters, and caches for
 * avatars, roster entries and profile JSON. Avatar lookups go from the memory cache to the disk
 * cache to a remote download. Roster lookups go from a per-thread offline-sync map to the shared
 * roster map, then to the roster, cached profiles or a background warm-up, and end with a
 * placeholder item. Profile JSON fetched while offline sync runs is parked in a map and written to
 * the database by a later flush. Connection callbacks pass through a per-connection listener that
 * drops events from replaced connections. An error leads either to a conflict check or to a
 * reconnect request run on the JavaFX thread.
 */
package com.zentaria.f914.manager;

import com.zentaria.f914.chat.ChatPresence;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.chat.ChatRevGroup;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.LanguageFamily;
import com.zentaria.f914.models.ModernUpdateMetadata;
import com.zentaria.f914.models.MySettingInfo;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.network.DynamicPortManager;
import com.zentaria.f914.util.AiFeatureGate;
import com.zentaria.f914.util.AvatarDiskCacheManager;
import com.zentaria.f914.util.AvatarThreadProbe;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DeferredOriginalMediaLoader;
import com.zentaria.f914.util.ImageCache;
import com.zentaria.f914.util.ImageCacheKey;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.ImageLoadCoordinator;
import com.zentaria.f914.util.ImageVariantUrlResolver;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MediaCacheKey;
import com.zentaria.f914.util.SafeValidateAccountPoller;
import com.zentaria.f914.util.TrayManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok builds equals, hashCode and toString from the instance fields, which here include the
 * mutable caches and collections.
 */
@EqualsAndHashCode
@ToString
public final class SessionManager implements ConnectionListener {
	private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);
	private static final String CHANNEL_ICON_TRACE = "[DESKTOP_CHANNEL_ICON_TRACE]";
	/**
	 * Size cap for the access-ordered map built in createBelieveInfoCache; a put that makes the
	 * size 1001 evicts the least recently read or written entry.
	 */
	private static final int BELIEVE_INFO_CACHE_MAX_ENTRIES = 1000;
	/**
	 * 10 * 60 * 1000 = 600000 ms, or ten minutes. After an API attempt for a jid that returned no
	 * profile, warm-up makes no new API call for that jid until this much time has passed.
	 */
	private static final long PERSON_PROFILE_API_RETRY_INTERVAL_MS = 10 * 60 * 1000L;
	/**
	 * Lifetime passed with every image load request built here, for avatars and media previews
	 * alike.
	 */
	private static final Duration IMAGE_CACHE_TTL = Duration.ofDays(180);
	/**
	 * 20 * 1024 * 1024 = 20971520 bytes; caps remote image downloads and the size of local GIF
	 * files that are accepted as previews.
	 */
	private static final int IMAGE_DOWNLOAD_MAX_BYTES = 20 * 1024 * 1024;

	/**
	 * Shared by every instance: 4 worker threads and a bounded queue of 128. With 4 tasks running
	 * and 128 queued, the next submission is rejected by the abort policy.
	 */
	private static final ExecutorService IMAGE_LOAD_EXECUTOR = createImageLoadExecutor(4, 128);

	@Getter
	private volatile AbstractXMPPConnection connection;
	/**
	 * Incremented on every setConnection call, including a call with null; each bound listener
	 * captures the value current when it was made and compares against it.
	 */
	@Getter
	private volatile long connectionGeneration;
	/**
	 * Kept so the listener can be removed from the old connection when setConnection replaces it.
	 */
	private ConnectionListener boundConnectionListener;
	@Getter	@Setter	private String baseHeadUrl = "https://media-host.example/";
	@Getter	@Setter	private String baseFileToImg = "https://apps-host.example/publish/images/filetoimg";
	/**
	 * Path relative to baseHeadUrl; the overridden getDefaultHeadICon returns the two joined
	 * together.
	 */
	@Getter	@Setter private String defaultHeadICon = "group1/M00/01/59/oYYBAGgBvBeEWLqgAAAAANq9kD0693.png";
	@Getter	@Setter private String defaultLocIcon = "/images/default_icon.png";
	@Getter	@Setter	private DomainBareJid serverAddress;
	@Getter	@Setter	private EntityBareJid userBareAddress;
	@Getter	@Setter private String strUserBareJid;
	@Getter	@Setter private String strFullJid;
	@Getter @Setter private String serverEnv;
	@Getter @Setter	private String currentServer;
	@Getter @Setter private int curServerIndex = 0;
	@Getter @Setter private String username;
	@Getter @Setter private String passCode; 
	@Getter @Setter private ContactItem myContactItem;
	@Getter @Setter private EntityFullJid JID;
	@Getter @Setter private String orgId;
	@Getter @Setter private String deviceId;
	@Getter @Setter private String ssoAccessToken;
	@Getter @Setter private String ssoSessionID;
	@Getter @Setter private String verNumber;
	@Getter @Setter private String verContent;
	@Getter @Setter private String verUrl;
	@Getter @Setter private String patchUrl;
	@Getter @Setter private String manifestUrl;
	@Getter @Setter private String verMd5;
	@Getter @Setter private String patchMd5;
	@Getter @Setter private String manifestMd5;
	@Getter @Setter private ModernUpdateMetadata modernUpdateMetadata;
	@Getter @Setter private boolean osVersionUnsupported;
	@Getter @Setter private String styleMode;
	/**
	 * Read and written through a custom getter and setter that normalize the language code.
	 */
	@Getter private String curApiLanguage;
	@Getter @Setter private boolean isLostFocus;
	/**
	 * Keyed by message id; getTitle picks one language out of each entry.
	 */
	@Getter @Setter private Map<String, LanguageFamily> languageFamilyMap = new java.util.concurrent.ConcurrentHashMap<>();
	@Getter @Setter private JsonArray homeBanner;
	@Getter @Setter private JsonArray homeModule;
	/**
	 * Keyed by a home-page key; getHomeFunction returns null for a key that is absent.
	 */
	@Getter	@Setter private Map<String, JsonArray> homeFunction = new java.util.concurrent.ConcurrentHashMap<>();
	/** App 功能列表快取。*/
	@Getter    private JsonArray appFunctionList;

	/**
	 * Hands both the previous and the new list to AiFeatureGate, tagged "session-cache", so the
	 * gate can compare them; the field is replaced before the call.
	 */
	public void setAppFunctionList(JsonArray nextAppFunctionList) {
		JsonArray previous = appFunctionList;
		appFunctionList = nextAppFunctionList;
		AiFeatureGate.onAppFunctionListChanged(previous, nextAppFunctionList, "session-cache");
	}
	/**
	 * Jids that may chat; setIsAllowChat adds a jid only when it is absent, so that path never
	 * adds duplicates.
	 */
	@Getter private List<String> isAllowChat = new java.util.ArrayList<>();
	@Getter @Setter private int iUnreadMsgCount = 0;
	@Getter @Setter private int iChatUnreadMsgCount = 0;
	@Getter @Setter private int iChannelUnreadMsgCount = 0;
    @Getter @Setter private ObservableList<ChatChannel> modelChat = FXCollections.observableArrayList();
    @Getter @Setter private ObservableList<ChatChannel> modelChannel = FXCollections.observableArrayList();
	/**
	 * Keyed as "<serverEnv>:<regionId>" by getHostConfig, so each environment and region pair gets
	 * its own HostConfig.
	 */
	@Getter private final Map<String, HostConfig> hostConfigs = new ConcurrentHashMap<>();
	@Getter private final ImageCache imageCache;
	@Getter private final AvatarDiskCacheManager avatarDiskCacheManager;
	@Getter private final ImageLoadCoordinator imageLoadCoordinator;
	@Getter private final DeferredOriginalMediaLoader deferredOriginalMediaLoader;
	/**
	 * Maps an image request to a future result. The public constructor binds it to
	 * imageLoadCoordinator::load; the package constructors take it as an argument.
	 */
	@Getter private final Function<ImageLoadCoordinator.ImageLoadRequest, CompletableFuture<ImageLoadCoordinator.ImageLoadResult>> imagePipeline;
	/**
	 * Read on every async avatar request to pick a sized image variant; the public constructor's
	 * supplier reads the two volatile scale fields below.
	 */
	@Getter private final Supplier<ImageVariantUrlResolver.OutputScale> imageOutputScaleProvider;
	/**
	 * Written by captureImageOutputScale from the global stage and reset to 1.0 when the stage is
	 * cleared.
	 */
	@Getter @Setter private volatile double imageOutputScaleX = 1.0;
	@Getter @Setter private volatile double imageOutputScaleY = 1.0;
	/**
	 * A single listener instance, so the removeListener calls in setStageGlobal detach the same
	 * object that addListener attached.
	 */
	@Getter private final javafx.beans.value.ChangeListener<Number> imageOutputScaleListener = this::onImageOutputScaleChanged;
	/**
	 * Shared roster cache keyed by bare JID; it holds only real or vCard-built items, never the
	 * placeholders returned while account switching or on a non-blocking miss.
	 */
	@Getter private final Map<BareJid, CivetRosterItem> rosterItemMap = new ConcurrentHashMap<>();
	/**
	 * Per-thread map keyed by the unescaped jid string, present only between
	 * beginOfflineRosterCache and clearOfflineRosterCache on the same thread; it also keeps
	 * placeholder items.
	 */
	@Getter private final ThreadLocal<Map<String, CivetRosterItem>> offlineRosterItemCache = new ThreadLocal<>();
	/**
	 * Jids with a warm-up running; a failed add means one is already underway, which removes
	 * duplicate work.
	 */
	@Getter private final Set<String> personProfileRefreshInFlight = ConcurrentHashMap.newKeySet();
	/**
	 * Time of the last API attempt per jid; cleared when an attempt returns a profile.
	 */
	@Getter private final Map<String, Long> personProfileLastApiAttemptAt = new ConcurrentHashMap<>();
	/**
	 * Latest fetched profile per jid, waiting to be written once offline sync stops deferring
	 * persistence.
	 */
	@Getter private final Map<String, JsonObject> deferredVCardWrites = new ConcurrentHashMap<>();
	/**
	 * Jids whose deferred write is being persisted, so a second flush does not start another write
	 * for the same jid.
	 */
	@Getter private final Set<String> deferredVCardFlushInFlight = ConcurrentHashMap.newKeySet();
	/**
	 * Size-bounded map of profile JSON; every access goes through a synchronized block on the map.
	 */
	@Getter private final Map<String, JsonObject> believeInfo = createBelieveInfoCache();
	@Getter @Setter private JsonObject orgMembers;
	@Getter @Setter private Map<String, String> orgFriends = new java.util.concurrent.ConcurrentHashMap<>();
	@Getter @Setter private List<ContactItem> contactList;
	@Getter @Setter private String curRoomId = "";
	@Getter private Stage stageGlobal;
	@Getter @Setter private Stage stageLogin;
	@Getter @Setter private Parent contanctRightRoot;
	/**
	 * Starts true; triggerReconnect sets it back to true whenever a reconnect is set up.
	 */
	@Getter @Setter private volatile boolean getOffline = true;
	@Getter @Setter private volatile long lastGetOffTime = 0;
	@Getter @Setter private TrayManager trayManager;
	@Getter @Setter private boolean isStyleModeFollowSystem = true;
	@Getter @Setter private boolean isLangFollowSystem = true;
	@Getter @Setter private boolean isMySettingUpdate = false;
	@Getter @Setter private MySettingInfo mySettingInfo;
	@Getter @Setter private MainWindowsController mainWindowsController;
	@Getter @Setter private long initialOfflineSyncTotalMs = 0;
	@Getter @Setter private long lastReconnectOfflineSyncTotalMs = 0;
	@Getter @Setter private volatile boolean offlineHistorySyncRunning = false;
	@Getter @Setter private volatile boolean offlinePatchSyncRunning = false;
	@Getter @Setter private volatile int offlinePatchPendingBatches = 0;
	// 帳號切換 / 未登入期間，guard log 只記錄一次。
	@Getter private final AtomicBoolean loggedApiGuardDuringSwitch = new AtomicBoolean(false);
	/**
	 * Filled lazily by getDefaultAvatarImage.
	 */
	@Getter @Setter private volatile Image defaultAvatarImage;

	/**
	 * Removes the old connection's bound listener, installs the new connection, advances the
	 * generation and binds a fresh listener that captures both. For example, when the generation
	 * is 3, a new connection makes it 4, and a late error callback from the old connection still
	 * carries 3, so isCurrentConnection rejects it.
	 */
	public synchronized void setConnection(AbstractXMPPConnection next) {
		if (this.connection != null && boundConnectionListener != null) {
			this.connection.removeConnectionListener(boundConnectionListener);
		}
		this.connection = next;
		// Incremented before the null check, so clearing the connection also makes any outstanding
		// callbacks stale.
		long generation = ++connectionGeneration;
		boundConnectionListener = null;
		if (next == null) {
			return;
		}
		// Only authenticated and connectionClosedOnError are overridden; the other callbacks keep
		// the interface defaults.
		boundConnectionListener = new ConnectionListener() {
			@Override
			public void authenticated(XMPPConnection source, boolean resumed) {
				if (isCurrentConnection(next, generation)) {
					SessionManager.this.authenticated(source, resumed);
				}
			}

			@Override
			public void connectionClosedOnError(Exception error) {
				if (isCurrentConnection(next, generation)) {
					// The captured connection and generation travel on, so the later reconnect
					// check targets the same connection that failed.
					SessionManager.this.handleConnectionError(next, generation, error);
				}
			}
		};
		next.addConnectionListener(boundConnectionListener);
	}

	/**
	 * True only when the source is the installed connection, the generation is unchanged, this
	 * instance is the one BelieveManager returns, and both username and passCode are set.
	 * Callbacks that arrive after logout, an account switch or a connection swap are therefore
	 * ignored.
	 */
	public boolean isCurrentConnection(AbstractXMPPConnection source, long generation) {
		return source != null
				&& source == connection
				&& generation == connectionGeneration
				&& this == BelieveManager.getSessionManager()
				&& StringUtils.isNotBlank(username)
				&& StringUtils.isNotBlank(passCode);
	}

	/**
	 * Uses the shared memory and disk caches and builds the coordinator on the static executor
	 * with downloadImageBytes as its fetcher. The scale supplier reads the volatile fields on each
	 * call, so stage scale changes take effect on the next request.
	 */
	public SessionManager() {
		imageCache = ImageCache.getInstance();
		avatarDiskCacheManager = AvatarDiskCacheManager.getInstance();
		imageLoadCoordinator = new ImageLoadCoordinator(
				imageCache,
				avatarDiskCacheManager,
				IMAGE_LOAD_EXECUTOR,
				SessionManager::downloadImageBytes);
		deferredOriginalMediaLoader = new DeferredOriginalMediaLoader(imageLoadCoordinator);
		imagePipeline = imageLoadCoordinator::load;
		imageOutputScaleProvider = () -> new ImageVariantUrlResolver.OutputScale(
				imageOutputScaleX,
				imageOutputScaleY);
	}

	/**
	 * Package-level constructor that fixes the output scale at 1x.
	 */
	SessionManager(ImageCache imageCache,
								 AvatarDiskCacheManager avatarDiskCacheManager,
								 Function<ImageLoadCoordinator.ImageLoadRequest, CompletableFuture<ImageLoadCoordinator.ImageLoadResult>> imagePipeline) {
		this(imageCache, avatarDiskCacheManager, imagePipeline, ImageVariantUrlResolver.OutputScale::one);
	}

	/**
	 * Package-level constructor that leaves the coordinator and deferred loader null.
	 * resetImageLoadingForCurrentAccount then evicts typed entries directly, loadOriginalMedia
	 * returns a failed future, and loadMediaPreview goes through imagePipeline.
	 */
	SessionManager(ImageCache imageCache,
								 AvatarDiskCacheManager avatarDiskCacheManager,
								 Function<ImageLoadCoordinator.ImageLoadRequest, CompletableFuture<ImageLoadCoordinator.ImageLoadResult>> imagePipeline,
								 Supplier<ImageVariantUrlResolver.OutputScale> imageOutputScaleProvider) {
		this.imageCache = Objects.requireNonNull(imageCache, "imageCache");
		this.avatarDiskCacheManager = Objects.requireNonNull(avatarDiskCacheManager, "avatarDiskCacheManager");
		this.imageLoadCoordinator = null;
		this.deferredOriginalMediaLoader = null;
		this.imagePipeline = Objects.requireNonNull(imagePipeline, "imagePipeline");
		this.imageOutputScaleProvider = Objects.requireNonNull(imageOutputScaleProvider, "imageOutputScaleProvider");
	}

	/**
	 * Applies a new nickname and/or avatar path to the contact item, the roster map entry, the
	 * cached profile JSON and the group-member store. A null argument leaves that value unchanged
	 * everywhere; nothing happens when no user jid is set.
	 */
	public void updateMyProfileLocal(String newNickname, String newAvatarPath) {
		
		String selfJid = getStrUserBareJid();
		if (StringUtils.isBlank(selfJid)) return;
		logger.info("[PROFILE_SYNC] manual update for selfJid={} nick={} avatar={}", selfJid, newNickname, newAvatarPath);



		
		if (myContactItem != null) {
			if (newNickname != null) {
				myContactItem.setNickname(newNickname);
			}
			if (newAvatarPath != null) {
				myContactItem.setAvatarPath(newAvatarPath);
			}
		}



		
		try {
			// A jid that fails to parse only skips the roster update; the other updates still run.
			BareJid bareJid = JidCreate.bareFrom(selfJid);
			CivetRosterItem ri = rosterItemMap.get(bareJid);
			if (ri != null) {
				if (newNickname != null) {
					ri.setRosternick(newNickname);
					ri.setFn(newNickname);
				}
				if (newAvatarPath != null) {
					ri.setHead(newAvatarPath);
				}
			}
		} catch (Exception ex) {
			logger.debug("Self profile roster cache update skipped errorType={}", ex.getClass().getSimpleName());
		}



		
		// The cached JSON is changed in place, so any holder of the same object sees the new
		// values.
		JsonObject info = getBelieveInfo(selfJid);
		if (info != null) {
			if (newNickname != null) {
				info.addProperty("NICKNAME", newNickname);
			}
			if (newAvatarPath != null) {

				 // HEAD is stored relative to baseHeadUrl: baseHeadUrl + "x/y.png" becomes
				 // "x/y.png". A value without that prefix is stored unchanged.
				 String relativeHead = newAvatarPath.replace(baseHeadUrl, "");
				 info.addProperty("HEAD", relativeHead);
			}
		}
		// Evicts the memory and disk avatar so the next lookup fetches the new image; the profile
		// cache entry is kept because it was just updated.
		if (newAvatarPath != null) {
			removeCacheImgIconOnly(selfJid);
		}



		// The member store update runs on a new thread so the caller is not blocked. Saved group
		// contacts are refreshed only when the avatar changed.
		new Thread(() -> {
			try {
				MUCItemMemberDAO.updateMemberProfile(selfJid, newNickname, newAvatarPath);
				if (newAvatarPath != null) {
					ChatPresence.refreshSavedGroupContacts();
				}
			} catch (Exception e) {
				logger.warn("updateMemberProfile failed", e);
			}
		}).start();
	}

	/**
	 * Detaches the scale listener from the previous stage before switching. A null stage resets
	 * the scale to 1x; otherwise the current scale is read at once and then tracked.
	 */
	public void setStageGlobal(Stage newStage) {
		Stage previous = stageGlobal;
		if (previous != null) {
			previous.outputScaleXProperty().removeListener(imageOutputScaleListener);
			previous.outputScaleYProperty().removeListener(imageOutputScaleListener);
		}
		stageGlobal = newStage;
		if (newStage == null) {
			imageOutputScaleX = 1.0;
			imageOutputScaleY = 1.0;
			return;
		}
		captureImageOutputScale(newStage);
		newStage.outputScaleXProperty().addListener(imageOutputScaleListener);
		newStage.outputScaleYProperty().addListener(imageOutputScaleListener);
	}

	/**
	 * Ignores the values passed in and rereads both axes from the global stage, so X and Y are
	 * stored as a pair from the same stage.
	 */
	private void onImageOutputScaleChanged(javafx.beans.value.ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		captureCurrentImageOutputScale();
	}

	private void captureCurrentImageOutputScale() {
		captureImageOutputScale(stageGlobal);
	}

	private void captureImageOutputScale(Stage stage) {
		// Events from a stage that is no longer the global one are dropped.
		if (stage == null || stage != stageGlobal) {
			return;
		}
		ImageVariantUrlResolver.OutputScale scale = new ImageVariantUrlResolver.OutputScale(
				stage.getOutputScaleX(),
				stage.getOutputScaleY());
		imageOutputScaleX = scale.x();
		imageOutputScaleY = scale.y();
	}

	/**
	 * Blank serverEnv counts as "prod", so the key looks like "prod:<regionId>". A missing entry
	 * is built and stored, and later calls with the same environment and region get the same
	 * object.
	 */
	public HostConfig getHostConfig(){
		String normalizedServerEnv = StringUtils.defaultIfBlank(serverEnv, "prod");
		String cacheKey = normalizedServerEnv + ":" + DynamicPortManager.resolveCurrentRegionId();
		if(hostConfigs.containsKey(cacheKey)){
			return hostConfigs.get(cacheKey);
		}
		HostConfig hostConfig = new HostConfig(normalizedServerEnv);
		hostConfigs.put(cacheKey,hostConfig);
		return hostConfig;
	}

	/**
	 * Forces getHostConfig to build fresh objects on its next call for each key.
	 */
	public void clearHostConfigCache() {
		hostConfigs.clear();
	}

	/**
	 * Evicts the jid's avatar from memory and disk, then drops the signed-in user's own profile
	 * entry, whatever jid was passed.
	 */
	public void removeCacheImgIcon(String jid){
		imageCache.evict(jid);
		avatarDiskCacheManager.invalidateUserAvatar(jid);
		believeInfoClear();
	}

	/**
	 * A second call on the same thread keeps the existing map and its entries.
	 */
	public void beginOfflineRosterCache() {
		if (offlineRosterItemCache.get() == null) {
			offlineRosterItemCache.set(new java.util.HashMap<>());
		}
	}

	/**
	 * Must run on the same thread as beginOfflineRosterCache, since the map is held per thread.
	 */
	public void clearOfflineRosterCache() {
		offlineRosterItemCache.remove();
	}

	/**
	 * Evicts the avatar only; unlike removeCacheImgIcon it leaves the profile cache alone.
	 */
	public void removeCacheImgIconOnly(String jid){
		imageCache.evict(jid);
		avatarDiskCacheManager.invalidateUserAvatar(jid);
	}

	/**
	 * Blocking avatar lookup by jid and URL. A blank URL is filled from the user's own contact
	 * item or from channel data. The result then comes from memory, from disk under this URL, from
	 * the newest disk copy, from a remote download, or from the channel fallback, in that order;
	 * null when all of these miss.
	 */
	public Image getCacheImageIcon(String jid, String url) {
		boolean currentUserAvatar = isCurrentUserJid(jid);
		boolean isChannelAvatar = StringUtils.startsWithIgnoreCase(StringUtils.defaultString(jid), "public_");
		String effectiveUrl = url;
		if (currentUserAvatar && StringUtils.isBlank(effectiveUrl)) {
			ContactItem myContact = myContactItem;
			String latestAvatarPath = myContact == null ? null : myContact.getAvatarPath();
			if (StringUtils.isNotBlank(latestAvatarPath)) {
				effectiveUrl = latestAvatarPath;
			}
		}
		if (isChannelAvatar && StringUtils.isBlank(effectiveUrl)) {
			effectiveUrl = resolveChannelAvatarUrl(jid);
			logger.info("{} method=SessionManager.getCacheImageIcon stage=channel_blank_url_resolve jid={} resolved={}",
					CHANNEL_ICON_TRACE, jid, StringUtils.isNotBlank(effectiveUrl));
		}
		String normalizedUrl = StringUtils.trimToEmpty(
				ContactsUtils.getComAvatarPath(StringUtils.trimToEmpty(effectiveUrl)));
		// This sentinel value gets the fixed removed-group image and bypasses all caching.
		if ("__REMOVED_GROUP__".equals(normalizedUrl)) {
			return ChatHeadUtils.getRemovedGroupAvatarImage();
		}
		// Without a jid there is no cache key, so the image is loaded straight from the URL and
		// not stored.
		if (StringUtils.isBlank(jid)) {
			return ImageFromUrl.getImageFromUrl(normalizedUrl);
		}
		// When the memory entry came from a different URL it is evicted. For example, if the cache
		// holds the jid under an old URL and the new URL differs, the lookup falls through to disk
		// and remote with the new URL.
		if (imageCache.containsInMemory(jid) && !imageCache.matchesMemorySource(jid, normalizedUrl)) {
			imageCache.evict(jid);
		}
		Image cached = imageCache.getIfPresent(jid);
		if (cached != null) {
			return cached;
		}
		// Past this point the lookup may do disk or network work, so a warning is logged when it
		// runs on the JavaFX thread.
		AvatarThreadProbe.warnIfOnFxThread("SessionManager.getCacheImageIcon(pre-disk)");

		Image diskImage = avatarDiskCacheManager.loadUserAvatar(jid, normalizedUrl);
		if (diskImage != null) {
			// Stored in memory only, since the image already came from disk.
			imageCache.putMemoryOnly(jid, normalizedUrl, diskImage);
			if (isChannelAvatar) {
				logger.debug("{} method=SessionManager.getCacheImageIcon stage=channel_disk_hit jid={} urlBlank={}",
						CHANNEL_ICON_TRACE, jid, StringUtils.isBlank(normalizedUrl));
			}
			return diskImage;
		}
		// With no URL to match, the newest disk copy for this jid is used, whatever URL it was
		// saved under.
		if (StringUtils.isBlank(normalizedUrl)) {
			Image fallbackDiskImage = avatarDiskCacheManager.loadLatestUserAvatarByJid(jid);
			if (fallbackDiskImage != null) {
				imageCache.putMemoryOnly(jid, normalizedUrl, fallbackDiskImage);
				if (isChannelAvatar) {
					logger.info("{} method=SessionManager.getCacheImageIcon stage=channel_latest_disk_hit jid={} reason=blank_url",
							CHANNEL_ICON_TRACE, jid);
				}
				return fallbackDiskImage;
			}
		}
		Image image = loadExactRemoteAvatar(normalizedUrl);
		if (image != null) {
			// A fresh download is written to both memory and disk under the jid and URL.
			imageCache.put(jid, normalizedUrl, image);
			avatarDiskCacheManager.saveUserAvatar(jid, normalizedUrl, image);
			if (isChannelAvatar) {
				logger.debug("{} method=SessionManager.getCacheImageIcon stage=channel_remote_loaded jid={} url={}",
						CHANNEL_ICON_TRACE, jid, normalizedUrl);
			}
			return image;
		}
		// Channels alone fall back to any disk copy after a failed download; for other jids the
		// result is null here.
		if (isChannelAvatar) {
			Image fallbackDiskImage = avatarDiskCacheManager.loadLatestUserAvatarByJid(jid);
			if (fallbackDiskImage != null) {
				imageCache.putMemoryOnly(jid, normalizedUrl, fallbackDiskImage);
				logger.info("{} method=SessionManager.getCacheImageIcon stage=channel_latest_disk_hit jid={} reason=remote_failed url={}",
						CHANNEL_ICON_TRACE, jid, normalizedUrl);
				return fallbackDiskImage;
			}
			logger.info("{} method=SessionManager.getCacheImageIcon stage=channel_avatar_miss jid={} urlBlank={} url={}",
					CHANNEL_ICON_TRACE, jid, StringUtils.isBlank(normalizedUrl), normalizedUrl);
		}
		return image;
	}

	/**
	 * Non-blocking avatar lookup through the image pipeline. A blank jid completes at once with
	 * null. The URL is resolved the same way as in the blocking variant, then sized for the
	 * current output scale and keyed by account, type, jid, URL and variant.
	 */
	public CompletableFuture<Image> getCacheImageIconAsync(String jid, String url) {
		String normalizedJid = StringUtils.trimToEmpty(jid);
		if (normalizedJid.isEmpty()) {
			return CompletableFuture.completedFuture(null);
		}

		String effectiveUrl = url;
		if (isCurrentUserJid(normalizedJid) && StringUtils.isBlank(effectiveUrl)) {
			ContactItem myContact = myContactItem;
			effectiveUrl = myContact == null ? null : myContact.getAvatarPath();
		}
		if (StringUtils.startsWithIgnoreCase(normalizedJid, "public_")
				&& StringUtils.isBlank(effectiveUrl)) {
			effectiveUrl = resolveChannelAvatarUrl(normalizedJid);
		}

		String normalizedUrl = StringUtils.trimToEmpty(
				ContactsUtils.getComAvatarPath(StringUtils.trimToEmpty(effectiveUrl)));
		if ("__REMOVED_GROUP__".equals(normalizedUrl)) {
			return CompletableFuture.completedFuture(ChatHeadUtils.getRemovedGroupAvatarImage());
		}

		// Without a signed-in user the scope is "default", so images loaded before login share
		// that scope.
		String accountScope = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(strUserBareJid), "default");
		ImageVariantUrlResolver.OutputScale outputScale;
		// A throwing or null-returning scale supplier falls back to 1x rather than failing the
		// request.
		try {
			outputScale = java.util.Objects.requireNonNullElseGet(
					imageOutputScaleProvider.get(),
					ImageVariantUrlResolver.OutputScale::one);
		} catch (RuntimeException error) {
			logger.debug("Avatar output scale lookup failed; using 1x", error);
			outputScale = ImageVariantUrlResolver.OutputScale.one();
		}
		ImageVariantUrlResolver.ResolvedVariant resolved =
				ImageVariantUrlResolver.resolveAvatar(normalizedUrl, outputScale.x(), outputScale.y());
		ImageCacheKey key = ImageCacheKey.of(accountScope,
				ImageCacheKey.ImageType.AVATAR,
				normalizedJid,
				normalizedUrl,
				resolved.cacheVariant());
		// The original URL is sent as a fallback only when the resolver produced a separate sized
		// variant. The boolean is true only when there is a URL to fetch.
		ImageLoadCoordinator.ImageLoadRequest request = new ImageLoadCoordinator.ImageLoadRequest(
				key,
				resolved.preferredUrl(),
				resolved.hasSizedVariant() ? resolved.originalUrl() : "",
				IMAGE_CACHE_TTL,
				StringUtils.isNotBlank(normalizedUrl)
				,
				resolved.pixelWidth(),
				resolved.pixelHeight());
		return imagePipeline.apply(request).thenApply(ImageLoadCoordinator.ImageLoadResult::image);
	}

	/**
	 * Resets through the most capable component present: the deferred loader first, then the
	 * coordinator, and otherwise evicts the account's typed entries from the memory cache.
	 */
	public void resetImageLoadingForCurrentAccount() {
		String accountScope = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(strUserBareJid), "default");
		if (deferredOriginalMediaLoader != null) {
			deferredOriginalMediaLoader.resetAccount(accountScope);
		} else if (imageLoadCoordinator != null) {
			imageLoadCoordinator.resetAccount(accountScope);
		} else {
			imageCache.evictTypedAccount(accountScope);
		}
	}

	public CompletableFuture<DeferredOriginalMediaLoader.OriginalResult> loadOriginalMedia(
			DeferredOriginalMediaLoader.OriginalRequest request) {
		// Without the deferred loader, as in the package constructors, callers get a failed future
		// instead of an exception.
		if (deferredOriginalMediaLoader == null) {
			return CompletableFuture.failedFuture(new IllegalStateException("original media loader is unavailable"));
		}
		return deferredOriginalMediaLoader.load(request);
	}

	/**
	 * Loads a preview image for a media cache key. Keys that are null or not in the PREVIEW tier
	 * fail the future with IllegalArgumentException. With a coordinator present the load has a
	 * 30-second limit; otherwise it goes through imagePipeline.
	 */
	public CompletableFuture<Image> loadMediaPreview(MediaCacheKey key, String previewUrl,
			int pixelWidth, int pixelHeight) {
		if (key == null || key.tier() != MediaCacheKey.CacheTier.PREVIEW) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("media preview requires PREVIEW cache tier"));
		}
		ImageLoadCoordinator.ImageLoadRequest request = new ImageLoadCoordinator.ImageLoadRequest(
				key.asImageCacheKey(), previewUrl, "", IMAGE_CACHE_TTL, true, pixelWidth, pixelHeight);
		logger.debug("[MEDIA_LIFECYCLE] stage=preview.request mediaType={} tier={} variant={}",
				key.mediaType(), key.tier(), key.variant());
		CompletableFuture<ImageLoadCoordinator.ImageLoadResult> previewLoad = imageLoadCoordinator == null
				? imagePipeline.apply(request)
				: imageLoadCoordinator.load(request, java.time.Duration.ofSeconds(30));
		return previewLoad.thenApply(result -> {
					logger.debug("[MEDIA_LIFECYCLE] stage=preview.cache mediaType={} tier={} outcome={}",
							key.mediaType(), key.tier(), result.source());
					return result.image();
				});
	}

	/**
	 * Seeds the preview cache from a locally sent GIF so the sender sees it without a download.
	 * Any blank argument, unreadable file, size outside 1..20971520 bytes, decode error or
	 * exception returns null.
	 */
	public Image cacheOutgoingGifPreview(String mediaId, String remoteUrl, String localPath) {
		if (StringUtils.isBlank(mediaId) || StringUtils.isBlank(remoteUrl) || StringUtils.isBlank(localPath)) {
			return null;
		}
		try {
			java.nio.file.Path source = java.nio.file.Path.of(localPath);
			if (!java.nio.file.Files.isRegularFile(source) || !java.nio.file.Files.isReadable(source)) {
				return null;
			}
			long size = java.nio.file.Files.size(source);
			if (size <= 0 || size > IMAGE_DOWNLOAD_MAX_BYTES) {
				return null;
			}
			// The bytes are rewritten to loop forever before decoding, and the rewritten bytes are
			// what gets saved to disk.
			byte[] encoded = com.zentaria.f914.util.GifLoopNormalizer.forceInfiniteLoop(
					java.nio.file.Files.readAllBytes(source));
			// Scaled to fit 400x300 with the aspect ratio kept and smoothing on; for example, an
			// 800x400 GIF becomes 400x200.
			Image preview = new Image(new java.io.ByteArrayInputStream(encoded), 400, 300, true, true);
			if (preview.isError()) {
				return null;
			}
			String accountScope = StringUtils.defaultIfBlank(getStrUserBareJid(), "default");
			MediaCacheKey mediaKey = MediaCacheKey.of(accountScope,
					com.zentaria.f914.util.MediaPreviewSourceResolver.MediaType.GIF,
					mediaId,
					remoteUrl,
					MediaCacheKey.CacheTier.PREVIEW,
					MediaCacheKey.previewVariant(
							com.zentaria.f914.util.MediaPreviewSourceResolver.MediaType.GIF, "preview-400x300"));
			ImageCacheKey key = mediaKey.asImageCacheKey();
			// The encoded bytes go to disk and the decoded image to memory, both under the PREVIEW
			// key with variant "preview-400x300".
			avatarDiskCacheManager.save(key, encoded, preview);
			imageCache.putTypedMemoryOnly(key, preview);
			return preview;
		} catch (Exception ex) {
			logger.debug("Unable to seed local GIF preview cache mediaId={}", mediaId, ex);
			return null;
		}
	}

	/**
	 * Runs the blocking seed on the shared image executor, which has a bounded queue.
	 */
	public CompletableFuture<Image> cacheOutgoingGifPreviewAsync(String mediaId, String remoteUrl, String localPath) {
		return CompletableFuture.supplyAsync(
				() -> cacheOutgoingGifPreview(mediaId, remoteUrl, localPath),
				IMAGE_LOAD_EXECUTOR);
	}

	/**
	 * Fetcher used by the coordinator; a blank URL yields null, and other downloads are capped at
	 * IMAGE_DOWNLOAD_MAX_BYTES.
	 */
	private static byte[] downloadImageBytes(String url) throws Exception {
		if (StringUtils.isBlank(url)) {
			return null;
		}
		return ImageFromUrl.downloadImageBytes(url, IMAGE_DOWNLOAD_MAX_BYTES);
	}

	/**
	 * Fixed-size pool, since core and maximum are both the worker count, so the zero keep-alive
	 * never takes effect. Threads are daemons named "image-load-coordinator" so they do not hold
	 * the JVM open; a full queue rejects with AbortPolicy.
	 */
	static ExecutorService createImageLoadExecutor(int workers, int queueCapacity) {
		if (workers <= 0 || queueCapacity <= 0) {
			throw new IllegalArgumentException("workers and queueCapacity must be positive");
		}
		return new ThreadPoolExecutor(
				workers,
				workers,
				0L,
				TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<>(queueCapacity),
				runnable -> {
					Thread thread = new Thread(runnable, "image-load-coordinator");
					thread.setDaemon(true);
					return thread;
				},
				new ThreadPoolExecutor.AbortPolicy());
	}

	/**
	 * Finds a channel's avatar path from its jid. For example, "public_ABC@host" becomes the key
	 * "ABC", which is looked up in the local store as "abc"; if nothing is found there, pending
	 * channel info is checked. Non-channel or keyless jids give "".
	 */
	private String resolveChannelAvatarUrl(String jid) {
		String roomId = StringUtils.trimToEmpty(jid);
		if (!StringUtils.startsWithIgnoreCase(roomId, "public_")) {
			return "";
		}
		String channelKey = StringUtils.substringBefore(roomId, "@");
		channelKey = StringUtils.removeStartIgnoreCase(channelKey, "public_");
		if (StringUtils.isBlank(channelKey)) {
			return "";
		}
		try {
			Channelnfor localChannelInfo = ChannelnfoDAO.findByCivetno(channelKey.toLowerCase(Locale.ROOT));
			if (localChannelInfo != null && StringUtils.isNotBlank(localChannelInfo.getImg())) {
				return ContactsUtils.getComAvatarPath(localChannelInfo.getImg());
			}
		} catch (Exception ex) {
			logger.debug("{} method=SessionManager.resolveChannelAvatarUrl stage=local_lookup_failed jid={} channelKey={}",
					CHANNEL_ICON_TRACE, jid, channelKey, ex);
		}
		Channelnfor pendingInfo = ChatRevChannel.peekPendingChannelInfo(roomId);
		if (pendingInfo != null && StringUtils.isNotBlank(pendingInfo.getImg())) {
			return ContactsUtils.getComAvatarPath(pendingInfo.getImg());
		}
		return "";
	}

	/**
	 * Downloads and decodes at full size, since 0 for width and height means no scaling. The
	 * stream is closed by try-with-resources; a null stream, decode error or exception returns
	 * null.
	 */
	private Image loadExactRemoteAvatar(String normalizedUrl) {
		if (StringUtils.isBlank(normalizedUrl)) {
			return null;
		}
		try (java.io.InputStream inputStream = ImageFromUrl.getImageStream(normalizedUrl)) {
			if (inputStream == null) {
				return null;
			}
			Image image = new Image(inputStream, 0, 0, true, true);
			return image == null || image.isError() ? null : image;
		} catch (Exception ex) {
			logger.debug("loadExactRemoteAvatar failed url={}", normalizedUrl, ex);
			return null;
		}
	}

	/**
	 * Replaces the Lombok getter: returns the full URL, while the field holds a path relative to
	 * baseHeadUrl.
	 */
	public String getDefaultHeadICon() {
		return this.baseHeadUrl + this.defaultHeadICon;
	}	
	
	/**
	 * Avatar lookup by jid alone. A memory hit returns at once. For the signed-in user the contact
	 * item's avatar path is used; conference jids give null; channels take their image from
	 * channel info; others take HEAD from the profile, reading the database first. An empty URL
	 * gives null, and any other URL goes through the two-argument lookup.
	 */
	public Image getCacheImageIcon(String jid) {



		Image cached = imageCache.getIfPresent(jid);
		if (cached != null) return cached;



		if (isCurrentUserJid(jid)) {
			ContactItem myContact = myContactItem;
			String latestAvatarPath = myContact == null ? null : myContact.getAvatarPath();
			if (StringUtils.isNotBlank(latestAvatarPath)) {
				return getCacheImageIcon(jid, latestAvatarPath);
			}
		}

		
		if (jid != null && jid.contains("@conference.")) return null;



		String iConUrl;
		if (jid.startsWith("public_")) {
			Channelnfor channelnfor = ChatRevChannel.getChannelInfor(jid);
			assert channelnfor != null;
			iConUrl = this.baseHeadUrl + channelnfor.getImg();
		} else {
			JsonObject believeInfo = BelieveAPI.getBelieveVCardDbFirst(jid, BelieveManager.getSessionManager().getSsoAccessToken());
			iConUrl = ContactsUtils.getComAvatarPath(JsonUtils.getString(believeInfo, "HEAD"));
		}
		if (StringUtils.isEmpty(iConUrl)) return null;
		return getCacheImageIcon(jid, iConUrl);
	}

	/**
	 * Case-insensitive match on the bare jid or on the bare jid followed by a resource. For
	 * example, with self "a@h", both "A@H" and "a@h/desktop" match, but "a@hx" does not.
	 */
	private boolean isCurrentUserJid(String jid) {
		String selfJid = StringUtils.trimToEmpty(strUserBareJid);
		String normalizedJid = StringUtils.trimToEmpty(jid);
		if (selfJid.isEmpty() || normalizedJid.isEmpty()) {
			return false;
		}
		return normalizedJid.equalsIgnoreCase(selfJid)
				|| StringUtils.startsWithIgnoreCase(normalizedJid, selfJid + "/");
	}

	/**
	 * Memory cache only; never touches disk or the network.
	 */
	public Image getCacheImageIconIfPresent(String jid) {
		return imageCache.getIfPresent(jid);
	}

	/**
	 * 取預設頭像 Image；首次呼叫時以預設頭像 URL 載入並保留。
	 */
	public Image getDefaultAvatarImage() {
		if (defaultAvatarImage == null) {
			// Uses the fixed key "__default_avatar__" and the full default avatar URL.
			defaultAvatarImage = imageCache.get("__default_avatar__", baseHeadUrl + defaultHeadICon);
		}
		return defaultAvatarImage;
	}

	/**
	 * Sends the presence only while BelieveManager's connection reports connected; otherwise it is
	 * silently dropped. Send failures are logged, not thrown.
	 */
	public void changePresence(Presence presence) {



		if (BelieveManager.getConnection().isConnected()) {
			try {
				logger.info("XMPP OUT presence stanzaId={} type={} from={} to={} extensionCount={}",
						presence.getStanzaId(), presence.getType(), presence.getFrom(),
						presence.getTo(), presence.getExtensions().size());
				BelieveManager.getConnection().sendStanza(presence);
			} catch (InterruptedException | SmackException.NotConnectedException e) {
				LogSanitizer.logException(e);
			}
		}
	}

	/**
	 * A string that cannot become a bare JID is logged and gives null.
	 */
	public CivetRosterItem getCivetRosterItem(String strJid) {	
		try {
			BareJid bareJid = JidCreate.bareFrom(strJid);
			return getCivetRosterItem(bareJid);
		} catch (Exception e) {
			LogSanitizer.logException(e);
			return null;
		}
	}
	
	/**
	 * Blocking roster lookup. It checks the thread-local map, skips conference jids, checks the
	 * shared map, and while signed in falls back to the roster and then the profile store, storing
	 * the result. Any exception is logged and gives null.
	 */
	public CivetRosterItem getCivetRosterItem(BareJid jid) {
		try {
			String strJid = jid.asUnescapedString();
			Map<String, CivetRosterItem> offlineCache = offlineRosterItemCache.get();
			// The thread-local map is checked first and can return a placeholder stored earlier on
			// this thread.
			if (offlineCache != null && offlineCache.containsKey(strJid)) {
				return offlineCache.get(strJid);
			}
			if (strJid.contains("@conference.")) {
				logger.warn("getCivetRosterItem 跳過 conference JID: {}", strJid);
				return null;
			}
			if (rosterItemMap.containsKey(jid)) {
				CivetRosterItem cachedItem = rosterItemMap.get(jid);
				if (offlineCache != null) {
					offlineCache.put(strJid, cachedItem);
				}
				return cachedItem;
			} else {
				// 切帳號 / 未登入期間（serverEnv 或 token 為空）：不發起阻塞型 BelieveAPI 呼叫，
				// 改回傳 fallback 物件（不寫入 rosterItemMap）。
				if (StringUtils.isBlank(getServerEnv()) || StringUtils.isBlank(getSsoAccessToken())) {
					// Logged once per switch; the flag is reset at the first call that passes this
					// guard.
					if (loggedApiGuardDuringSwitch.compareAndSet(false, true)) {
						logger.info("[SESSION_GUARD] skip getBelieveVCard during account switching user={} serverEnvEmpty={} tokenEmpty={}",
							getUsername(),
							StringUtils.isBlank(getServerEnv()),
							StringUtils.isBlank(getSsoAccessToken()));
					}
					CivetRosterItem fallback = createFallbackRosterItem(strJid);
					if (offlineCache != null) {
						offlineCache.put(strJid, fallback);
					}
					return fallback;
				}
				loggedApiGuardDuringSwitch.set(false);

				RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
				CivetRosterItem civetRosterItem = rosterBelieve.getEntry(jid);
				
				if (civetRosterItem == null) {
					civetRosterItem = new CivetRosterItem();
					if (strJid.contains("@conference.")) {
						// 群組：不呼叫 API，直接 Fallback
						civetRosterItem.setCivetno(strJid);
						civetRosterItem.setFn(strJid);
						civetRosterItem.setRosternick(strJid); 
						civetRosterItem.setHead(this.baseHeadUrl + this.defaultHeadICon);
					} else {
						// 私聊：DB 優先取得 VCard
						JsonObject believeInfo = BelieveAPI.getBelieveVCardDbFirst(strJid, getSsoAccessToken());
						if (believeInfo != null) {
							civetRosterItem.setCivetno(JsonUtils.getString(believeInfo, "userno"));
							if (StringUtils.isEmpty(JsonUtils.getString(believeInfo, "FN"))) {
								civetRosterItem.setFn(JsonUtils.getString(believeInfo, "userno"));
							} else {
								civetRosterItem.setFn(JsonUtils.getString(believeInfo, "FN"));
							}							
							if (StringUtils.isEmpty(JsonUtils.getString(believeInfo, "HEAD"))) {
								civetRosterItem.setHead(this.baseHeadUrl + this.defaultHeadICon);
							} else {
								civetRosterItem.setHead(JsonUtils.getString(believeInfo, "HEAD"));
							}
							// 暱稱為空時以 userno 代替
							if (StringUtils.isEmpty(JsonUtils.getString(believeInfo, "NICKNAME"))) {
								civetRosterItem.setRosternick(JsonUtils.getString(believeInfo, "userno"));
							} else {
								civetRosterItem.setRosternick(JsonUtils.getString(believeInfo, "NICKNAME"));
							}
						}
					}
				} else {
					// Fills an empty full name from the roster nick, uses the default head when
					// none is given, and prefixes relative heads: "x/y.png" becomes baseHeadUrl +
					// "x/y.png".
					if (StringUtils.isEmpty(civetRosterItem.getFn())) {
						civetRosterItem.setFn(civetRosterItem.getRosternick());
					}
					if (StringUtils.isEmpty(civetRosterItem.getHead())) {
						civetRosterItem.setHead(this.baseHeadUrl + this.defaultHeadICon); 
					} else if (!civetRosterItem.getHead().contains("http")) {
						civetRosterItem.setHead(this.baseHeadUrl + civetRosterItem.getHead());
					}
				}

				// An entry another thread stored in the meantime is kept in the map, though this
				// call returns its own object.
				if (!rosterItemMap.containsKey(jid)) {
					rosterItemMap.put(jid, civetRosterItem);
				}
				if (offlineCache != null) {
					offlineCache.put(strJid, civetRosterItem);
				}
				return civetRosterItem;
			}
		} catch (Exception e) {
			LogSanitizer.logException(e);
			return null;
		}		
	}

	/**
	 * Roster lookup that never calls the profile API. Order: thread-local map, shared map,
	 * normalized roster entry, profile built from cached JSON or the database. Otherwise a
	 * background warm-up starts and a placeholder comes back, kept out of the shared map.
	 */
	public CivetRosterItem getCivetRosterItemNonBlocking(BareJid jid) {
		try {
			if (jid == null) {
				return null;
			}
			String strJid = jid.asUnescapedString();
			Map<String, CivetRosterItem> offlineCache = offlineRosterItemCache.get();
			if (offlineCache != null && offlineCache.containsKey(strJid)) {
				return offlineCache.get(strJid);
			}
			if (rosterItemMap.containsKey(jid)) {
				CivetRosterItem cachedItem = rosterItemMap.get(jid);
				if (offlineCache != null) {
					offlineCache.put(strJid, cachedItem);
				}
				return cachedItem;
			}
			RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
			CivetRosterItem rosterItem = rosterBelieve == null ? null : rosterBelieve.getEntry(jid);
			if (rosterItem != null) {
				normalizeRosterItem(rosterItem);
				rosterItemMap.put(jid, rosterItem);
				if (offlineCache != null) {
					offlineCache.put(strJid, rosterItem);
				}
				return rosterItem;
			}
			CivetRosterItem cachedFromVCard = buildRosterItemFromCachedVCard(strJid);
			if (cachedFromVCard != null) {
				rosterItemMap.put(jid, cachedFromVCard);
				if (offlineCache != null) {
					offlineCache.put(strJid, cachedFromVCard);
				}
				return cachedFromVCard;
			}
			// The warm-up fills the caches later; until then callers see the jid as name and the
			// default head.
			warmupPersonProfileAsync(strJid);
			CivetRosterItem fallbackItem = createFallbackRosterItem(strJid);
			if (offlineCache != null) {
				offlineCache.put(strJid, fallbackItem);
			}
			return fallbackItem;
		} catch (Exception e) {
			LogSanitizer.logException(e);
			return null;
		}
	}


	/**
	 * Memory cache only. It tries the jid as given and then its normalized form; for example,
	 * "alice/pc" is also tried as "alice@<server>". Anything else gives null.
	 */
	public Image getCacheImageIconNonBlocking(String jid) {
		if (StringUtils.isBlank(jid)) {
			return null;
		}
		Image mem = imageCache.getIfPresent(jid);
		if (mem != null) {
			return mem;
		}
		String normalizedJid = normalizePersonJidKey(jid);
		if (!StringUtils.equals(normalizedJid, jid)) {
			Image normalizedMem = imageCache.getIfPresent(normalizedJid);
			if (normalizedMem != null) {
				return normalizedMem;
			}
		}

		if (jid.contains("@conference.") || jid.startsWith("public_")) {
			return null;
		}
		return null;
	}

	/**
	 * Loads a person's profile into the caches on the common pool. Conference and channel jids are
	 * skipped, and at most one warm-up runs per normalized jid. Local data is used first;
	 * otherwise the API is asked, subject to a cooldown.
	 */
	public void warmupPersonProfileAsync(String jid) {
		if (StringUtils.isBlank(jid)
				|| jid.contains("@conference.")
				|| jid.startsWith("public_")) {
			return;
		}
		String normalizedJid = normalizePersonJidKey(jid);
		if (!personProfileRefreshInFlight.add(normalizedJid)) {
			return;
		}
		java.util.concurrent.CompletableFuture.runAsync(() -> {
			try {
				JsonObject local = loadPersonProfileFromLocal(normalizedJid);
				if (local != null && !local.entrySet().isEmpty()) {
					applyPersonProfileWarmup(normalizedJid, local, "db");
					logger.info("[VCardCache] warmup local hit jid={}", normalizedJid);
					return;
				}
				// For example, after an attempt at t=0 that returned nothing, a call at t=300000
				// ms is skipped because 300000 < 600000; a call at t=600000 tries again.
				long now = System.currentTimeMillis();
				Long lastAttemptAt = personProfileLastApiAttemptAt.get(normalizedJid);
				if (lastAttemptAt != null && now - lastAttemptAt < PERSON_PROFILE_API_RETRY_INTERVAL_MS) {
					logger.info("[VCardCache] warmup skip API retry cooldown jid={} ageMs={}",
							normalizedJid, now - lastAttemptAt);
					return;
				}
				// Recorded before the call, so an attempt that throws also starts the cooldown.
				personProfileLastApiAttemptAt.put(normalizedJid, now);
				JsonObject fresh = BelieveAPI.fetchBelieveVCardFreshNoPersist(
						normalizedJid, getSsoAccessToken());
				if (fresh != null) {
					// Success clears the timestamp so later warm-ups are not throttled.
					personProfileLastApiAttemptAt.remove(normalizedJid);
					boolean isSelf = normalizedJid.equalsIgnoreCase(getStrUserBareJid());
					// A fresh copy of the user's own profile is not applied to the caches, only
					// queued for persistence.
					if (!isSelf) {
						applyPersonProfileWarmup(normalizedJid, fresh, "api");
					}
					queueDeferredVCardWrite(normalizedJid, fresh);
				}
			} catch (Exception ex) {
				logger.warn("warmupPersonProfileAsync failed jid={}", normalizedJid, ex);
			} finally {
				// Runs in finally so the jid can be warmed again after either success or failure.
				personProfileRefreshInFlight.remove(normalizedJid);
			}
		});
	}

	/**
	 * Drops any resource and adds the server domain when the jid has none. For example, "bob/pc"
	 * becomes "bob@<server>", and "bob@srv/pc" becomes "bob@srv"; without a server address the
	 * local part is returned as is.
	 */
	private String normalizePersonJidKey(String jid) {
		String normalized = StringUtils.trimToEmpty(jid);
		int slashIndex = normalized.indexOf('/');
		if (slashIndex >= 0) {
			normalized = normalized.substring(0, slashIndex);
		}
		if (!StringUtils.isBlank(normalized) && !normalized.contains("@")) {
			DomainBareJid currentServerAddress = serverAddress;
			return currentServerAddress == null ? normalized : normalized + "@" + currentServerAddress;
		}
		return normalized;
	}

	/**
	 * Reads the database first and then the memory cache; an empty or missing result gives null so
	 * the caller moves on to the API.
	 */
	private JsonObject loadPersonProfileFromLocal(String jid) {
		try {
			VCardInfo dbVcard = VCardInfoDAO.findByJid(jid);
			if (dbVcard != null) {
				return VCardInfoDAO.toJsonObject(dbVcard);
			}
		} catch (Exception ex) {
			logger.warn("[VCardCache] warmup DB lookup failed jid={}", jid, ex);
		}
		JsonObject cached = getBelieveInfo(jid);
		return cached == null || cached.entrySet().isEmpty() ? null : cached;
	}

	/**
	 * Stores the profile, which setBelieveInfo may refuse if it is incomplete, and replaces the
	 * avatar. The new avatar is loaded with the blocking lookup on the calling background thread.
	 * The roster entry in both maps is overwritten, and the UI refresh is posted to the JavaFX
	 * thread.
	 */
	private void applyPersonProfileWarmup(String jid, JsonObject profile, String source) {
		if (profile == null || profile.entrySet().isEmpty()) {
			return;
		}
		setBelieveInfo(jid, profile);
		String avatarPath = ContactsUtils.getComAvatarPath(JsonUtils.getString(profile, "HEAD"));
		// The avatar is evicted before reloading so the download uses the new HEAD instead of a
		// cached image.
		removeCacheImgIconOnly(jid);
		if (StringUtils.isNotBlank(avatarPath)) {
			getCacheImageIcon(jid, avatarPath);
		}
		try {
			org.jxmpp.jid.BareJid bareJid = JidCreate.bareFrom(jid);
			CivetRosterItem rosterItem = buildRosterItemFromJson(jid, profile);
			if (rosterItem != null) {
				rosterItemMap.put(bareJid, rosterItem);
				Map<String, CivetRosterItem> offlineCache = offlineRosterItemCache.get();
				if (offlineCache != null) {
					offlineCache.put(jid, rosterItem);
				}
			}
		} catch (Exception ex) {
			logger.warn("warmupPersonProfileAsync roster cache failed jid={} source={}",
					jid, source, ex);
		}
		Platform.runLater(() -> ChatChannelUtils.refreshAvatarForJid(jid, profile));
	}

	/**
	 * Profile writes wait while offline history sync, offline patch sync or group-info persistence
	 * is running.
	 */
	public boolean isOfflineSyncPersistenceDeferred() {
		return offlineHistorySyncRunning
				|| offlinePatchSyncRunning
				|| ChatRevGroup.isMucInfoPersistenceBusy();
	}

	/**
	 * While writes are deferred, a later profile for the same jid overwrites the earlier one, so
	 * only the newest is persisted.
	 */
	public void queueDeferredVCardWrite(String jid, JsonObject fresh) {
		if (StringUtils.isBlank(jid) || fresh == null) {
			return;
		}
		if (isOfflineSyncPersistenceDeferred()) {
			deferredVCardWrites.put(jid, fresh);
			return;
		}
		persistDeferredVCard(jid, fresh);
	}

	/**
	 * Persists the parked profiles once nothing defers writes. The entries are copied first so
	 * concurrent puts do not disturb the loop, and each jid is written on the common pool at most
	 * once at a time.
	 */
	public void flushDeferredProfileWritesAsync() {
		if (isOfflineSyncPersistenceDeferred() || deferredVCardWrites.isEmpty()) {
			return;
		}
		Map<String, JsonObject> pending = new java.util.HashMap<>(deferredVCardWrites);
		for (Map.Entry<String, JsonObject> entry : pending.entrySet()) {
			String jid = entry.getKey();
			JsonObject fresh = entry.getValue();
			if (StringUtils.isBlank(jid) || fresh == null) {
				deferredVCardWrites.remove(jid);
				continue;
			}
			if (!deferredVCardFlushInFlight.add(jid)) {
				continue;
			}
			java.util.concurrent.CompletableFuture.runAsync(() -> {
				try {
					// Checked again inside the task; if deferral started meanwhile, the entry
					// stays queued for a later flush.
					if (isOfflineSyncPersistenceDeferred()) {
						return;
					}
					persistDeferredVCard(jid, fresh);
					// Removes the entry only if it still holds the value just written, so a newer
					// profile queued during the write waits for the next flush.
					deferredVCardWrites.remove(jid, fresh);
					logger.info("[VCARD_FLUSH] stage=done jid={} remaining={}",
							jid, deferredVCardWrites.size());
				} catch (Exception ex) {
					logger.warn("flushDeferredProfileWritesAsync failed jid={}", jid, ex);
				} finally {
					deferredVCardFlushInFlight.remove(jid);
				}
			});
		}
	}

	/**
	 * Errors are logged here and not rethrown, so a flush removes the entry even when the write
	 * failed.
	 */
	private void persistDeferredVCard(String jid, JsonObject fresh) {
		try {
			com.zentaria.f914.dao.VCardInfoDAO.upsert(
					com.zentaria.f914.dao.VCardInfoDAO.fromJsonObject(jid, fresh));
		} catch (Exception ex) {
			logger.warn("persistDeferredVCard failed jid={}", jid, ex);
		}
	}

	/**
	 * Checks the memory profile cache and then the database; a database hit is also put into the
	 * memory cache.
	 */
	private CivetRosterItem buildRosterItemFromCachedVCard(String jid) {
		try {
			JsonObject cached = getBelieveInfo(jid);
			if (cached != null) {
				return buildRosterItemFromJson(jid, cached);
			}
			VCardInfo vCardInfo = VCardInfoDAO.findByJid(jid);
			if (vCardInfo == null) {
				return null;
			}
			JsonObject cachedJson = VCardInfoDAO.toJsonObject(vCardInfo);
			setBelieveInfo(jid, cachedJson);
			return buildRosterItemFromJson(jid, cachedJson);
		} catch (Exception ex) {
			logger.warn("buildRosterItemFromCachedVCard failed jid={}", jid, ex);
			return null;
		}
	}

	/**
	 * Starts from the placeholder so missing fields keep the jid or the default head. The id comes
	 * from userno or the jid, and the nick from NICKNAME or the full name; an absolute HEAD is
	 * kept and a relative one is prefixed with baseHeadUrl.
	 */
	private CivetRosterItem buildRosterItemFromJson(String jid, JsonObject believeInfoJson) {
		if (believeInfoJson == null) {
			return null;
		}
		CivetRosterItem civetRosterItem = createFallbackRosterItem(jid);
		String userNo = JsonUtils.getString(believeInfoJson, "userno");
		civetRosterItem.setCivetno(StringUtils.isBlank(userNo) ? jid : userNo);
		String fn = JsonUtils.getString(believeInfoJson, "FN");
		if (!StringUtils.isBlank(fn)) {
			civetRosterItem.setFn(fn);
		}
		String nickName = JsonUtils.getString(believeInfoJson, "NICKNAME");
		if (!StringUtils.isBlank(nickName)) {
			civetRosterItem.setRosternick(nickName);
		} else {
			civetRosterItem.setRosternick(civetRosterItem.getFn());
		}
		String head = JsonUtils.getString(believeInfoJson, "HEAD");
		if (!StringUtils.isBlank(head)) {
			civetRosterItem.setHead(head.contains("http") ? head : this.baseHeadUrl + head);
		}
		return civetRosterItem;
	}

	/**
	 * Every name field is the jid itself and the head is the default avatar URL.
	 */
	private CivetRosterItem createFallbackRosterItem(String jid) {
		CivetRosterItem civetRosterItem = new CivetRosterItem();
		civetRosterItem.setCivetno(jid);
		civetRosterItem.setFn(jid);
		civetRosterItem.setRosternick(jid);
		civetRosterItem.setHead(this.baseHeadUrl + this.defaultHeadICon);
		return civetRosterItem;
	}

	/**
	 * Same fill rules as the blocking lookup uses for roster entries; changes the item in place.
	 */
	private void normalizeRosterItem(CivetRosterItem civetRosterItem) {
		if (civetRosterItem == null) {
			return;
		}
		if (StringUtils.isEmpty(civetRosterItem.getFn())) {
			civetRosterItem.setFn(civetRosterItem.getRosternick());
		}
		if (StringUtils.isEmpty(civetRosterItem.getHead())) {
			civetRosterItem.setHead(this.baseHeadUrl + this.defaultHeadICon);
		} else if (!civetRosterItem.getHead().contains("http")) {
			civetRosterItem.setHead(this.baseHeadUrl + civetRosterItem.getHead());
		}
	}

	public void setIsAllowChat(String strJid) {
		if (!isAllowChat.contains(strJid)) {
			isAllowChat.add(strJid);
		}
	}
	
	/**
	 * Exact, case-sensitive match on the stored string.
	 */
	public boolean isAllowChat(String strJid) {
		return isAllowChat.contains(strJid);
	}
	
	public void removeIsAllowChat(String strJid) {
		isAllowChat.remove(strJid);
	}
	
    /**
     * The map is access-ordered, so even a get reorders entries; reads therefore take the same
     * lock as writes. That lock is the wrapper map itself, as used by the synchronized wrapper.
     */
    public JsonObject getBelieveInfo(String strJid){
		if(StringUtils.isBlank(strJid)) return null;
		synchronized (believeInfo) {
			return believeInfo.get(strJid);
		}
    }

    /**
     * Normalizes the JSON first and refuses it when both the full name and userno are still blank.
     * For example, "carol@srv" with neither field is stored with userno "carol" and full name
     * "carol"; a blank jid or null JSON does nothing.
     */
    public void setBelieveInfo(String strJid, JsonObject jsonObject){
		if(StringUtils.isBlank(strJid) || jsonObject == null) return;
		
		// 正規化後驗證是否包含有效的姓名或 userno；若兩者皆空，視為不完整資料，拒絕存入。
		JsonObject normalizedJson = normalizeBelieveInfo(strJid, jsonObject);
		String fn = JsonUtils.getString(normalizedJson, "FN");
		String userno = JsonUtils.getString(normalizedJson, "userno");
		if (StringUtils.isBlank(fn) && StringUtils.isBlank(userno)) {
			logger.warn("[BelieveInfo] Refusing to cache empty/incomplete VCard for {}", strJid);
			return;
		}

		synchronized (believeInfo) {
			believeInfo.put(strJid, normalizedJson);
			logger.debug("[BelieveInfo] cached VCard for {}, size={}", strJid, believeInfo.size());
		}
    }

	/**
	 * Rebuilds the JSON through VCardInfo so keys follow one layout. A blank userno becomes the
	 * jid's local part, and a blank full name takes NICKNAME, then userno, then the local part. If
	 * the round trip throws, the raw JSON is returned.
	 */
	private JsonObject normalizeBelieveInfo(String jid, JsonObject rawJson) {
		try {
			VCardInfo normalized = VCardInfoDAO.fromJsonObject(jid, rawJson);
			JsonObject normalizedJson = VCardInfoDAO.toJsonObject(normalized);
			String jidLocalPart = jid == null ? "" : StringUtils.substringBefore(jid, "@");
			String userNo = JsonUtils.getString(normalizedJson, "userno");
			if (StringUtils.isBlank(userNo) && StringUtils.isNotBlank(jidLocalPart)) {
				normalizedJson.addProperty("userno", jidLocalPart);
			}
			String fn = JsonUtils.getString(normalizedJson, "FN");
			if (StringUtils.isBlank(fn)) {
				String nickName = JsonUtils.getString(normalizedJson, "NICKNAME");
				String fallbackName = StringUtils.defaultIfBlank(
						nickName,
						StringUtils.defaultIfBlank(userNo, jidLocalPart));
				if (StringUtils.isNotBlank(fallbackName)) {
					normalizedJson.addProperty("FN", fallbackName);
				}
			}
			return normalizedJson;
		} catch (Exception ex) {
			logger.debug("[BelieveInfo] normalize failed for jid={}", jid, ex);
			return rawJson;
		}
	}

    /**
     * Removes only the signed-in user's entry; other cached profiles stay.
     */
    public void believeInfoClear(){
		if(StringUtils.isBlank(strUserBareJid)) return;
		synchronized (believeInfo) {
			believeInfo.remove(strUserBareJid);
		}
    }

    public int getBelieveInfoCacheSize(){
		synchronized (believeInfo) {
			return believeInfo.size();
		}
    }



	/**
	 * Third argument true makes the map access-ordered, and removeEldestEntry runs after each put,
	 * so this is a least-recently-used cache of at most 1000 entries. The wrapper adds locking.
	 */
	private static Map<String, JsonObject> createBelieveInfoCache() {
		return java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, JsonObject>(256, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, JsonObject> eldest) {
				return size() > BELIEVE_INFO_CACHE_MAX_ENTRIES;
			}
		});
	}
	
	/** Opens a home page link (e.g. a banner's) in the OA browser, or with the system for non-web links. */
	public void openCenter(String url) {
		BrowserUtils.openOaOrSso(url, "", "OAInfo");
	}
	
	/**
	 * Looks up a message id and returns its text in the current API language. An unknown language
	 * code falls back to English, a missing id gives "", and a missing translation gives "". For
	 * example, with "tw" the zh_tw text is returned.
	 */
	public String getTitle(String msgId) {
		if (languageFamilyMap.containsKey(msgId)) {
			LanguageFamily languageFamily = languageFamilyMap.get(msgId);
			String normalizedLanguage = this.getCurApiLanguage();
			switch (normalizedLanguage) {
				case "cn":
					return StringUtils.defaultString(languageFamily.getZh_cn());
				case "tw":
					return StringUtils.defaultString(languageFamily.getZh_tw());
				case "en":
					return StringUtils.defaultString(languageFamily.getEn());
				case "jp":
					return StringUtils.defaultString(languageFamily.getJp());
				case "vn":
					return StringUtils.defaultString(languageFamily.getVn());
				case "ta":
					return StringUtils.defaultString(languageFamily.getTa());
				case "kn":
					return StringUtils.defaultString(languageFamily.getKn());
				case "mx":
					return StringUtils.defaultString(languageFamily.getMx());
				default:
					return StringUtils.defaultString(languageFamily.getEn());
			}
		} else {
			return "";
		}
	}

	/**
	 * Fills the language on first read, from config, the locale or "en", and normalizes the stored
	 * value on every read.
	 */
	public String getCurApiLanguage() {
		if (StringUtils.isBlank(curApiLanguage)) {
			curApiLanguage = normalizeApiLanguage(resolveConfiguredApiLanguage());
		} else {
			curApiLanguage = normalizeApiLanguage(curApiLanguage);
		}
		return curApiLanguage;
	}

	/**
	 * Normalizes on write; for example, " US " becomes "us" and then "en", and null becomes "en".
	 */
	public void setCurApiLanguage(String curApiLanguage) {
		this.curApiLanguage = normalizeApiLanguage(curApiLanguage);
	}

	/**
	 * The configured "language" value comes first; if it is unreadable or blank, the system locale
	 * is used when following the system, otherwise "en".
	 */
	private String resolveConfiguredApiLanguage() {
		String configuredLanguage = "";
		try {
			configuredLanguage = BelieveConfig.get("language", String.class);
		} catch (Exception ex) {
			logger.debug("Unable to read configured language, fallback to locale", ex);
		}
		if (StringUtils.isNotBlank(configuredLanguage)) {
			return configuredLanguage;
		}
		if (isLangFollowSystem) {
			return apiLanguageFromLocale(Locale.getDefault());
		}
		return "en";
	}

	/**
	 * Chinese maps to "tw" for TW, HK and MO and to "cn" otherwise. ja, vi and es map to jp, vn
	 * and mx, ta and kn stay as they are, and any other language gives "en".
	 */
	private String apiLanguageFromLocale(Locale locale) {
		Locale value = locale == null ? Locale.getDefault() : locale;
		String language = value.getLanguage();
		String country = value.getCountry();
		if ("zh".equalsIgnoreCase(language)) {
			return "TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)
					? "tw"
					: "cn";
		}
		return switch (StringUtils.defaultString(language).toLowerCase(Locale.ROOT)) {
			case "ja" -> "jp";
			case "vi" -> "vn";
			case "ta" -> "ta";
			case "kn" -> "kn";
			case "es" -> "mx";	
			default -> "en";
		};
	}

	/**
	 * Lower-cases and trims; blank gives "en", the country codes gb, uk and us also give "en", and
	 * every other value passes through.
	 */
	private String normalizeApiLanguage(String language) {
		String normalized = StringUtils.trimToEmpty(language).toLowerCase(Locale.ROOT);
		if (StringUtils.isBlank(normalized)) {
			return "en";
		}
		return switch (normalized) {
			case "gb", "uk", "us" -> "en";
			default -> normalized;
		};
	}

	public JsonArray getHomeFunction(String key) {
		if (homeFunction.containsKey(key)) {
			return homeFunction.get(key);
		} else {
			return null;
		}
	}

	public void setHomeFunction(String key, JsonArray jsonArray) {
		homeFunction.put(key, jsonArray);
	}

	@Override
	public void connected(XMPPConnection connection) {		
		logger.info("[BelieveTrace][SessionManager][connected] user={}", strUserBareJid);
	}

	/**
	 * Retries pending group-info work after login. It is called directly when this object is
	 * registered as a listener, or through the bound listener only for the current connection.
	 */
	@Override
	public void authenticated(XMPPConnection connection, boolean resumed) {
		logger.info("[BelieveTrace][SessionManager][authenticated] user={} resumed={}", strUserBareJid, resumed);
		ChatRevGroup.retryPendingMucInfo();
	}

	@Override
	public void connectionClosed() {
		logger.info("[BelieveTrace][SessionManager][connectionClosed] XMPP 連線正常關閉 user={}", strUserBareJid);
	}

	/**
	 * Errors are handled only through the bound per-connection listener, which carries the
	 * connection and generation needed for the currency check.
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		logger.debug("Ignoring unbound XMPP error callback");
	}

	/**
	 * A stream conflict goes to the account poller's conflict check; any other error, or a null
	 * error, requests a reconnect.
	 */
	private void handleConnectionError(AbstractXMPPConnection source, long generation, Exception e) {
		logger.warn("XMPP connection closed on error type={}", e == null ? "unknown" : e.getClass().getSimpleName());
		if (isConflictError(e)) {
			SafeValidateAccountPoller.checkConflict(source, generation);
		} else {
			triggerReconnect("connectionClosedOnError", source, generation);
		}
	}

	public void reconnectionSuccessful() {
		logger.info("[BelieveTrace][SessionManager][reconnectionSuccessful] user={}", strUserBareJid);
	}

	public void reconnectingIn(int seconds) {
		logger.info("[BelieveTrace][SessionManager][reconnectingIn] user={} seconds={}", strUserBareJid, seconds);
	}

	/**
	 * Uses the connection and generation as they are now, so the reconnect runs unless the
	 * connection is swapped before the JavaFX task executes.
	 */
	public void reconnectionFailed(Exception e) {
		logger.warn("[BelieveTrace][SessionManager][reconnectionFailed] user={} message={}", strUserBareJid, e == null ? "" : e.getMessage(), e);
		triggerReconnect("reconnectionFailed", connection, connectionGeneration);
	}

	/**
	 * Marks the session offline. Without a global stage no reconnect is requested. Currency is
	 * checked again on the JavaFX thread so a swap between the error and that task cancels it;
	 * failures are logged, not thrown.
	 */
	private void triggerReconnect(String trigger, AbstractXMPPConnection source, long generation) {
		try {
			setGetOffline(true);
			Stage stage = getStageGlobal();
			if (stage == null) {
				return;
			}
			Platform.runLater(() -> {
				try {
					if (!isCurrentConnection(source, generation)) {
						return;
					}
					logger.info("[BelieveTrace][SessionManager][triggerReconnect] trigger={} user={}", trigger, strUserBareJid);
					ReconnectService.getInstance().requestReconnect();
				} catch (Exception ex) {
					logger.warn("[BelieveTrace][SessionManager][triggerReconnect] failed trigger={}", trigger, ex);
				}
			});
		} catch (Exception ex) {
			logger.warn("[BelieveTrace][SessionManager][triggerReconnect] setup failed trigger={}", trigger, ex);
		}
	}

	/**
	 * Walks the cause chain, using an identity set so a cycle ends the loop. The first stream
	 * error decides: for example, a wrapper whose cause is a stream error with the conflict
	 * condition gives true, and any other condition gives false.
	 */
	private boolean isConflictError(Exception error) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Throwable cause = error;
		while (cause != null && visited.add(cause)) {
			if (cause instanceof XMPPException.StreamErrorException streamError) {
				return streamError.getStreamError() != null
						&& streamError.getStreamError().getCondition() == StreamError.Condition.conflict;
			}
			cause = cause.getCause();
		}
		return false;
	}
	/**
	 * Applies a new mail address and/or mobile number to the contact item, the profile cache and
	 * the stored profile. Null leaves a value unchanged and "" clears it. The profile comes from
	 * memory, then the database, or is created with the username as userno.
	 */
	public void updateMyAccountBindingLocal(String newInternetmail, String newMobile) {
		String selfJid = getStrUserBareJid();
		if (StringUtils.isBlank(selfJid)) return;
		logger.info("[PROFILE_SYNC] binding update for selfJid={} internetmail={} mobile={}",
				selfJid, newInternetmail, newMobile);

		if (myContactItem != null) {
			if (newInternetmail != null) myContactItem.setInternetmail(newInternetmail);
			if (newMobile != null) myContactItem.setMobile(newMobile);
		}

		JsonObject info = getBelieveInfo(selfJid);
		if (info == null) {
			try {
				VCardInfo cached = VCardInfoDAO.findByJid(selfJid);
				if (cached != null) {
					info = VCardInfoDAO.toJsonObject(cached);
				}
			} catch (Exception e) {
				logger.warn("load self vcard for binding sync failed jid={}", selfJid, e);
			}
		}
		if (info == null) {
			info = new JsonObject();
			info.addProperty("userno", getUsername());
		}
		if (newInternetmail != null) info.addProperty("INTERNETMAIL", newInternetmail);
		if (newMobile != null) info.addProperty("MOBILE", newMobile);
		// Stored through setBelieveInfo, which normalizes again and may refuse incomplete data.
		setBelieveInfo(selfJid, info);

		try {
			// The patch is merged over the stored record so fields not in the binding JSON keep
			// their stored values.
			VCardInfo existing = VCardInfoDAO.findByJid(selfJid);
			VCardInfo patch = VCardInfoDAO.fromJsonObject(selfJid, info);
			VCardInfo merged = mergeKeepExistingFields(existing, patch);
			// 明確清空時在合併後改回空字串，避免被既有值補回
			if (newInternetmail != null && newInternetmail.isEmpty()) {
				merged.setContactemail("");
				merged.setInternalMail("");
			}
			if (newMobile != null && newMobile.isEmpty()) {
				merged.setContactmobile("");
			}
			VCardInfoDAO.upsert(merged);
		} catch (Exception e) {
			logger.warn("persist self binding sync failed jid={}", selfJid, e);
		}

		// Only when no contact item exists is one built from the updated profile; an existing item
		// was already updated above.
		if (myContactItem == null) {
			try {
				ContactItem refreshed = ContactsUtils.buildContactItem(selfJid, getUsername(), info);
				if (refreshed != null) {
					setMyContactItem(refreshed);
				}
			} catch (Exception e) {
				logger.warn("rebuild myContactItem after binding sync failed jid={}", selfJid, e);
			}
		}
	}

	/**
	 * Fills gaps in the patch from the stored record and returns the changed patch. Blank strings
	 * and zero numbers count as unset; for example, an empty organization in the patch with "Ops"
	 * stored becomes "Ops". A null argument returns the other.
	 */
	private VCardInfo mergeKeepExistingFields(VCardInfo existing, VCardInfo patch) {
		if (existing == null) return patch;
		if (patch == null) return existing;
		mergeIfBlank(patch::getOrganization, patch::setOrganization, existing.getOrganization());
		mergeIfBlank(patch::getOrganizationunit, patch::setOrganizationunit, existing.getOrganizationunit());
		mergeIfBlank(patch::getIntroduction, patch::setIntroduction, existing.getIntroduction());
		mergeIfBlank(patch::getFirstname, patch::setFirstname, existing.getFirstname());
		mergeIfBlank(patch::getNickname, patch::setNickname, existing.getNickname());
		mergeIfBlank(patch::getSex, patch::setSex, existing.getSex());
		mergeIfBlank(patch::getArea, patch::setArea, existing.getArea());
		mergeIfBlank(patch::getContactemail, patch::setContactemail, existing.getContactemail());
		mergeIfBlank(patch::getSupernotesemail, patch::setSupernotesemail, existing.getSupernotesemail());
		mergeIfBlank(patch::getHeadUrl, patch::setHeadUrl, existing.getHeadUrl());
		mergeIfBlank(patch::getCivetId, patch::setCivetId, existing.getCivetId());
		mergeIfBlank(patch::getUpdateTime, patch::setUpdateTime, existing.getUpdateTime());
		mergeIfBlank(patch::getClazz, patch::setClazz, existing.getClazz());
		mergeIfBlank(patch::getTitle, patch::setTitle, existing.getTitle());
		mergeIfBlank(patch::getGrade, patch::setGrade, existing.getGrade());
		mergeIfBlank(patch::getSuborg, patch::setSuborg, existing.getSuborg());
		mergeIfBlank(patch::getJobStatus, patch::setJobStatus, existing.getJobStatus());
		mergeIfBlank(patch::getHiredate, patch::setHiredate, existing.getHiredate());
		mergeIfBlank(patch::getLeavedate, patch::setLeavedate, existing.getLeavedate());
		mergeIfBlank(patch::getCostCode, patch::setCostCode, existing.getCostCode());
		mergeIfBlank(patch::getGradeDepart, patch::setGradeDepart, existing.getGradeDepart());
		mergeIfBlank(patch::getCountry, patch::setCountry, existing.getCountry());
		mergeIfBlank(patch::getSipAccount, patch::setSipAccount, existing.getSipAccount());
		mergeIfBlank(patch::getSipPwd, patch::setSipPwd, existing.getSipPwd());
		mergeIfBlank(patch::getSipDomain, patch::setSipDomain, existing.getSipDomain());
		mergeIfBlank(patch::getSipPort, patch::setSipPort, existing.getSipPort());
		mergeIfBlank(patch::getSipNum, patch::setSipNum, existing.getSipNum());
		mergeIfBlank(patch::getPhonePwd, patch::setPhonePwd, existing.getPhonePwd());
		mergeIfBlank(patch::getPhoneArea, patch::setPhoneArea, existing.getPhoneArea());
		mergeIfBlank(patch::getSipAreaCode, patch::setSipAreaCode, existing.getSipAreaCode());
		mergeIfZero(patch::getPoints, patch::setPoints, existing.getPoints());
		mergeIfZero(patch::getIsVip, patch::setIsVip, existing.getIsVip());
		mergeIfZero(patch::getHasPtt, patch::setHasPtt, existing.getHasPtt());
		mergeIfZero(patch::getPhoneLevel, patch::setPhoneLevel, existing.getPhoneLevel());
		return patch;
	}

	/**
	 * Small callback interfaces so getter and setter method references can be passed to the merge
	 * helpers.
	 */
	private interface StringGetter { String get(); }
	private interface StringSetter { void set(String v); }
	private void mergeIfBlank(StringGetter getter, StringSetter setter, String existingValue) {
		if (StringUtils.isBlank(getter.get()) && StringUtils.isNotBlank(existingValue)) {
			setter.set(existingValue);
		}
	}

	private interface IntGetter { int get(); }
	private interface IntSetter { void set(int v); }
	/**
	 * Zero counts as unset, so a real 0 in the patch cannot replace a non-zero stored value: patch
	 * points 0 with 5 stored gives 5.
	 */
	private void mergeIfZero(IntGetter getter, IntSetter setter, int existingValue) {
		if (getter.get() == 0 && existingValue != 0) {
			setter.set(existingValue);
		}
	}

}
