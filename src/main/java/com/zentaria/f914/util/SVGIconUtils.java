package com.zentaria.f914.util;

import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;

/** Vector icons (24 x 24 path data) for menus, message actions and the image viewer toolbar. */
public final class SVGIconUtils {

    /**
     * Also the fill icon() uses when a caller passes a null color.
     */
    private static final Color DEFAULT_COLOR = Color.web("#666666");

    /**
     * All path data assumes a 24 x 24 box. Sub-paths drawn inside another outline are cut out only
     * because icon() sets the even-odd rule; with the default nonzero rule they would be filled
     * solid.
     */
    private static final String COPY = "M8 2h12v14H8z M10 4v10h8V4z M4 6h2v14h10v2H4z";
    private static final String DELETE = "M9 2h6v2h5v2H4V4h5z M5 8h14l-1.2 14H6.2z M9 10v9h2v-9z M13 10v9h2v-9z";
    private static final String DOWNLOAD = "M11 3h2v9.2l3.3-3.3 1.4 1.4L12 16 6.3 10.3l1.4-1.4 3.3 3.3z M4 18h16v3H4z";
    private static final String FAVORITE = "M12 2l3 6.4 7 .9-5.1 4.9 1.3 6.9L12 17.7l-6.2 3.4 1.3-6.9L2 9.3l7-.9z";
    private static final String FORWARD = "M14 4l8 7-8 7v-4.2c-6 0-9.6 1.8-12 6.2.8-6 4.3-10.8 12-11.8z";
    private static final String MULTI_SELECT =
            "M3 4h6v6H3z M5 6v2h2V6z M11 6h10v2H11z M3 14h6v6H3z M5 16v2h2v-2z M11 16h10v2H11z";
    private static final String RECYCLE = "M10 4L3 10l7 6v-4.2c5.2 0 8.6 1.5 11 6.2-.9-6.2-4.6-10.2-11-11.2z";
    private static final String REPLY = "M9 5l-7 7 7 7v-4.2c6 0 9.6 1.6 13 5.2-1.4-6.4-5-10.3-13-11.2z";
    private static final String SHARE = "M18 2a3 3 0 1 1-2.8 4.1L8.9 9.6a3 3 0 0 1 0 1.8l6.3 3.5A3 3 0 1 1 14.4 17"
            + "l-6.4-3.5a3 3 0 1 1 0-4.9l6.4-3.5A3 3 0 0 1 18 2z";
    private static final String TRANSLATE = "M2 3h11v2H9.1c-.5 2.4-1.5 4.5-3 6.2 1 .9 2 1.6 3.2 2.1l-.8 1.9"
            + "c-1.4-.6-2.6-1.4-3.7-2.4-1.2 1.1-2.6 2-4.2 2.6L-.1 13.6c1.5-.6 2.7-1.3 3.8-2.3"
            + "C2.5 10 1.6 8.4 1 6.7l1.9-.6c.5 1.3 1.1 2.5 1.9 3.5 1-1.3 1.8-2.9 2.2-4.6H2z"
            + " M16 9h2l5 12h-2.2l-1.2-3h-5.2l-1.2 3H11z M15.2 16h3.6L17 11.5z";
    private static final String RESET = "M12 4V1L7.5 5 12 9V6a6 6 0 1 1-6 6H4a8 8 0 1 0 8-8z";
    private static final String ROTATE_LEFT = "M7 4.5L11 1v2.1A9 9 0 1 1 3 12h2a7 7 0 1 0 6-6.9V8z";
    private static final String ROTATE_RIGHT = "M17 4.5L13 1v2.1A9 9 0 1 0 21 12h-2a7 7 0 1 1-6-6.9V8z";

    private SVGIconUtils() {
    }

    public static SVGPath createCopyIcon() {
        return icon(COPY, DEFAULT_COLOR);
    }

    public static SVGPath createDeleteIcon() {
        return icon(DELETE, DEFAULT_COLOR);
    }

    public static SVGPath createDownloadIcon() {
        return icon(DOWNLOAD, DEFAULT_COLOR);
    }

    /**
     * Same shape as the default download icon in the given color; null falls back to the default
     * gray.
     */
    public static SVGPath createDownloadIcon(Color color) {
        return icon(DOWNLOAD, color);
    }

    public static SVGPath createFavoriteIcon() {
        return icon(FAVORITE, DEFAULT_COLOR);
    }

    public static SVGPath createForwardIcon() {
        return icon(FORWARD, DEFAULT_COLOR);
    }

    public static SVGPath createMultiSelectIcon() {
        return icon(MULTI_SELECT, DEFAULT_COLOR);
    }

    public static SVGPath createRecycleIcon() {
        return icon(RECYCLE, DEFAULT_COLOR);
    }

    public static SVGPath createReplyIcon() {
        return icon(REPLY, DEFAULT_COLOR);
    }

    public static SVGPath createShareIcon() {
        return icon(SHARE, DEFAULT_COLOR);
    }

    public static SVGPath createTranslateIcon() {
        return icon(TRANSLATE, DEFAULT_COLOR);
    }

    /**
     * The image-viewer toolbar icons take their color from the caller; null gives the default
     * gray.
     */
    public static SVGPath createResetIcon(Color color) {
        return icon(RESET, color);
    }

    public static SVGPath createRotateLeftIcon(Color color) {
        return icon(ROTATE_LEFT, color);
    }

    public static SVGPath createRotateRightIcon(Color color) {
        return icon(ROTATE_RIGHT, color);
    }

    /**
     * Each call builds a new SVGPath because a JavaFX node can have only one parent; one shared
     * instance placed in a second menu would leave the first.
     */
    private static SVGPath icon(String content, Color color) {
        SVGPath path = new SVGPath();
        path.setContent(content);
        // Even-odd filling turns the inner sub-paths into holes (outlines, trash slots).
        path.setFillRule(FillRule.EVEN_ODD);
        path.setFill(color == null ? DEFAULT_COLOR : color);
        // Stylesheets can target every icon through this class.
        path.getStyleClass().add("svg-icon");
        return path;
    }
}
