/*
 * Event-bus subscriber that copies account and security display values from an
 * AccountAndSecurityUpdatedEvent onto up to three JavaFX labels. Label updates are queued on the
 * FX thread. Each field is applied only when the event carries a non-null value and its label
 * exists, so a single-field event leaves the other labels as they are.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.google.common.eventbus.Subscribe;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.apache.commons.lang3.StringUtils;

public class AccountAndSecuritySubscriber {

    /**
     * A bound mail value ending in this suffix is shown as the localized "email.not.validate" text
     * instead of the address.
     */
    private static final String EMAIL_VERIFY_SUFFIX = "/verfying";

    private final Label bindMobile;
    private final Label bindInternetmail;
    private final Label changePwd;

    /**
     * Parameter order is mail, mobile, password; any label may be null, and updates for a null
     * label are skipped.
     */
    public AccountAndSecuritySubscriber(Label bindInternetmail, Label bindMobile, Label changePwd) {
        this.bindInternetmail = bindInternetmail;
        this.bindMobile = bindMobile;
        this.changePwd = changePwd;
    }

    @Subscribe
    public void onAccountAndSecurityUpdated(AccountAndSecurityUpdatedEvent event) {
        Platform.runLater(() -> {
            if (event.getBindMobile() != null && bindMobile != null) {
                bindMobile.setText(event.getBindMobile());
            }
            if (event.getBindInternetmail() != null && bindInternetmail != null) {
                String mailText = StringUtils.defaultString(event.getBindInternetmail());
                if (mailText.endsWith(EMAIL_VERIFY_SUFFIX)) {
                    bindInternetmail.setText(BelieveManager.getI18nUtil().get("email.not.validate"));
                } else {
                    bindInternetmail.setText(mailText);
                }
            }
            if (event.getChangePwd() != null && changePwd != null) {
                changePwd.setText(event.getChangePwd());
            }
        });
    }
}
