/*
 * Keeps the login password only in the OS credential store and the username only in the config
 * file, plus two per-process flags that decide whether the login window may refill a remembered
 * password. Saving writes the password to the store before the username, so a username is recorded
 * only once its password was stored. Every save, load and clear also drops the legacy password key
 * from the config. The production flag picks both the keyring service name and the config key, so
 * production and development runs never read each other's entries. Store failures are logged by
 * exception type only, never thrown.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.github.javakeyring.BackendNotSupportedException;
import com.github.javakeyring.Keyring;
import com.github.javakeyring.PasswordAccessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 認證資訊管理器
 * <p>
 * 密碼僅保存在 OS credential store 中，設定檔只保存 username。
 * 保存密碼模式會同步更新 credential store。
 * </p>
 */
public final class CredentialManager {
    private static final Logger logger = LoggerFactory.getLogger(com.zentaria.f914.util.CredentialManager.class);

    /**
     * Evaluated once at class load: "Believe" in production, "Believe.Development" otherwise.
     */
    private static final String SERVICE_NAME = serviceName(RuntimeMode.isProduction());
    static final String CONFIG_KEY_USERNAME = RuntimeMode.isProduction() ? "savedUsername" : "savedUsername.development";
    /**
     * Both session flags are volatile and only reset by resetCredentialStoreForTests, so after
     * onLogout they stay set for the rest of the process.
     */
    private static volatile boolean loggedOut = false;
    private static volatile boolean rememberCurrentSession = false;

    private static final String LEGACY_CREDENTIAL_CONFIG_KEY = "savedPassword";
    /**
     * Volatile so a store swapped in by the test hooks is seen by every thread.
     */
    private static volatile CredentialStore credentialStore = new KeyringCredentialStore();

    private CredentialManager() {
        // 工具類別，禁止實例化
    }

    static String serviceName(boolean production) {
        return production ? "Believe" : "Believe.Development";
    }

    /**
     * 記錄本次 session 是否保存密碼；勾選保存密碼時寫入 OS credential store。
     */
    public static void saveCredentials(String username, String password, boolean rememberPassword) {
        // The flag is recorded even when false; a false value writes nothing and leaves any
        // existing stored password in place.
        rememberCurrentSession = rememberPassword;
        if (rememberPassword) {
            saveCredentials(username, password);
        }
    }

    /**
     * 同步最近一次成功登入驗證後的密碼狀態。
     *
     * 僅在本次 session 勾選保存密碼且 username 與已保存的 username 相同時，
     * 把新密碼寫回 OS credential store。
     */
    public static void updateRememberedPassword(String username, String password) {
        // Example: with remember on and "bob" saved, updateRememberedPassword("bob", p) rewrites
        // the password, while "alice" or any call after onLogout does nothing.
        if (rememberCurrentSession
                && username != null
                && username.equals(getSavedUsername())) {
            saveCredentials(username, password);
        }
    }

    /**
     * 使用者主動登出後，同一個 App process 必須忽略舊的 remember-password 設定。
     * 這只阻止本次 process 自動帶入，不會移除 credential store 中的資料。
     */
    public static void onLogout() {
        loggedOut = true;
        rememberCurrentSession = false;
    }

    /**
     * Login window 是否允許從 credential store 還原已記住的密碼。
     * 初次啟動仍允許；登出後本 process 不允許。
     */
    public static boolean shouldRestoreSavedPassword() {
        return !loggedOut;
    }

    /**
     * 保存認證資訊。密碼只寫入 OS credential store，
     * username 只寫入設定檔以便下次 Login AutoComplete。
     */
    public static void saveCredentials(String username, String password) {
        // A null or empty value on either side skips both the store and the config write.
        if (isEmpty(username) || isEmpty(password)) {
            return;
        }

        removeLegacyPassword();

        try {
            // If this throws, the username is not written to the config and the failure is only
            // logged.
            credentialStore.save(username, password);
            BelieveConfig.put(CONFIG_KEY_USERNAME, username);
        } catch (Exception e) {
            logger.warn("Failed to save credentials to OS credential store type={}", e.getClass().getSimpleName());
        }
    }

    /**
     * 取得設定檔中保存的 username；未保存或為空時回傳 null。
     */
    public static String getSavedUsername() {
        String username = BelieveConfig.get(CONFIG_KEY_USERNAME, String.class);
        return isEmpty(username) ? null : username;
    }

    /**
     * 從 OS credential store 讀取指定 username 的已保存密碼；找不到或讀取失敗時回傳 null。
     */
    public static String getSavedPassword(String username) {
        // Returns null without touching the config for an empty username.
        if (isEmpty(username)) {
            return null;
        }

        removeLegacyPassword();

        try {
            // The store's PasswordAccessException is treated as "nothing saved" and logged at
            // debug; any other failure is logged as a warning; both return null.
            return credentialStore.load(username);
        } catch (PasswordAccessException e) {
            logger.debug("No saved password found in OS credential store");
        } catch (Exception e) {
            logger.warn("Failed to load credentials from OS credential store type={}", e.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * 清除認證資訊
     */
    public static boolean clearCredentials(String username) {
        // Stays true when the username is empty, because nothing is deleted.
        boolean cleared = true;
        try {
            if (!isEmpty(username)) {
                credentialStore.delete(username);
            }
        } catch (PasswordAccessException e) {
            cleared = false;
            logger.warn("Could not confirm OS credential deletion type={}", e.getClass().getSimpleName());
        } catch (Exception e) {
            cleared = false;
            logger.warn("Failed to clear credentials from OS credential store type={}", e.getClass().getSimpleName());
        } finally {
            // Runs even when deletion failed, so the saved username and legacy key are always
            // dropped and only the return value reports the failure.
            BelieveConfig.removeQuietly(CONFIG_KEY_USERNAME);
            removeLegacyPassword();
        }
        return cleared;
    }

    /**
     * 刪除舊版設定檔中保存的密碼欄位，避免設定檔仍保留密碼材料。
     */
    private static void removeLegacyPassword() {
        BelieveConfig.removeQuietly(LEGACY_CREDENTIAL_CONFIG_KEY);
    }

    /**
     * 單元測試專用：override credential store，不污染真實 OS credential store。
     */
    static void setCredentialStoreForTests(CredentialStore store) {
        credentialStore = store;
    }

    /**
     * 單元測試專用：恢復預設 credential store 與 session 狀態。
     */
    static void resetCredentialStoreForTests() {
        credentialStore = new KeyringCredentialStore();
        loggedOut = false;
        rememberCurrentSession = false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Exists so the test hooks can replace the keyring with another implementation.
     */
    interface CredentialStore {
        void save(String username, String password) throws Exception;

        String load(String username) throws Exception;

        void delete(String username) throws Exception;
    }

    private static final class KeyringCredentialStore implements CredentialStore {
        @Override
        public void save(String username, String password) throws BackendNotSupportedException, PasswordAccessException {
            // Each call creates a fresh Keyring, so a missing backend surfaces as
            // BackendNotSupportedException per operation.
            Keyring keyring = Keyring.create();
            keyring.setPassword(SERVICE_NAME, username, password);
        }

        @Override
        public String load(String username) throws BackendNotSupportedException, PasswordAccessException {
            Keyring keyring = Keyring.create();
            return keyring.getPassword(SERVICE_NAME, username);
        }

        @Override
        public void delete(String username) throws BackendNotSupportedException, PasswordAccessException {
            Keyring keyring = Keyring.create();
            keyring.deletePassword(SERVICE_NAME, username);
        }
    }
}
