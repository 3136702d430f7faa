/*
 * Keeps a process-wide map from browser id to the Swing component that shows it, along with its
 * host id, target URL and attach and detach times, and turns that state into diagnostic trace
 * lines. Callers register a component, mark it attached or detached as it enters or leaves the UI,
 * and call inspect at named phases. inspect reads the component's size, visibility and parent,
 * flags suspicious states, and hands a line to JcefLoadTraceLogger. For the phases loadEnd_after
 * and attach_after, at most once per 700 ms per phase, it also renders the component into an
 * offscreen image on the event dispatch thread and logs whether it drew anything.
 */
package com.zentaria.f914.browser.jcef.logging;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public final class JcefComponentRegistry {
    private static final JcefComponentRegistry INSTANCE = new JcefComponentRegistry();
    /**
     * Widths or heights below this many pixels are reported as an invalid view size and are never
     * paint-sampled.
     */
    private static final int MIN_VALID_SIZE = 8;
    /**
     * Minimum gap between two paint samples of one entry in the same phase; a change of phase is
     * not throttled.
     */
    private static final long PAINT_SAMPLE_MIN_INTERVAL_MS = 700L;

    /**
     * Holds one entry per browser id; the concurrent map lets threads add, remove and look up
     * entries without extra locking, while the fields inside an Entry are plain fields.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private JcefComponentRegistry() {
    }

    public static JcefComponentRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Blank ids and null components are ignored. A second registration under the same id replaces
     * the old entry, so attach state and paint-sample throttling start over. A blank host id is
     * stored as unknown and a null URL as an empty string.
     */
    public void register(String browserId, String hostId, Component component, String targetUrl) {
        if (StringUtils.isBlank(browserId) || component == null) {
            return;
        }
        Entry entry = new Entry();
        entry.browserId = browserId;
        entry.hostId = StringUtils.defaultIfBlank(hostId, "unknown");
        entry.component = component;
        entry.targetUrl = StringUtils.defaultString(targetUrl);
        entry.createdAt = System.currentTimeMillis();
        entries.put(browserId, entry);
    }

    /**
     * Drops the entry of a browser that is closed for good, so its component is no longer held.
     */
    public void unregister(String browserId) {
        if (StringUtils.isBlank(browserId)) {
            return;
        }
        entries.remove(browserId);
    }

    /**
     * Returns unknown both for an unregistered id and for an entry whose host id is blank.
     */
    public String resolveHostId(String browserId) {
        Entry entry = entries.get(browserId);
        return entry == null ? "unknown" : StringUtils.defaultIfBlank(entry.hostId, "unknown");
    }

    public Component resolveComponent(String browserId) {
        if (StringUtils.isBlank(browserId)) {
            return null;
        }
        Entry entry = entries.get(browserId);
        return entry == null ? null : entry.component;
    }

    /**
     * Ranks attached entries by the later of attach and creation time. For example, an entry
     * created at 1000 and attached at 5000 scores 5000 and beats one created at 3000 and attached
     * at 4000. Returns null when no entry is attached.
     */
    public Component resolveLatestAttachedComponent() {
        return entries.values().stream()
                .filter(entry -> entry != null && entry.attached && entry.component != null)
                .max(Comparator.comparingLong(entry -> Math.max(entry.attachAt, entry.createdAt)))
                .map(entry -> entry.component)
                .orElse(null);
    }

    /**
     * Unknown ids are ignored, so marking before register has no effect.
     */
    public void markAttached(String browserId) {
        Entry entry = entries.get(browserId);
        if (entry == null) {
            return;
        }
        entry.attached = true;
        entry.attachAt = System.currentTimeMillis();
    }

    /**
     * Clearing the flag drops the entry from resolveLatestAttachedComponent and from the
     * not-visible check in inspect; attachAt keeps its last value.
     */
    public void markDetached(String browserId) {
        Entry entry = entries.get(browserId);
        if (entry == null) {
            return;
        }
        entry.attached = false;
        entry.detachAt = System.currentTimeMillis();
    }

    /**
     * Logs one trace line for the registered component, then may queue a paint sample. With no
     * entry or component, sizes read -1 and the flags read false, so no marker is set.
     */
    public void inspect(Logger logger,
                        String phase,
                        String browserId,
                        String hostId,
                        String targetUrl,
                        String currentUrl,
                        String isLoading,
                        String httpStatus,
                        String mainFrame) {
        Entry entry = entries.get(browserId);
        Component component = entry == null ? null : entry.component;
        Dimension pref = component == null ? null : component.getPreferredSize();
        int prefW = pref == null ? -1 : pref.width;
        int prefH = pref == null ? -1 : pref.height;
        int w = component == null ? -1 : component.getWidth();
        int h = component == null ? -1 : component.getHeight();
        boolean visible = component != null && component.isVisible();
        boolean showing = component != null && component.isShowing();
        boolean displayable = component != null && component.isDisplayable();
        String parentClass = "null";
        if (component != null) {
            Container parent = component.getParent();
            parentClass = parent == null ? "null" : parent.getClass().getName();
        }
        long attachAt = entry == null ? 0L : entry.attachAt;
        long detachAt = entry == null ? 0L : entry.detachAt;
        String marker = "";
        // Size markers apply only when a component exists, since -1 means none. For example, a 0x0
        // component gets INVALID_BROWSER_VIEW_SIZE.
        if (w > -1 && h > -1 && (w < MIN_VALID_SIZE || h < MIN_VALID_SIZE)) {
            marker = "INVALID_BROWSER_VIEW_SIZE";
        }
        // Only entries marked attached are expected to be on screen. An attached entry that is 0x0
        // and not showing ends up with the marker
        // INVALID_BROWSER_VIEW_SIZE,BROWSER_VIEW_NOT_VISIBLE.
        if (entry != null && entry.attached && (!visible || !showing || !displayable)) {
            marker = marker.isBlank() ? "BROWSER_VIEW_NOT_VISIBLE" : marker + ",BROWSER_VIEW_NOT_VISIBLE";
        }
        // Non-blank arguments take precedence over the values stored at registration.
        String effectiveHost = StringUtils.defaultIfBlank(hostId, entry == null ? "unknown" : entry.hostId);
        String effectiveTarget = StringUtils.defaultIfBlank(targetUrl, entry == null ? "" : entry.targetUrl);
        String extra = "uiClass=" + (component == null ? "null" : component.getClass().getName())
                + " prefSize=" + prefW + "x" + prefH
                + " size=" + w + "x" + h
                + " visible=" + visible
                + " showing=" + showing
                + " displayable=" + displayable
                + " parent=" + parentClass
                + " attachAt=" + attachAt
                + " detachAt=" + detachAt
                + (marker.isBlank() ? "" : " marker=" + marker);
        JcefLoadTraceLogger.trace(logger,
                phase,
                browserId,
                effectiveHost,
                effectiveTarget,
                currentUrl,
                isLoading,
                httpStatus,
                mainFrame,
                elapsedSinceCreate(entry),
                extra);
        // shouldSamplePaint records the sample time and phase as a side effect, so it is only
        // called when a sample will follow.
        if (entry != null && shouldSamplePaint(phase, entry)) {
            samplePaintAsync(logger,
                    phase,
                    entry,
                    effectiveHost,
                    effectiveTarget,
                    currentUrl,
                    isLoading,
                    httpStatus,
                    mainFrame);
        }
    }

    /**
     * Allows a sample only after load end or after attach. Example: loadEnd_after at 1000 samples,
     * again at 1500 is skipped (500 < 700), and at 1800 it samples. Only the last sampled phase is
     * remembered, so alternating phases are never throttled.
     */
    private static boolean shouldSamplePaint(String phase, Entry entry) {
        if (entry == null) {
            return false;
        }
        if (!"loadEnd_after".equals(phase) && !"attach_after".equals(phase)) {
            return false;
        }
        long now = System.currentTimeMillis();
        boolean samePhase = StringUtils.equals(entry.lastPaintSamplePhase, phase);
        if (samePhase && entry.lastPaintSampleAt > 0L && now - entry.lastPaintSampleAt < PAINT_SAMPLE_MIN_INTERVAL_MS) {
            return false;
        }
        entry.lastPaintSampleAt = now;
        entry.lastPaintSamplePhase = phase;
        return true;
    }

    private static void samplePaintAsync(Logger logger,
                                         String phase,
                                         Entry entry,
                                         String hostId,
                                         String targetUrl,
                                         String currentUrl,
                                         String isLoading,
                                         String httpStatus,
                                         String mainFrame) {
        // The task reads entry.component and the elapsed time when it runs, not when it is queued,
        // so the paintSample line reflects the state at run time.
        Runnable task = () -> {
            Component component = entry.component;
            PaintSample sample = capturePaintSample(component);
            String marker = "PAINT_SAMPLE_" + sample.state;
            String extra = "from=" + phase
                    + " size=" + sample.width + "x" + sample.height
                    + " sampled=" + sample.sampledPixels
                    + " nonSentinel=" + sample.nonSentinelPixels
                    + " opaque=" + sample.opaquePixels
                    + " uniqueColors=" + sample.uniqueColors
                    + " marker=" + marker;
            JcefLoadTraceLogger.trace(logger,
                    "paintSample",
                    entry.browserId,
                    hostId,
                    targetUrl,
                    currentUrl,
                    isLoading,
                    httpStatus,
                    mainFrame,
                    elapsedSinceCreate(entry),
                    extra);
        };
        // Painting is done on the Swing event dispatch thread. The task runs inline when already
        // there; otherwise it is queued, and its line appears after inspect has returned.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Paints the component into an ARGB image and samples a grid of pixels. The result is
     * UNAVAILABLE when there is no component, it is under 8 pixels or printAll throws; BLANK when
     * no sampled pixel changed from the fill; SOLID when all share one color; otherwise RENDERED.
     */
    private static PaintSample capturePaintSample(Component component) {
        if (component == null) {
            return PaintSample.unavailable(0, 0);
        }
        int width = component.getWidth();
        int height = component.getHeight();
        if (width < MIN_VALID_SIZE || height < MIN_VALID_SIZE) {
            return PaintSample.unavailable(Math.max(width, 0), Math.max(height, 0));
        }
        // Pre-fill with a sentinel color so untouched pixels can be told apart from painted ones.
        int sentinel = Color.MAGENTA.getRGB();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        try {
            g2.setColor(Color.MAGENTA);
            g2.fillRect(0, 0, width, height);
            try {
                // A runtime failure while painting is reported as UNAVAILABLE instead of
                // propagating to the caller.
                component.printAll(g2);
            } catch (RuntimeException ex) {
                return PaintSample.unavailable(width, height);
            }
        } finally {
            // Disposing in finally releases the graphics context even on the early UNAVAILABLE
            // return.
            g2.dispose();
        }

        // The spacing gives about 60 samples along the shorter side. A 1200x800 component gets
        // step 13 and 93 x 62 = 5766 samples; a 100x40 one gets step 1 and every pixel is read.
        int step = Math.max(1, Math.min(width, height) / 60);
        int sampled = 0;
        int nonSentinel = 0;
        int opaque = 0;
        int uniqueColors = 0;
        // Integer.MIN_VALUE marks an empty slot among up to four remembered colors.
        int c1 = Integer.MIN_VALUE;
        int c2 = Integer.MIN_VALUE;
        int c3 = Integer.MIN_VALUE;
        int c4 = Integer.MIN_VALUE;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int rgb = img.getRGB(x, y);
                sampled++;
                if (rgb != sentinel) {
                    nonSentinel++;
                }
                // Any non-zero alpha counts, and the magenta fill is itself opaque, so untouched
                // pixels count here too.
                int alpha = (rgb >>> 24) & 0xFF;
                if (alpha > 0) {
                    opaque++;
                }
                // A pixel adds to uniqueColors when it matches none of the remembered slots. Once
                // all four slots are filled, new colors are still counted but no longer
                // remembered.
                if (rgb != c1 && rgb != c2 && rgb != c3 && rgb != c4) {
                    if (c1 == Integer.MIN_VALUE) {
                        c1 = rgb;
                    } else if (c2 == Integer.MIN_VALUE) {
                        c2 = rgb;
                    } else if (c3 == Integer.MIN_VALUE) {
                        c3 = rgb;
                    } else if (c4 == Integer.MIN_VALUE) {
                        c4 = rgb;
                    }
                    uniqueColors++;
                }
            }
        }
        if (sampled == 0) {
            return PaintSample.unavailable(width, height);
        }
        // BLANK is checked before SOLID because an untouched image also has exactly one color, the
        // fill.
        if (nonSentinel == 0) {
            return new PaintSample("BLANK", width, height, sampled, nonSentinel, opaque, uniqueColors);
        }
        if (uniqueColors <= 1) {
            return new PaintSample("SOLID", width, height, sampled, nonSentinel, opaque, uniqueColors);
        }
        return new PaintSample("RENDERED", width, height, sampled, nonSentinel, opaque, uniqueColors);
    }

    /**
     * Returns 0 when there is no entry or no creation time, and never goes negative if the clock
     * steps back.
     */
    private static long elapsedSinceCreate(Entry entry) {
        if (entry == null || entry.createdAt <= 0L) {
            return 0L;
        }
        return Math.max(0L, System.currentTimeMillis() - entry.createdAt);
    }

    /**
     * Fields are written by register, the mark methods and shouldSamplePaint, and read by inspect
     * and the queued paint task.
     */
    private static final class Entry {
        private String browserId;
        private String hostId;
        private String targetUrl;
        private Component component;
        private long createdAt;
        private long attachAt;
        private long detachAt;
        private long lastPaintSampleAt;
        private String lastPaintSamplePhase;
        private boolean attached;
    }

    private record PaintSample(String state,
                               int width,
                               int height,
                               int sampledPixels,
                               int nonSentinelPixels,
                               int opaquePixels,
                               int uniqueColors) {
        /**
         * Keeps the size for the log line with all pixel counts at zero; callers clamp negative
         * sizes to 0 first.
         */
        private static PaintSample unavailable(int width, int height) {
            return new PaintSample("UNAVAILABLE", width, height, 0, 0, 0, 0);
        }
    }
}
