package com.zentaria.f914.home;
import com.zentaria.f914.dao.HomeOaCacheDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.HomeBanner;
import com.zentaria.f914.models.HomeFunction;
import com.zentaria.f914.models.HomeModule;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.LifecycleTokenGuard;
import com.zentaria.f914.util.ProgressUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeController {
	private static final Logger logger = LoggerFactory.getLogger(HomeController.class);

	@FXML
	private ScrollPane homeScrollPane;
	@FXML
	private StackPane headlineContainer;
	@FXML
	private VBox dynamicContent;

	private volatile List<HomeBanner> homeBanners = new ArrayList<>();
	volatile List<HomeModule> homeModuleList = new ArrayList<>();
	private JsonArray channelAiApiDomains = new JsonArray();

	private final LifecycleTokenGuard pageLifecycle = new LifecycleTokenGuard();

	private volatile String pendingParkRefreshModuleId = "";

	private void replaceBannerData(JsonArray bannerArray, String sourceTag) {
		List<HomeBanner> preparedBanners = new ArrayList<>();

		// Each element must be a JSON object with an "icons" array; a missing array or a
		// non-object element throws here and leaves the previous banner list in place.
		for (JsonElement jsonElement : bannerArray) {
			boolean isSmileClicked = false;
			boolean isClapClicked = false;
			int iSmile = 0;
			int iClap = 0;
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String id = JsonUtils.getString(jsonObject, "id");
			String imgURL = JsonUtils.getString(jsonObject, "imgURL");
			String actionURI = JsonUtils.getString(jsonObject, "actionURI");
			String title = JsonUtils.getString(jsonObject, "title");
			String name = JsonUtils.getString(jsonObject, "name");
			JsonArray jsonArrayIcons = jsonObject.getAsJsonArray("icons");
			// Only "smile" and "handclap" icon types are kept; other types are ignored, and when a
			// type repeats, the last entry wins.
			for (JsonElement iConsElement : jsonArrayIcons) {
				JsonObject iConsObject = iConsElement.getAsJsonObject();
				String type = JsonUtils.getString(iConsObject, "type");
				int totalCount = JsonUtils.getInt(iConsObject, "totalCount");
				boolean isClicked = JsonUtils.getBoolean(iConsObject, "isClicked");
				if ("smile".equals(type)) {
					isSmileClicked = isClicked;
					iSmile = totalCount;
				} else if ("handclap".equals(type)) {
					isClapClicked = isClicked;
					iClap = totalCount;
				}
			}
			preparedBanners.add(
					new HomeBanner(id, imgURL, actionURI, title, name, isSmileClicked, isClapClicked, iSmile, iClap));
			logger.info(
					"[HOME_OA_FLOW] stage=banner.fetch.item id={} imgPresent={} action={} iconsCount={} accumulated={}",
					StringUtils.defaultString(id), StringUtils.isNotBlank(imgURL), safeActionUriForLog(actionURI),
					jsonArraySize(jsonArrayIcons), preparedBanners.size());
		}

		// The finished list replaces the volatile field in one write, so a reader on another
		// thread sees either the old banners or all the new ones, never a half-built list.
		homeBanners = preparedBanners;
		logger.info("[HOME_OA_FLOW] stage=banner.fetch.done finalCount={} thread={}", homeBanners.size(),
				Thread.currentThread().getName());
		logger.info("[HOME_OA_FLOW] stage=banner.prepare.done source={} count={}", StringUtils.defaultString(sourceTag),
				homeBanners.size());
	}

	public void showBannerUI() {
		logger.info(
				"[HOME_OA_FLOW] stage=banner.ui.start bannerCount={} headlinePresent={} headlineChildren={} thread={}",
				homeBanners.size(), headlineContainer != null,
				headlineContainer == null ? -1 : headlineContainer.getChildren().size(),
				Thread.currentThread().getName());
		// Existing headline content is cleared even when there are no banners, so an empty fetch
		// leaves the headline area empty rather than stale. Only the first banner is shown.
		headlineContainer.getChildren().clear();
		if (!homeBanners.isEmpty()) {
			headlineContainer.getChildren().add(createHeadlinePane(homeBanners.get(0), 0));
			logger.info("[HOME_OA_FLOW] stage=banner.ui.added firstId={} headlineChildren={}",
					homeBanners.get(0).getId(),
					headlineContainer == null ? -1 : headlineContainer.getChildren().size());
		} else {
			logger.warn("[HOME_OA_FLOW] stage=banner.ui.empty result=no_banner");
		}
	}

	public void fetchSectionsData() {
		logger.info("[HOME_OA_FLOW] stage=sections.fetch.start existingModuleCount={} thread={}", homeModuleList.size(),
				Thread.currentThread().getName());
		if (!isHomeApiReady()) {
			logger.warn("[HOME_OA_FLOW] stage=sections.fetch.skip reason=api_not_ready existingModuleCount={}",
					homeModuleList.size());
			return;
		}

		JsonArray jsonArray = BelieveAPI.getModules(BelieveManager.getSessionManager().getUsername());
		logger.info("[HOME_OA_FLOW] stage=sections.fetch.modules_result count={} thread={}", jsonArraySize(jsonArray),
				Thread.currentThread().getName());
		// A null module array leaves the current modules and channel domains as they were, while
		// an empty array goes on and clears the module list.
		if (jsonArray == null) {
			logger.warn("[HOME_OA_FLOW] stage=sections.fetch.stop reason=null_modules");
			return;
		}
		channelAiApiDomains = BelieveAPI.getChannelAiApiDomains(true);
		// On the live path, functions and metadata are fetched per module from the API; the cached
		// path passes the snapshot's lookup and skips the remote merge.
		replaceSectionData(jsonArray, BelieveAPI::getfunction, true, "api");
	}

	public void loadCachedBannerSnapshot(HomeOaCacheDAO.HomeOaSnapshot snapshot) {
		// A missing snapshot, or one without banner data, leaves both the session and the current
		// banners unchanged.
		if (snapshot == null || !snapshot.hasBannerData()) {
			return;
		}
		SessionManager session = BelieveManager.getSessionManager();
		if (session != null) {
			session.setHomeBanner(snapshot.banners());
		}
		replaceBannerData(snapshot.banners(), "db");
		logger.info("[HOME_OA_FLOW] stage=cached_banner.prepared banners={} thread={}", homeBanners.size(),
				Thread.currentThread().getName());
	}

	public void loadCachedSectionsSnapshot(HomeOaCacheDAO.HomeOaSnapshot snapshot) {
		if (snapshot == null || !snapshot.hasSectionData()) {
			return;
		}
		// Cached loads use the cached channel domains, so showing the snapshot needs no network
		// call.
		channelAiApiDomains = BelieveAPI.getCachedChannelAiApiDomains();
		SessionManager session = BelieveManager.getSessionManager();
		if (session != null) {
			// An empty or missing language-family map in the snapshot does not overwrite one the
			// session already has.
			if (snapshot.languageFamilies() != null && !snapshot.languageFamilies().isEmpty()) {
				session.setLanguageFamilyMap(snapshot.languageFamilies());
			}
			session.setHomeModule(snapshot.modules());
			// Function lists are stored only for object entries with a non-blank moduleId; the
			// module list itself is still stored as a whole.
			for (JsonElement element : snapshot.modules()) {
				if (element != null && element.isJsonObject()) {
					String moduleId = JsonUtils.getString(element.getAsJsonObject(), "moduleId");
					if (StringUtils.isNotBlank(moduleId)) {
						session.setHomeFunction(moduleId, snapshot.functionsFor(moduleId));
					}
				}
			}
		}
		replaceSectionData(snapshot.modules(), snapshot::functionsFor, false, "db");
		logger.info("[HOME_OA_FLOW] stage=cached_sections.prepared modules={} thread={}", homeModuleList.size(),
				Thread.currentThread().getName());
	}

	private void replaceSectionData(JsonArray jsonArray, Function<String, JsonArray> functionLoader,
			boolean mergeRemoteMetadata, String sourceTag) {
		List<HomeModule> preparedModules = new ArrayList<>();
		for (JsonElement jsonElement : jsonArray) {
			HomeModule homeModule = new HomeModule();
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String moduleId = JsonUtils.getString(jsonObject, "moduleId");
			homeModule.setModuleId(moduleId);
			String titleId = JsonUtils.getString(jsonObject, "titleId");
			homeModule.setTitleId(titleId);
			// A title resolved through the session takes priority over the module's own
			// "defaultTitle"; the fallback is used only when that lookup returns null or an empty
			// string.
			String title = BelieveManager.getSessionManager().getTitle(titleId);
			if (!StringUtils.isEmpty(title)) {
				homeModule.setDefaultTitle(title);
			} else {
				homeModule.setDefaultTitle(JsonUtils.getString(jsonObject, "defaultTitle"));
			}
			homeModule.setRows(JsonUtils.getInt(jsonObject, "rows"));
			homeModule.setStatus(JsonUtils.getInt(jsonObject, "status"));
			// Metadata is read from the module JSON first; when remote merging is on, values from
			// the remote metadata are applied on top of it.
			populateHomeModuleMetadata(homeModule, jsonObject);
			logger.info(
					"[HOME_OA_FLOW] stage=sections.fetch.module.start moduleId={} titleId={} rows={} status={} homeUrlPresent={} areaUrlPresent={}",
					StringUtils.defaultString(moduleId), StringUtils.defaultString(titleId), homeModule.getRows(),
					homeModule.getStatus(), StringUtils.isNotBlank(homeModule.getHomeURL()),
					StringUtils.isNotBlank(homeModule.getAreaURL()));
			JsonArray jsonFunction = functionLoader.apply(moduleId);
			if (mergeRemoteMetadata) {
				populateHomeModuleMetadata(homeModule, BelieveAPI.getHomeFunctionMetadata(moduleId));
			}
			logger.info(
					"[HOME_OA_FLOW] stage=sections.fetch.functions_result moduleId={} count={} homeUrlPresent={} areaUrlPresent={}",
					StringUtils.defaultString(moduleId), jsonArraySize(jsonFunction),
					StringUtils.isNotBlank(homeModule.getHomeURL()), StringUtils.isNotBlank(homeModule.getAreaURL()));
			// The TYevents_H5 module shows H5 pages instead of functions, so it is kept when it
			// has at least one H5 entry even without functions, and skipped when its H5 list is
			// empty.
			boolean tyEventsH5Module = "TYevents_H5".equals(moduleId);
			if (tyEventsH5Module && homeModule.getH5List().isEmpty()) {
				logger.info("[HOME_H5] skip moduleId={} reason=empty_h5", moduleId);
				continue;
			}
			// Any other module is dropped when its function array is null or empty, so the count
			// shown can be lower than the number of modules received.
			if ((jsonFunction != null && !jsonFunction.isEmpty()) || tyEventsH5Module) {
				if (!tyEventsH5Module && jsonFunction != null) {
					for (JsonElement jsonFunElement : jsonFunction) {
						if (jsonFunElement != null && jsonFunElement.isJsonObject()) {
							HomeFunction homeFunction = buildHomeFunction(jsonFunElement.getAsJsonObject(),
									mergeRemoteMetadata);
							homeModule.addFunc(homeFunction);
							logger.info(
									"[HOME_OA_FLOW] stage=sections.fetch.function moduleId={} id={} namePresent={} action={} appType={}",
									StringUtils.defaultString(moduleId),
									StringUtils.defaultString(homeFunction.getId()),
									StringUtils.isNotBlank(homeFunction.getDefaultName()),
									safeActionUriForLog(homeFunction.getActionURI()),
									StringUtils.defaultString(homeFunction.getAPPType()));
						}
					}
				}
				preparedModules.add(homeModule);
				logger.info(
						"[HOME_OA_FLOW] stage=sections.fetch.module.done moduleId={} functionCount={} h5Count={} accumulatedModules={}",
						StringUtils.defaultString(moduleId), homeModule.getFunctionList().size(),
						homeModule.getH5List().size(), preparedModules.size());
			} else {
				logger.warn(
						"[HOME_OA_FLOW] stage=sections.fetch.module_skip moduleId={} reason=missing_or_empty_functions",
						StringUtils.defaultString(moduleId));
			}
		}
		// Modules are collected into a local list and published in one volatile write, for the
		// same reason as the banner list: the UI thread never iterates a list that is still
		// growing.
		homeModuleList = preparedModules;
		logger.info("[HOME_OA_FLOW] stage=sections.fetch.done moduleCount={} thread={}", homeModuleList.size(),
				Thread.currentThread().getName());
		logger.info("[HOME_OA_FLOW] stage=sections.prepare.done source={} moduleCount={}",
				StringUtils.defaultString(sourceTag), homeModuleList.size());
	}

	private boolean isHomeApiReady() {
		boolean sessionPresent = BelieveManager.getSessionManager() != null;
		boolean userPresent = sessionPresent && StringUtils.isNotBlank(BelieveManager.getSessionManager().getUsername());
		boolean envPresent = sessionPresent && StringUtils.isNotBlank(BelieveManager.getSessionManager().getServerEnv());
		// All four checks depend on a session being present, so a missing session reports false
		// everywhere instead of throwing.
		boolean tokenPresent = sessionPresent
				&& StringUtils.isNotBlank(BelieveManager.getSessionManager().getSsoAccessToken());
		boolean ok = sessionPresent && userPresent && envPresent && tokenPresent;
		logger.info(
				"[HOME_OA_FLOW] stage=home_api_ready ok={} sessionPresent={} userPresent={} envPresent={} tokenPresent={} thread={}",
				ok, sessionPresent, userPresent, envPresent, tokenPresent, Thread.currentThread().getName());
		return ok;
	}

	public void showSectionsUI() {
		logger.info("[HOME_OA_FLOW] stage=sections.ui.start moduleCount={} dynamicPresent={} dynamicChildren={} thread={}",
				homeModuleList.size(), dynamicContent != null,
				dynamicContent == null ? -1 : dynamicContent.getChildren().size(),
				Thread.currentThread().getName());
		// The loading indicator is removed before sections are rebuilt, so it never sits above
		// freshly added content.
		hideLoading();
		dynamicContent.getChildren().clear();
		for (HomeModule homeModule : homeModuleList) {
			dynamicContent.getChildren().add(createSection(homeModule));
			logger.info("[HOME_OA_FLOW] stage=sections.ui.added moduleId={} functionCount={} dynamicChildren={}",
					homeModule == null ? "" : StringUtils.defaultString(homeModule.getModuleId()),
					homeModule == null ? -1 : homeModule.getFunctionList().size(),
					dynamicContent == null ? -1 : dynamicContent.getChildren().size());
		}
		logger.info("[HOME_OA_FLOW] stage=sections.ui.done dynamicChildren={} thread={}",
				dynamicContent == null ? -1 : dynamicContent.getChildren().size(),
				Thread.currentThread().getName());
		// Scrolling back to the top comes last, after all section nodes are in place.
		resetHomeScrollToTop("sectionsLoaded");
	}

	/**
	 * -1 marks a null array in the logs, so it can be told apart from an empty array, which
	 * reports 0.
	 */
	private int jsonArraySize(JsonArray array) {
		return array == null ? -1 : array.size();
	}

	private void resetHomeScrollToTop(String reason) {
		if (homeScrollPane == null) {
			return;
		}
		// The token is taken now and checked when the deferred task runs; if the page lifecycle
		// has moved on, the task does nothing and stale scroll resets are dropped.
		final long lifecycleToken = pageLifecycle.generation();
		Platform.runLater(() -> {
			if (homeScrollPane == null || !pageLifecycle.isActiveToken(lifecycleToken)) {
				return;
			}
			homeScrollPane.setVvalue(homeScrollPane.getVmin());
			logger.info("[HOME_SCROLL] reset_to_top reason={} vvalue={}",
					StringUtils.defaultString(reason), homeScrollPane.getVvalue());
		});
	}

	public void showLoading() {
		// The loading pane can only overlay the scroll pane when its parent is a StackPane; any
		// other parent makes this method do nothing.
		if (!(homeScrollPane.getParent() instanceof StackPane)) return;

		StackPane parent = (StackPane) homeScrollPane.getParent();
		// 2. 检查是否已经存在加载动画，防止重复添加（通过 ID 判断）
		if (parent.getChildren().stream().anyMatch(
				node -> "loading-pane".equals(node.getId()) || "home-loading-progress-pane".equals(node.getId()))) {
			return;
		}
		// 3. 防止重复添加（通过 ID 判断）
		if (parent.getChildren().stream().anyMatch(node -> "home-loading-pane".equals(node.getId()))) {
			return;
		}
		VBox loading = ProgressUtil.createLoadingIndicator();
		loading.setId("home-loading-pane");

		// 4. 添加到父级并居中
		parent.getChildren().add(loading);
	}

	public void hideLoading() {
		if (!(homeScrollPane.getParent() instanceof StackPane)) return;
		StackPane parent = (StackPane) homeScrollPane.getParent();
		// 5. 安全移除：只删除带有指定 ID 的节点
		parent.getChildren().removeIf(node -> "home-loading-pane".equals(node.getId()));
	}

	private void onParkHomeHeaderClicked(HomeModule homeModule, MouseEvent event) {
		String titleText = StringUtils.defaultIfBlank(homeModule.getHomeTitle(), homeModule.getDefaultTitle());
		String homeUrl = StringUtils.trimToEmpty(homeModule.getHomeURL());
		// A blank URL, or one that the action handler refuses, falls back to the
		// unsupported-on-desktop dialog.
		if (StringUtils.isBlank(homeUrl)
				|| !handleActionUri(homeUrl, titleText, titleText, "OAInfo",
				"ParkHomeClick", homeModule.getModuleId())) {
			showDesktopUnsupportedDialog();
		}
		event.consume();
	}

	private void onParkLocationBarClicked(HomeModule homeModule, String areaTitle, MouseEvent event) {
		String areaUrl = StringUtils.trimToEmpty(homeModule.getAreaURL());
		// The module id is recorded before the action runs, and it is recorded even when the URL
		// is blank or unsupported.
		pendingParkRefreshModuleId = StringUtils.trimToEmpty(homeModule.getModuleId());
		if (StringUtils.isBlank(areaUrl)
				|| !handleActionUri(areaUrl, areaTitle, areaTitle, "OAInfo",
				"ParkLocationClick", homeModule.getModuleId())) {
			showDesktopUnsupportedDialog();
		}
		event.consume();
	}

	private void onTyEventsH5ScrollForwarded(ScrollEvent event) {
		if (homeScrollPane == null || homeScrollPane.getContent() == null) {
			return;
		}
		// Scroll events with |deltaY| under 0.1, such as horizontal-only gestures, are left
		// unconsumed so they can reach other handlers.
		if (Math.abs(event.getDeltaY()) < 0.1D) {
			return;
		}
		double contentHeight = homeScrollPane.getContent().getBoundsInLocal().getHeight();
		// A zero or negative content height would make the division in the next step infinite or
		// flip its sign, so nothing is scrolled until layout has given the content a size.
		if (contentHeight <= 0D) {
			return;
		}
		// Each wheel notch moves the scroll value by five times deltaY over the content height, so
		// content 2000 px tall and deltaY 40 shift the value by 0.1 before it is clamped to
		// vmin..vmax.
		double delta = event.getDeltaY() / contentHeight * 5.0D;
		double nextValue = homeScrollPane.getVvalue() - delta;
		double min = homeScrollPane.getVmin();
		double max = homeScrollPane.getVmax();
		homeScrollPane.setVvalue(Math.max(min, Math.min(max, nextValue)));
		event.consume();
	}

	private void onTyEventsH5WorkerStateChanged(WebEngine engine, int index, String url,
	                                          HomeEmbeddedOaBridge bridge, WebView webView, Button reloadButton,
	                                          ImageView snapshotView, ObservableValue<? extends Worker.State> obs,
	                                          Worker.State oldState, Worker.State newState) {
		// The page background and bridge are applied while the page is loading, and again once
		// loading succeeds, because the page may replace what was set early.
		if (newState == Worker.State.RUNNING) {
			applyTyEventsH5PageBackground(engine, index, url, "running");
			injectHomeH5Bridge(engine, bridge, index, url, "running");
		}
		if (newState == Worker.State.SUCCEEDED) {
			webView.setVisible(true);
			reloadButton.setVisible(false);
			reloadButton.setManaged(false);
			applyTyEventsH5PageBackground(engine, index, url, "succeeded");
			injectHomeH5Bridge(engine, bridge, index, url, "succeeded");
			logger.info("[HOME_H5] load succeeded moduleId={} index={} url={}",
					"TYevents_H5", index, safeActionUriForLog(url));
		} else if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
			// When a local snapshot is already on screen, a failed or cancelled load keeps showing
			// it and offers no reload button.
			if (snapshotView.isVisible()) {
				// 本地快照已展示时不再显示重新加载按钮
				reloadButton.setVisible(false);
				reloadButton.setManaged(false);
				return;
			}
			webView.setVisible(false);
			reloadButton.setVisible(true);
			reloadButton.setManaged(true);
			Throwable error = engine.getLoadWorker().getException();
			logger.warn("[HOME_H5] load failed moduleId={} index={} url={} state={} error={}",
					"TYevents_H5", index, safeActionUriForLog(url), newState,
					error == null ? "" : error.toString());
		}
	}

	private void onTyEventsH5LocationChanged(int index, WebEngine engine, WebView webView,
	                                       ImageView snapshotView, String url, Map openedRightPaneTargets,
	                                       Set oauthRepostedTargets, ObservableValue<? extends String> obs,
	                                       String oldLocation, String newLocation) {
		if (StringUtils.isBlank(newLocation)) {
			return;
		}
		logger.info("[HOME_H5] location moduleId={} index={} old={} new={}",
				"TYevents_H5", index, safeActionUriForLog(oldLocation),
				safeActionUriForLog(newLocation));
		// Navigation that opens in the right pane is handled there, and the OAuth repost is not
		// attempted.
		if (handleTyEventsH5OpenWebviewNavigation(engine, webView, snapshotView, newLocation, url, index,
				openedRightPaneTargets)) {
			return;
		}
		handleTyEventsH5OauthRepost(engine, newLocation, index, oauthRepostedTargets);
	}

	private void onTyEventsH5ReloadClicked(Set oauthRepostedTargets, Map openedRightPaneTargets,
	                                     Button reloadButton, ImageView snapshotView, WebView webView,
	                                     WebEngine engine, String url, int index, ActionEvent event) {
		// Both tracking sets are cleared so a reload can open targets and repost OAuth again. All
		// views are hidden until the new load finishes.
		oauthRepostedTargets.clear();
		openedRightPaneTargets.clear();
		reloadButton.setVisible(false);
		reloadButton.setManaged(false);
		snapshotView.setVisible(false);
		webView.setVisible(false);
		loadTyEventsH5(engine, url, index, "reload");
	}

	private static void onTyEventsH5SceneChanged(HomeEmbeddedOaBridge bridge, WebEngine engine,
	                                           ObservableValue<? extends Scene> obs, Scene oldScene,
	                                           Scene newScene) {
		// Only a detach, going from a scene to no scene, disposes the bridge. The engine is then
		// cancelled and pointed at about:blank to stop the page, and failures during that teardown
		// are ignored.
		if (oldScene != null && newScene == null) {
			bridge.dispose();
			try {
				engine.getLoadWorker().cancel();
				engine.load("about:blank");
			} catch (Exception ignored) {
			}
		}
	}
}
