package com.zentaria.f914.settings.helpandreplyinfo;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.SettingsPanelLifecycle;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.tools.ConfigSetJni;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.web.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings panel "Help and reply": the help guide page, in the session's API language, shown in
 * place.
 */
public class HelpAndReplyInfoPanelController implements SettingsPanelLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(HelpAndReplyInfoPanelController.class);

    @FXML
    private Label titleLabel;
    @FXML
    private WebView webView;

    private final LanguageSettingsEventBus.LanguageListener languageListener = code -> Platform.runLater(this::reload);

    @FXML
    public void initialize() {
        LanguageSettingsEventBus.addListener(languageListener);
        reload();
    }

    private void reload() {
        titleLabel.setText(BelieveManager.getI18nUtil().get("help.and.reply"));
        String lang = BelieveManager.getSessionManager().getCurApiLanguage();
        try {
            String url = ConfigSetJni.getTutorialguildUrl();
            webView.getEngine().load(url + (url.contains("?") ? "&" : "?") + "lang=" + lang);
        } catch (RuntimeException e) {
            logger.warn("[HelpAndReply] help page unavailable lang={}", lang, e);
        }
    }

    @Override
    public void disposeSettingsPanel() {
        LanguageSettingsEventBus.removeListener(languageListener);
        webView.getEngine().load(null);
    }
}
