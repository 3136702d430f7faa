package com.zentaria.f914.browser.attendance;

import com.zentaria.f914.browser.attendance.location.DesktopLocationProvider;
import com.zentaria.f914.browser.attendance.location.DesktopLocationRequest;
import com.zentaria.f914.browser.attendance.location.DesktopLocationResult;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes over navigations to attendance pages in JCEF browsers. A page that needs the user's
 * location is stopped, the location is asked from the desktop (and, when the desktop has no
 * source, from the page itself through the bridge), and the page is then reloaded as a signed
 * form post carrying the location. Face-recognition attendance is refused with a notice.
 */
public final class JcefAttendanceRedirectCoordinator {

    private static final Logger logger = LoggerFactory.getLogger(JcefAttendanceRedirectCoordinator.class);
    private static final String TAG = "[JCEF][ATTENDANCE]";
    /**
     * How long after a submit the navigation that the submit causes is let through without being
     * taken over again.
     */
    private static final long SUBMITTED_PASS_WINDOW_MS = 30_000L;

    public interface UiNotifier {
        void showFaceUnsupported();

        void showLocationFailed(DesktopLocationResult.ErrorCode errorCode);
    }

    /** What the coordinator may do to the browser the navigation happened in. */
    public interface BrowserActions {
        void stopLoad();

        void executeJavaScript(String script, String pageUrl);

        void loadUrl(String targetUrl);

        void postForm(String targetUrl, Map<String, String> fields, String authorization);
    }

    private static final class Flow {
        /**
         * Random hex id that the page script echoes back, so bridge results from an older flow in
         * the same browser are told apart.
         */
        private final String flowId = UUID.randomUUID().toString().replace("-", "");
        private final String targetUrl;
        private final String eventType;
        private final BrowserActions actions;
        /**
         * These change after the flow is stored in the map and are read from other callbacks.
         */
        private volatile DesktopLocationProvider.RequestHandle handle;
        private volatile long submittedAt;
        private volatile String formUrl;

        private Flow(String targetUrl, String eventType, BrowserActions actions) {
            this.targetUrl = targetUrl;
            this.eventType = eventType;
            this.actions = actions;
        }
    }

    private final AttendanceRedirectPolicy policy;
    private final AttendanceLocationPayloadFactory payloadFactory;
    private final Function<String, Map<String, String>> contextProvider;
    private final BiFunction<String, Map<String, String>, String> formRegistrar;
    private final DesktopLocationProvider locationProvider;
    private final UiNotifier notifier;
    /**
     * Holds at most one flow per browser id. A new flow replaces the previous one and cancels its
     * pending desktop request.
     */
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();

    /**
     * contextProvider gives the SSO fields (Time, CivetNo, EventType, JWT) for an event type;
     * formRegistrar turns a target and form fields into a local URL that posts them, used when
     * the browser cannot post natively.
     */
    public JcefAttendanceRedirectCoordinator(AttendanceRedirectPolicy policy,
                                             AttendanceLocationPayloadFactory payloadFactory,
                                             Function<String, Map<String, String>> contextProvider,
                                             BiFunction<String, Map<String, String>, String> formRegistrar,
                                             DesktopLocationProvider locationProvider,
                                             UiNotifier notifier) {
        this.policy = policy;
        this.payloadFactory = payloadFactory;
        this.contextProvider = contextProvider;
        this.formRegistrar = formRegistrar;
        this.locationProvider = locationProvider;
        this.notifier = notifier;
    }

    /**
     * Returns true when the navigation was taken over. The navigation that the coordinator's own
     * post causes is let through once.
     */
    public boolean onNavigation(String browserId, String url, BrowserActions actions) {
        if (StringUtils.isAnyBlank(browserId, url) || actions == null) {
            return false;
        }
        Flow previous = flows.get(browserId);
        // For a submitted flow, its own local form URL passes once and formUrl is cleared. Any
        // other URL drops the flow, and the target itself still passes within 30 s.
        if (previous != null && previous.submittedAt > 0L) {
            if (url.equals(previous.formUrl) && System.currentTimeMillis() - previous.submittedAt < SUBMITTED_PASS_WINDOW_MS) {
                previous.formUrl = null;
                return false;
            }
            // The two-argument remove drops only this flow, never one that was put in its place
            // meanwhile.
            flows.remove(browserId, previous);
            if (url.equals(previous.targetUrl) && System.currentTimeMillis() - previous.submittedAt < SUBMITTED_PASS_WINDOW_MS) {
                return false;
            }
        }
        AttendanceRedirectPolicy.Decision decision = policy.evaluate(url);
        if (decision.action() == AttendanceRedirectPolicy.Action.ALLOW) {
            return false;
        }
        // Stopped before the notice or the location request, so the attendance page does not load
        // without a location.
        actions.stopLoad();
        if (decision.action() == AttendanceRedirectPolicy.Action.FACE_UNSUPPORTED) {
            logger.info("{} face attendance refused browserId={}", TAG, browserId);
            notifier.showFaceUnsupported();
            return true;
        }
        Flow flow = new Flow(url, decision.eventType(), actions);
        // put returns the replaced flow, whose pending request is cancelled.
        cancel(flows.put(browserId, flow));
        logger.info("{} location flow started browserId={} flowId={}", TAG, browserId, flow.flowId);
        flow.handle = locationProvider.requestLocation(DesktopLocationRequest.attendanceDefaults(),
                result -> onDesktopLocation(browserId, flow, result));
        return true;
    }

