package com.zentaria.f914.login;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The HTTP half of a desktop login: the authentication result, the optional device replacement
 * prompt, the device bind and the publication of the verified token.
 */
public final class DesktopLoginFlow {

    public enum Outcome {
        READY,
        DECLINED,
        CANCELLED
    }

    private DesktopLoginFlow() {
    }

    /**
     * What loginAuthenticationByJson returned. Closing it drops the pre-bind credentials.
     */
    public static final class Authentication implements AutoCloseable {
        private String validateCode;
        private String accessToken;
        private final boolean replaceRequired;
        private boolean replaceConfirmed;

        Authentication(String validateCode, String accessToken, boolean replaceRequired) {
            this.validateCode = validateCode;
            this.accessToken = accessToken;
            this.replaceRequired = replaceRequired;
        }

        public String validateCode() {
            return validateCode;
        }

        String accessToken() {
            return accessToken;
        }

        boolean replaceConfirmed() {
            return replaceConfirmed;
        }

        @Override
        public void close() {
            validateCode = null;
            accessToken = null;
        }
    }

    /**
     * The bound session: organisation, bearer token and its lifetime (0 when unknown).
     */
    public record Verified(String orgId, String token, long expiresInSeconds) {
    }

    /**
     * A rejection by the server; the message is the i18n key shown to the user.
     */
    public static class LoginFailure extends Exception {
        public LoginFailure(String i18nKey) {
            super(i18nKey);
        }
    }

    @FunctionalInterface
    public interface BindStep {
        Verified bind() throws Exception;
    }

    /**
     * Asks for the replacement first when another device holds the account, then binds and
     * publishes. Staleness is checked before each step; nothing is published for a stale attempt.
     */
    public static Outcome complete(Authentication auth, BooleanSupplier current,
                                   BooleanSupplier confirmReplacement, BindStep bind,
                                   Consumer<Verified> publish) throws Exception {
        // Checked before any prompt, so a stale attempt never asks about the replacement.
        if (!current.getAsBoolean()) {
            return Outcome.CANCELLED;
        }
        // replaceRequired is final and survives close(); only the credentials are cleared.
        if (auth.replaceRequired) {
            if (!confirmReplacement.getAsBoolean()) {
                // A decline counts as DECLINED only while the attempt is still current; a decline
                // on a stale attempt is reported as CANCELLED.
                return current.getAsBoolean() ? Outcome.DECLINED : Outcome.CANCELLED;
            }
            // The prompt can take a long time, so staleness is checked again before the bind.
            if (!current.getAsBoolean()) {
                return Outcome.CANCELLED;
            }
            // Set only after the user agreed and the attempt is still current, just before the
            // bind runs.
            auth.replaceConfirmed = true;
        }
        Verified verified = bind.bind();
        // The attempt can go stale during the bind; the bound result is then dropped without being
        // published.
        if (!current.getAsBoolean()) {
            return Outcome.CANCELLED;
        }
        publish.accept(verified);
        return Outcome.READY;
    }
}
