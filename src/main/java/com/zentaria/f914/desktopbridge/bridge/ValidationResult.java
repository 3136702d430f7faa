package com.zentaria.f914.desktopbridge.bridge;

/**
 * Outcome of a payload check: valid, or invalid with the error code and message the reply carries.
 */
public final class ValidationResult {
    /**
     * One shared instance serves every success, since a passing check carries no message and so
     * nothing differs between successes.
     */
    private static final ValidationResult OK = new ValidationResult(true, BridgeErrorCodes.OK, "");

    private final boolean valid;
    private final String code;
    private final String message;

    private ValidationResult(boolean valid, String code, String message) {
        this.valid = valid;
        this.code = code;
        this.message = message;
    }

    public static ValidationResult ok() {
        return OK;
    }

    /**
     * Code and message are passed to the reply as given; nothing here checks them for null or
     * blank.
     */
    public static ValidationResult fail(String code, String message) {
        return new ValidationResult(false, code, message);
    }

    public boolean isValid() {
        return valid;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