    /** A location reported by the attendance page; results of other or finished flows are dropped. */
    public void onBridgeResult(AttendanceLocationBridgeResult result) {
        if (result == null) {
            return;
        }
        Flow flow = flows.get(result.browserId());
        // submittedAt > 0 means one result was already used; a second result, from the desktop or
        // the page, is ignored.
        if (flow == null || flow.submittedAt > 0L || !flow.flowId.equals(result.flowId())) {
            logger.info("{} stale page location result browserId={}", TAG, result.browserId());
            return;
        }
        if (result.success()) {
            submit(result.browserId(), flow, result.latitude(), result.longitude());
        } else {
            fail(result.browserId(), flow, DesktopLocationResult.ErrorCode.fromWireValue(result.errorCode()));
        }
    }

    public void clearBrowser(String browserId) {
        if (browserId != null) {
            cancel(flows.remove(browserId));
        }
    }

    private void onDesktopLocation(String browserId, Flow flow, DesktopLocationResult result) {
        // Identity check: a result for a flow that was replaced or cleared since is dropped.
        if (flows.get(browserId) != flow || flow.submittedAt > 0L) {
            return;
        }
        if (result.isSuccess()) {
            submit(browserId, flow, result.latitude(), result.longitude());
        } else if (result.errorCode() == DesktopLocationResult.ErrorCode.UNAVAILABLE
                || result.errorCode() == DesktopLocationResult.ErrorCode.INVALID) {
            // No usable desktop source: the page asks the browser's geolocation and reports back.
            logger.info("{} desktop location unavailable, asking page browserId={} flowId={}", TAG, browserId, flow.flowId);
            flow.actions.executeJavaScript(pageLocationScript(flow.flowId), flow.targetUrl);
        } else if (result.errorCode() != DesktopLocationResult.ErrorCode.CANCELLED) {
            fail(browserId, flow, result.errorCode());
        }
    }

    private void submit(String browserId, Flow flow, double latitude, double longitude) {
        // Marked first, so later desktop or page results for this flow are dropped even if the
        // post fails.
        flow.submittedAt = System.currentTimeMillis();
        Map<String, String> context = contextProvider.apply(flow.eventType);
        Map<String, String> fields = payloadFactory.create(context, latitude, longitude);
        // Same JWT as in the form; when it is missing, the header is "Bearer " with nothing after
        // it.
        String authorization = "Bearer " + StringUtils.defaultString(context == null ? null : context.get("JWT"));
        try {
            flow.actions.postForm(flow.targetUrl, fields, authorization);
            logger.info("{} location posted browserId={} flowId={}", TAG, browserId, flow.flowId);
        } catch (IllegalStateException nativePostFailed) {
            logger.info("{} native post unavailable, posting through local form browserId={}", TAG, browserId, nativePostFailed);
            flow.formUrl = formRegistrar.apply(flow.targetUrl, fields);
            flow.actions.loadUrl(flow.formUrl);
        } catch (RuntimeException e) {
            logger.warn("{} location post refused browserId={} flowId={}", TAG, browserId, flow.flowId, e);
            flows.remove(browserId, flow);
            notifier.showLocationFailed(DesktopLocationResult.ErrorCode.UNAVAILABLE);
        }
    }

    private void fail(String browserId, Flow flow, DesktopLocationResult.ErrorCode errorCode) {
        // Only the call that actually removes the flow notifies, so a flow gives at most one
        // failure notice.
        if (flows.remove(browserId, flow)) {
            logger.info("{} location failed browserId={} flowId={} code={}", TAG, browserId, flow.flowId, errorCode);
            notifier.showLocationFailed(errorCode);
        }
    }

    private static void cancel(Flow flow) {
        if (flow != null && flow.handle != null) {
            flow.handle.cancel();
        }
    }

    /**
     * Reports the browser's geolocation to the "attendance.locationResult" bridge method with
     * exactly the keys that method accepts.
     */
    private static String pageLocationScript(String flowId) {
        // flowId is UUID hex with the dashes removed, so it can sit inside the quoted script
        // literal without escaping.
        return "(function(){var f='" + flowId + "';"
                + "function send(p){p.flowId=f;var q=window.believeNativeBridgeQuery||window.cefQuery;if(!q){return;}"
                + "q({request:JSON.stringify({requestId:'attendance_'+f+'_'+Date.now(),method:'attendance.locationResult',payload:p}),"
                + "persistent:false,onSuccess:function(){},onFailure:function(){}});}"
                + "if(!navigator.geolocation){send({status:'failure',errorCode:'unavailable'});return;}"
                + "navigator.geolocation.getCurrentPosition(function(pos){send({status:'success',"
                + "latitude:pos.coords.latitude,longitude:pos.coords.longitude});},function(err){"
                + "send({status:'failure',errorCode:err.code===1?'denied':err.code===2?'unavailable':err.code===3?'timeout':'unknown'});},"
                + "{enableHighAccuracy:true,timeout:10000,maximumAge:60000});})();";
    }
}
