/*
 * Core page bridge: window.BelieveNativeBridge over the JCEF message router.
 * Request:  {requestId, method, payload, sourceOrigin, origin, sdkVersion, pageUrl, timestamp}
 * Response: {requestId, success, code, message, data, timestamp}
 * Events arrive on one persistent "bridge.subscribe" query as {eventName, data, timestamp}.
 */
(function (window) {
  'use strict';
  var VERSION = 'desktop-bridge/0.1.0';
  var existing = window.BelieveNativeBridge;
  if (existing && existing.__desktopBridgeVersion && typeof existing.on === 'function') {
    return;
  }
  var seq = 0;
  var listeners = {};
  var subscribed = false;

  function queryFunction() {
    if (typeof window.believeNativeBridgeQuery === 'function') {
      return window.believeNativeBridgeQuery;
    }
    if (typeof window.cefQuery === 'function') {
      return window.cefQuery;
    }
    return null;
  }

  function isAvailable() {
    return queryFunction() !== null;
  }

  function safe(read) {
    try {
      return String(read() || '');
    } catch (e) {
      return '';
    }
  }

  function buildRequest(method, payload) {
    var origin = safe(function () { return window.location.origin; });
    return {
      requestId: 'req_' + Date.now() + '_' + (++seq),
      method: String(method || ''),
      payload: (payload && typeof payload === 'object') ? payload : {},
      sourceOrigin: origin,
      origin: origin,
      sdkVersion: VERSION,
      pageUrl: safe(function () { return window.location.href; }),
      timestamp: Date.now()
    };
  }

  function invoke(method, payload) {
    return new Promise(function (resolve, reject) {
      var query = queryFunction();
      if (!query) {
        reject({ success: false, code: 'BRIDGE_UNAVAILABLE', message: 'bridge function unavailable' });
        return;
      }
      query({
        request: JSON.stringify(buildRequest(method, payload)),
        persistent: false,
        onSuccess: function (raw) {
          var res;
          try {
            res = JSON.parse(raw);
          } catch (e) {
            reject({ success: false, code: 'BAD_RESPONSE', message: 'invalid response json' });
            return;
          }
          if (res && res.success) {
            resolve(res.data);
          } else {
            reject(res || { success: false, code: 'UNKNOWN', message: 'empty response' });
          }
        },
        onFailure: function (code, message) {
          reject({ success: false, code: String(code || 'BRIDGE_ERROR'), message: String(message || 'bridge failure') });
        }
      });
    });
  }

  function dispatch(event) {
    var handlers = listeners[event.eventName];
    if (!handlers) {
      return;
    }
    handlers.slice().forEach(function (handler) {
      try {
        handler(event.data, event);
      } catch (e) {
        if (window.console && window.console.warn) {
          window.console.warn('[BelieveNativeBridge] listener failed', event.eventName, e);
        }
      }
    });
  }

  function subscribe() {
    var query = queryFunction();
    if (subscribed || !query) {
      return;
    }
    subscribed = true;
    query({
      request: JSON.stringify(buildRequest('bridge.subscribe', {})),
      persistent: true,
      onSuccess: function (raw) {
        var message;
        try {
          message = JSON.parse(raw);
        } catch (e) {
          return;
        }
        if (message && message.eventName) {
          dispatch(message);
        }
      },
      onFailure: function () {
        subscribed = false;
      }
    });
  }

  function on(eventName, handler) {
    if (!eventName || typeof handler !== 'function') {
      return;
    }
    (listeners[eventName] = listeners[eventName] || []).push(handler);
    subscribe();
  }

  function off(eventName, handler) {
    var handlers = listeners[eventName];
    if (!handlers) {
      return;
    }
    listeners[eventName] = handler ? handlers.filter(function (h) { return h !== handler; }) : [];
  }

  var bridge = {
    __desktopBridgeVersion: VERSION,
    isAvailable: isAvailable,
    getVersion: function () { return VERSION; },
    invoke: invoke,
    on: on,
    off: off
  };
  if (existing && existing.__desktopBridgeVersion && typeof existing.invoke === 'function') {
    // Keep the host's own invoke and add the event API to it.
    existing.on = on;
    existing.off = off;
    return;
  }
  window.BelieveNativeBridge = bridge;
  window.__believeDesktopBridge = bridge;
})(window);
