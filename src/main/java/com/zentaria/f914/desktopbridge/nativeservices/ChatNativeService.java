/*
 * Opens a one-to-one chat from a web request. The user number is read from one of several alias
 * keys and upper-cased, then lower-cased with a fixed suffix to form the chat id. The switch to
 * the messages view is queued on the JavaFX thread, so the map returns before the view changes.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.mainwindows.MainWindowsController;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

public class ChatNativeService {
  public Map<String, Object> openSingle(JsonObject payload) {
    String civetNo = readCivetNo(payload);
    String chatId = civetNo.toLowerCase() + "@ecomopenfire";
    Platform.runLater(() -> MainWindowsController.switchToMessages(chatId));
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("chatId", chatId);
    out.put("civetno", civetNo);
    return out;
  }

  private String readCivetNo(JsonObject payload) {
    if (payload == null) {
      return "";
    }
    String civetNo = pick(payload, "civetno", "emp_no", "empNo", "userno");
    return StringUtils.defaultString(civetNo).trim().toUpperCase();
  }

  /**
   * Returns the first non-blank value among the keys, untrimmed, or an empty string.
   */
  private String pick(JsonObject payload, String... keys) {
    for (String key : keys) {
      if (payload.has(key) && !payload.get(key).isJsonNull()) {
        String value = payload.get(key).getAsString();
        if (StringUtils.isNotBlank(value)) {
          return value;
        }
      }
    }
    return "";
  }
}
