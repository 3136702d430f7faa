/*
 * Legacy page API (window.civetmobile, also window.cm / window.cmJs) on top of
 * window.BelieveNativeBridge. Each legacy call takes (options, success, fail, deal); callbacks may
 * also sit in options. Results are passed as {actionId, value, ...value fields}. Every call also
 * returns a Promise.
 */
(function (window) {
  'use strict';
  var SDK_VERSION = '1.0';
  var cm = window.civetmobile = window.civetmobile || {};
  window.cm = cm;
  window.cmJs = cm;

  // legacy name -> bridge method; '' = answered locally, null = not supported on desktop
  var METHODS = {
    getCurrentUser: 'app.getCurrentUser',
    getUserInfo: 'app.getUserInfo',
    getFriendsInfo: 'app.getFriendsInfo',
    getDeviceinfo: 'device.getInfo',
    getDeviceInfo: 'device.getInfo',
    getDeviceId: 'device.getId',
    getLanguage: 'app.getLanguage',
    getDarkMode: 'app.getDarkMode',
    getBelieveVersionInfo: 'app.getVersionInfo',
    getAppInfo: 'app.getVersionInfo',
    show_calendar: 'app.showCalendar',
    addCalendarEvent: 'app.addCalendarEvent',
    deleteCalendarEvent: 'app.deleteCalendarEvent',
    checkForNetwork: 'app.checkForNetwork',
    cleanCache: 'app.cleanCache',
    refreshOaModule: 'oa.refreshModule',
    view_picture: 'media.previewImage',
    view_doc_for_close: 'media.previewImage',
    view_video: 'media.previewVideo',
    open_file: 'document.openFile',
    open_web: 'window.openWebview',
    open_webview: 'window.openWebview',
    open_webview2: 'window.openWebview',
    open_webview_and_CloseCurrentWindow: 'window.openWebview',
    closeWindow: 'window.close',
    selectMedia: 'media.select',
    openFileChooser: 'media.select',
    selectOriginalMedia: 'media.select',
    choose_file_base64: 'media.select',
    show_location: 'map.showLocation',
    navigation: 'map.navigation',
    get_location: 'location.get',
    watermark: 'ui.watermark.set',
    watermarkSlanted: 'ui.watermark.set',
    chat: null,
    conference: null
  };
  var URL_METHODS = { open_web: 1, open_webview: 1, open_webview2: 1, open_webview_and_CloseCurrentWindow: 1,
    view_picture: 1, view_doc_for_close: 1, view_video: 1, open_file: 1 };

  function isFn(v) {
    return typeof v === 'function';
  }

  function bridge() {
    var b = window.BelieveNativeBridge;
    return b && isFn(b.invoke) ? b : null;
  }

  function callbacks(options, success, fail, deal) {
    var src = (options && typeof options === 'object') ? options : {};
    return {
      success: isFn(success) ? success : src.success,
      fail: isFn(fail) ? fail : src.fail,
      deal: isFn(deal) ? deal : src.deal
    };
  }

  function payloadOf(name, options) {
    if (typeof options === 'string') {
      if (URL_METHODS[name]) {
        return { url: options };
      }
      return name === 'show_calendar' ? { date: options } : { value: options };
    }
    var out = {};
    if (options && typeof options === 'object') {
      for (var key in options) {
        if (Object.prototype.hasOwnProperty.call(options, key) && !isFn(options[key])) {
          out[key] = options[key];
        }
      }
    }
    if (URL_METHODS[name] && !out.url) {
      var url = out.webUrl || out.link || out.message;
      if (url) {
        out.url = url;
      }
    }
    return out;
  }

  function legacy(name, value) {
    var out = {};
    if (value && typeof value === 'object' && !Array.isArray(value)) {
      for (var key in value) {
        if (Object.prototype.hasOwnProperty.call(value, key)) {
          out[key] = value[key];
        }
      }
    }
    out.actionId = name;
    out.value = value;
    return out;
  }

  function settle(name, cb, promise) {
    var result = promise.then(function (value) {
      var res = legacy(name, value);
      if (isFn(cb.success)) {
        cb.success(res);
      }
      if (isFn(cb.deal)) {
        cb.deal(res);
      }
      return res;
    }, function (err) {
      var res = { actionId: name, code: (err && err.code) || 'BRIDGE_ERROR',
        message: (err && err.message) || 'bridge failure', error: (err && err.message) || 'bridge failure' };
      if (isFn(cb.fail)) {
        cb.fail(res);
      }
      throw res;
    });
    result.catch(function () {});
    return result;
  }

  function reportUnsupported(name, payload) {
    var b = bridge();
    if (!b) {
      return;
    }
    b.invoke('bridge.reportStubInvocation', {
      method: 'cm.' + name,
      reason: 'unsupported',
      unsupportedDialog: false,
      lastLegacyMethod: 'cm.' + name,
      lastPayload: JSON.stringify(payload)
    }).catch(function () {});
  }

  function call(name, options, success, fail, deal) {
    var cb = callbacks(options, success, fail, deal);
    var payload = payloadOf(name, options);
    var method = METHODS[name];
    var b = bridge();
    if (method === null) {
      reportUnsupported(name, payload);
      return settle(name, cb, Promise.reject({ code: 'UNSUPPORTED', message: 'cm.' + name + ' is not supported on desktop' }));
    }
    if (!b) {
      return settle(name, cb, Promise.reject({ code: 'BRIDGE_UNAVAILABLE', message: 'bridge unavailable' }));
    }
    var pending = b.invoke(method, payload);
    if (name === 'open_webview_and_CloseCurrentWindow') {
      pending = pending.then(function (value) {
        return b.invoke('window.close', {}).then(function () { return value; });
      });
    }
    return settle(name, cb, pending);
  }

  Object.keys(METHODS).forEach(function (name) {
    cm[name] = function (options, success, fail, deal) {
      return call(name, options, success, fail, deal);
    };
  });

  function yes() {
    return true;
  }
  cm.useCivet = true;
  cm.useCivetFn = yes;
  cm.useCivetValue = true;
  cm.is_civet_environment = true;
  cm.isCivetEnvironment = yes;
  cm.isBelieveEnvironment = yes;
  cm.is_environment = yes;
  cm.getJsSdkVersion = function () { return SDK_VERSION; };
  cm.getCivetJsSDKVersion = cm.getJsSdkVersion;
  cm.openWebview = cm.open_webview;
  if (!isFn(window.openWebview)) {
    window.openWebview = function (input) { return cm.open_webview(input); };
  }
})(window);
