/*
 * Turns a Markdown string into a tree of JavaFX nodes. A shared flexmark parser builds the syntax
 * tree, renderBlocks walks its block nodes and hands each kind to a builder, and renderInlines
 * fills each TextFlow with styled Text, code labels, hyperlinks and images. Images not yet cached
 * load on their own daemon threads and are stored in a shared, synchronized, size-limited cache
 * keyed by URL; when one arrives late, the optional callback lets the caller redo layout. Links
 * and clicked images open in the desktop browser, and failures are only logged. A darkMode flag
 * passed down every call picks all colours.
 */
package com.zentaria.f914.util;

import com.vladsch.flexmark.ast.AutoLink;
import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.BulletList;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.Emphasis;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.HardLineBreak;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.ListBlock;
import com.vladsch.flexmark.ast.ListItem;
import com.vladsch.flexmark.ast.OrderedList;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ast.SoftLineBreak;
import com.vladsch.flexmark.ast.StrongEmphasis;
import com.vladsch.flexmark.ast.ThematicBreak;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.emoji.EmojiExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.Strikethrough;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.tables.TableBlock;
import com.vladsch.flexmark.ext.tables.TableBody;
import com.vladsch.flexmark.ext.tables.TableCell;
import com.vladsch.flexmark.ext.tables.TableHead;
import com.vladsch.flexmark.ext.tables.TableRow;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;

import java.awt.Desktop;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarkdownRenderer {
    private static final Logger logger = LoggerFactory.getLogger(MarkdownRenderer.class);
    /**
     * Width used when a caller gives none, and also the upper bound and fallback width for inline
     * images.
     */
    private static final double DEFAULT_MAX_WIDTH = 560;
    private static final double DEFAULT_IMAGE_HEIGHT = 180;
    /**
     * The cache holds at most 128 images, across every rendered document.
     */
    private static final int MARKDOWN_IMAGE_CACHE_LIMIT = 128;
    // Access-ordered map that evicts the least recently used image once the limit is exceeded
    private static final Map<String, Image> MARKDOWN_IMAGE_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<>(MARKDOWN_IMAGE_CACHE_LIMIT, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
                    // In access order even get() reorders entries, so lookups also change the map;
                    // the synchronized wrapper keeps those changes and the puts from finished
                    // loads from overlapping.
                    return size() > MARKDOWN_IMAGE_CACHE_LIMIT;
                }
            });

    /**
     * Built once and reused by every render; the extensions decide which node types exist, such as
     * TableBlock and Strikethrough, which renderBlocks and renderInlines then match by type.
     */
    private static final Parser PARSER = Parser.builder()
            .extensions(List.of(
                    TablesExtension.create(),
                    TaskListExtension.create(),
                    StrikethroughExtension.create(),
                    AutolinkExtension.create(),
                    EmojiExtension.create()
            ))
            .build();

    /**
     * The shorter overloads chain down to the four-argument form, filling in light mode, width 560
     * and no layout callback.
     */
    public static VBox render(String markdown) {
        return render(markdown, false, DEFAULT_MAX_WIDTH);
    }

    public static VBox render(String markdown, boolean darkMode) {
        return render(markdown, darkMode, DEFAULT_MAX_WIDTH);
    }

    public static VBox render(String markdown, boolean darkMode, double maxWidth) {
        return render(markdown, darkMode, maxWidth, null);
    }

    /**
     * The callback is only run after an image finishes loading in the background, never during
     * this call.
     */
    public static VBox render(String markdown, boolean darkMode, double maxWidth, Runnable asyncLayoutCallback) {
        VBox container = new VBox(6);
        // Width is clamped to at least 220, so 150 becomes 220 while 600 stays 600; this clamped
        // value is what every child builder receives.
        double safeWidth = Math.max(220, maxWidth);
        container.setFillWidth(true);
        container.setMaxWidth(safeWidth);

        Node document = PARSER.parse(markdown);
        renderBlocks(document, container, darkMode, safeWidth, asyncLayoutCallback);
        return container;
    }

    /**
     * Handles only the direct children of parent: each recognised block adds one node to
     * container, in source order. Any other node is not drawn itself, but its children are walked,
     * so its recognised descendants land flat in the same container.
     */
    private static void renderBlocks(Node parent, VBox container, boolean darkMode, double maxWidth,
                                     Runnable asyncLayoutCallback) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNext()) {
            if (child instanceof Heading heading) {
                container.getChildren().add(renderHeading(heading, darkMode, maxWidth));
            } else if (child instanceof Paragraph) {
                TextFlow tf = new TextFlow();
                // The flow's max width is only set after this call, so images inside a paragraph
                // see no positive max width and fall back to 560.
                renderInlines(child, tf, darkMode, asyncLayoutCallback);
                tf.setLineSpacing(2);
                tf.setMaxWidth(maxWidth);
                // Must follow renderInlines, because it styles only the Text nodes already in the
                // flow.
                applyTextColor(tf, darkMode);
                container.getChildren().add(tf);
            } else if (child instanceof FencedCodeBlock code) {
                String codeTextColor = darkMode ? "#d4d4d4" : "#f8fafc";
                String codeBlockBackground = darkMode ? "#1e1e1e" : "#334155";
                Text text = new Text(code.getContentChars().toString());
                text.setFill(Color.web(codeTextColor));
                // The colour is set both as a property and in the inline style, so the text keeps
                // it whichever one takes effect.
                text.setStyle("""
                        -fx-font-family: "Consolas";
                        -fx-font-size: 13;
                        -fx-fill: %s;
                       """.formatted(codeTextColor));
                TextFlow textFlow = new TextFlow(text);
                textFlow.setPrefWidth(Region.USE_COMPUTED_SIZE);
                StackPane codePane = new StackPane(textFlow);
                codePane.setMaxWidth(maxWidth);
                codePane.setStyle("""
                            -fx-background-color: %s;
                            -fx-padding: 10;
                            -fx-background-radius: 6;
                            -fx-border-radius: 6;
                        """.formatted(codeBlockBackground));
                // With fitToWidth off, long code lines keep their length and scroll sideways
                // instead of wrapping; the vertical bar is never shown, so the pane's height
                // follows the code.
                ScrollPane scroll = new ScrollPane(codePane);
                scroll.setFitToWidth(false);
                scroll.setPrefViewportWidth(maxWidth);
                scroll.setMaxWidth(maxWidth);
                scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                // A transparent scroll pane lets the rounded background of codePane show through.
                scroll.setStyle("""
                             -fx-background: transparent;
                             -fx-background-color: transparent;
                        """);
                container.getChildren().add(scroll);
            } else if (child instanceof TableBlock table) {
                container.getChildren().add(renderTable(table, darkMode, maxWidth));
            } else if (child instanceof BulletList bulletList) {
                container.getChildren().add(renderList(bulletList, false, darkMode, maxWidth, asyncLayoutCallback));
            } else if (child instanceof OrderedList orderedList) {
                container.getChildren().add(renderList(orderedList, true, darkMode, maxWidth, asyncLayoutCallback));
            } else if (child instanceof BlockQuote quote) {
                container.getChildren().add(renderBlockQuote(quote, darkMode, maxWidth, asyncLayoutCallback));
            } else if (child instanceof ThematicBreak) {
                container.getChildren().add(renderDivider(darkMode));
            } else {
                renderBlocks(child, container, darkMode, maxWidth, asyncLayoutCallback);
            }
        }
    }

    /**
     * Used for table cells: with no callback, an image in a cell never triggers relayout.
     */
    private static void renderInlines(Node parent, TextFlow flow, boolean darkMode) {
        renderInlines(parent, flow, darkMode, null);
    }

    /**
     * Appends one node per inline element to flow. Nodes of unknown type are descended into, so
     * only their recognised children appear.
     */
    private static void renderInlines(Node parent, TextFlow flow, boolean darkMode, Runnable asyncLayoutCallback) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNext()) {
            if (child instanceof com.vladsch.flexmark.ast.Text t) {
                flow.getChildren().add(new Text(t.getChars().toString()));
            } else if (child instanceof StrongEmphasis se) {
                // Children are rendered into a scratch flow so the bold style touches only this
                // span, then moved into flow; setStyle replaces any style already on those Text
                // nodes, and non-Text nodes such as links keep their own look.
                TextFlow inner = new TextFlow();
                renderInlines(se, inner, darkMode, asyncLayoutCallback);
                inner.getChildren().forEach(n -> {
                    if (n instanceof Text text) {
                        text.setStyle("-fx-font-weight: bold");
                    }
                });
                flow.getChildren().addAll(inner.getChildren());
            } else if (child instanceof Emphasis em) {
                TextFlow inner = new TextFlow();
                renderInlines(em, inner, darkMode, asyncLayoutCallback);
                inner.getChildren().forEach(n -> {
                    if (n instanceof Text text) {
                        text.setStyle("-fx-font-style: italic");
                    }
                });
                flow.getChildren().addAll(inner.getChildren());
            } else if (child instanceof Strikethrough st) {
                TextFlow inner = new TextFlow();
                renderInlines(st, inner, darkMode, asyncLayoutCallback);
                inner.getChildren().forEach(n -> {
                    if (n instanceof Text text) {
                        text.setStyle("-fx-strikethrough: true");
                    }
                });
                flow.getChildren().addAll(inner.getChildren());
            } else if (child instanceof Code code) {
                // Inline code is a Label, not Text, so applyTextColor later leaves its own colours
                // alone.
                flow.getChildren().add(renderInlineCode(code.getText().toString(), darkMode));
            } else if (child instanceof Link link) {
                // The visible text is the link's text and the click target is its URL; the URL is
                // read only when the link is clicked.
                Hyperlink hl = new Hyperlink(link.getText().toString());
                hl.setOnAction(e -> openLink(link.getUrl().toString()));
                flow.getChildren().add(hl);
            } else if (child instanceof AutoLink autoLink) {
                String url = autoLink.getText().toString();
                Hyperlink hl = new Hyperlink(url);
                hl.setOnAction(e -> openLink(url));
                // Autolinks get a fixed blue in both modes, while Link hyperlinks keep the default
                // look.
                hl.setStyle("-fx-text-fill: #1a73e8;");
                flow.getChildren().add(hl);
            } else if (child instanceof com.vladsch.flexmark.ast.Image image) {
                // The flow's max width counts only when positive; unset widths are not positive,
                // so the image then uses 560.
                flow.getChildren().add(renderInlineImage(image, flow.getMaxWidth() > 0 ? flow.getMaxWidth() : DEFAULT_MAX_WIDTH,
                        asyncLayoutCallback));
            } else if (child instanceof SoftLineBreak || child instanceof HardLineBreak) {
                // Soft breaks also become newlines, so a single line break in the source stays a
                // line break on screen.
                flow.getChildren().add(new Text("\n"));
            } else {
                renderInlines(child, flow, darkMode, asyncLayoutCallback);
            }
        }
    }

    /**
     * Colours for text, fill and border are picked in that order from darkMode.
     */
    private static Label renderInlineCode(String content, boolean darkMode) {
        Label label = new Label(content);
        label.setWrapText(true);
        label.setStyle("""
                -fx-font-family: "Consolas";
                -fx-font-size: 12px;
                -fx-padding: 2 6 2 6;
                -fx-background-radius: 6;
                -fx-border-radius: 6;
                -fx-text-fill: %s;
                -fx-background-color: %s;
                -fx-border-color: %s;
                """.formatted(
                darkMode ? "#f8fafc" : "#1e293b",
                darkMode ? "#334155" : "#e2e8f0",
                darkMode ? "#475569" : "#cbd5e1"));
        return label;
    }

    private static Label renderHeading(Heading heading, boolean darkMode, double maxWidth) {
        // Only the heading's text is used and its inline children are not walked, so the heading
        // becomes a single label in one style.
        Label label = new Label(heading.getText().toString());
        label.setWrapText(true);
        label.setMaxWidth(maxWidth);
        String textColor = darkMode ? "#f3f6ff" : "#1f2937";
        // Levels 1 to 3 get 24, 20 and 17 px; every deeper level shares 15 px.
        String style = switch (heading.getLevel()) {
            case 1 -> "-fx-font-size: 24px; -fx-font-weight: bold; -fx-text-fill: " + textColor + ";";
            case 2 -> "-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + textColor + ";";
            case 3 -> "-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: " + textColor + ";";
            default -> "-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + textColor + ";";
        };
        label.setStyle(style);
        return label;
    }

    /**
     * Numbers are counted from 1 and go up only for ListItem children, whatever number the source
     * list starts with. Inside an item only Paragraph children are drawn; other blocks in the item
     * add nothing.
     */
    private static VBox renderList(ListBlock listBlock, boolean ordered, boolean darkMode, double maxWidth,
                                   Runnable asyncLayoutCallback) {
        VBox box = new VBox(4);
        box.setMaxWidth(maxWidth);
        int index = 1;
        for (Node child = listBlock.getFirstChild(); child != null; child = child.getNext()) {
            if (child instanceof ListItem item) {
                HBox row = new HBox(8);
                Label bullet = new Label(ordered ? index++ + "." : "•");
                bullet.setMinWidth(20);
                bullet.setStyle("-fx-font-size: 14px;");
                VBox content = new VBox(4);
                for (Node itemChild = item.getFirstChild(); itemChild != null; itemChild = itemChild.getNext()) {
                    if (itemChild instanceof Paragraph paragraph) {
                        TextFlow tf = new TextFlow();
                        renderInlines(paragraph, tf, darkMode, asyncLayoutCallback);
                        // Leaves room for the 20 px bullet plus 8 px row spacing, with a floor of
                        // 120: width 560 gives 532, and 140 gives 120.
                        tf.setMaxWidth(Math.max(120, maxWidth - 28));
                        applyTextColor(tf, darkMode);
                        content.getChildren().add(tf);
                    }
                }
                row.getChildren().addAll(bullet, content);
                box.getChildren().add(row);
            }
        }
        return box;
    }

    /**
     * The quote body goes back through renderBlocks, so a quote can hold any block type, including
     * nested quotes.
     */
    private static VBox renderBlockQuote(BlockQuote quote, boolean darkMode, double maxWidth,
                                         Runnable asyncLayoutCallback) {
        VBox content = new VBox(4);
        // 12 px less leaves space for the 3 px left border and 10 px left padding: 560 becomes
        // 548, and the floor is 120.
        renderBlocks(quote, content, darkMode, Math.max(120, maxWidth - 12), asyncLayoutCallback);
        VBox wrapper = new VBox(content);
        wrapper.setMaxWidth(maxWidth);
        wrapper.setStyle("-fx-border-color: " + (darkMode ? "#667085" : "#cbd5e1") +
                ";-fx-border-width: 0 0 0 3;-fx-padding: 4 0 4 10;");
        return wrapper;
    }

    /**
     * Min, pref and max height are all 1, so the line never grows in a VBox.
     */
    private static Region renderDivider(boolean darkMode) {
        Region divider = new Region();
        divider.setPrefHeight(1);
        divider.setMinHeight(1);
        divider.setMaxHeight(1);
        divider.setStyle("-fx-background-color: " + (darkMode ? "#475467" : "#d0d7e2") + ";");
        return divider;
    }

    private static StackPane renderInlineImage(com.vladsch.flexmark.ast.Image image, double maxWidth,
                                               Runnable asyncLayoutCallback) {
        // Clamped between 180 and 560: a width of 700 gives 560, and 100 gives 180.
        double safeWidth = Math.max(180, Math.min(DEFAULT_MAX_WIDTH, maxWidth));
        StackPane container = new StackPane();
        container.setMaxWidth(safeWidth);
        // The rounded placeholder stays in the StackPane under the image, and it is all that shows
        // if the URL is blank or loading fails.
        Rectangle placeholder = new Rectangle(safeWidth, DEFAULT_IMAGE_HEIGHT);
        placeholder.setArcWidth(14);
        placeholder.setArcHeight(14);
        placeholder.setFill(Color.web("#dbe4f0"));
        container.getChildren().add(placeholder);
        String url = image.getUrl().toString();
        if (url == null || url.isBlank()) {
            return container;
        }
        ImageView imageView = new ImageView();
        imageView.setFitWidth(safeWidth);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setOnMouseClicked(e -> openLink(url));
        imageView.setCursor(Cursor.HAND);
        // A cached image that has not errored is shown at once, and no thread is started.
        Image cachedImage = MARKDOWN_IMAGE_CACHE.get(url);
        if (cachedImage != null && !cachedImage.isError()) {
            imageView.setImage(cachedImage);
            container.getChildren().add(imageView);
            return container;
        }
        Task<Image> task = new Task<>() {
            @Override
            protected Image call() {
                // Null or errored results are dropped by the success handler, so they are neither
                // cached nor shown.
                return ImageFromUrl.getImageFromUrl(url);
            }
        };
        // Task success handlers run on the JavaFX application thread, so the scene graph can be
        // changed here. If call() throws, this never runs, and the placeholder stays.
        task.setOnSucceeded(e -> {
            Image loadedImage = task.getValue();
            if (loadedImage != null && !loadedImage.isError()) {
                MARKDOWN_IMAGE_CACHE.put(url, loadedImage);
                imageView.setImage(loadedImage);
                container.getChildren().add(imageView);
                // Runs only after the image has been added, so the caller can measure the new
                // size.
                if (asyncLayoutCallback != null) {
                    asyncLayoutCallback.run();
                }
            }
        });
        // Each image not in the cache gets its own thread, even when two renders ask for the same
        // URL at once; daemon threads do not keep the JVM alive.
        Thread thread = new Thread(task, "markdown-image-" + Math.abs(url.hashCode()));
        thread.setDaemon(true);
        thread.start();
        return container;
    }

    /**
     * Appends the colour to each Text node's existing style, so bold, italic and strikethrough
     * stay: "-fx-font-weight: bold" becomes "-fx-font-weight: bold;-fx-fill: #1f2937;". Text added
     * to the flow afterwards is not coloured.
     */
    private static void applyTextColor(TextFlow flow, boolean darkMode) {
        String style = "-fx-fill: " + (darkMode ? "#f3f6ff" : "#1f2937") + ";";
        flow.getChildren().forEach(node -> {
            if (node instanceof Text text) {
                text.setStyle(text.getStyle() + ";" + style);
            }
        });
    }

    /**
     * Makes two passes over the head and body rows: the first finds the widest row, the second
     * places one padded, bordered cell per TableCell. Head and body rows share a single row
     * counter, so the header is row 0 and looks like any other row.
     */
    private static Region renderTable(TableBlock table, boolean darkMode, double maxWidth) {
        GridPane grid = new GridPane();
        double safeWidth = Math.max(220, maxWidth);
        String borderColor = darkMode ? "#667085" : "#cbd5e1";

        grid.setStyle("-fx-border-color: " + borderColor + "; -fx-border-width: 1;");
        grid.setHgap(0);
        grid.setVgap(0);
        grid.setMaxWidth(safeWidth);
        grid.setPrefWidth(safeWidth);
        grid.setMinWidth(Region.USE_PREF_SIZE);

        int rowIndex = 0;
        int maxCols = 0;
        for (Node tableChild = table.getFirstChild(); tableChild != null; tableChild = tableChild.getNext()) {
            if (tableChild instanceof TableHead || tableChild instanceof TableBody) {
                for (Node rowNode = tableChild.getFirstChild(); rowNode != null; rowNode = rowNode.getNext()) {
                    if (rowNode instanceof TableRow tr) {
                        int cols = 0;
                        for (Node cellNode = tr.getFirstChild(); cellNode != null; cellNode = cellNode.getNext()) {
                            if (cellNode instanceof TableCell) cols++;
                        }
                        if (cols > maxCols) {
                            maxCols = cols;
                        }
                    }
                }
            }
        }

        // Every column gets an equal share, so three columns each get 33.33 percent; with no cells
        // no constraints are added and the grid stays empty.
        for (int i = 0; i < maxCols; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / maxCols);
            cc.setHgrow(Priority.ALWAYS);
            cc.setFillWidth(true);
            grid.getColumnConstraints().add(cc);
        }

        for (Node tableChild = table.getFirstChild(); tableChild != null; tableChild = tableChild.getNext()) {
            if (tableChild instanceof TableHead || tableChild instanceof TableBody) {
                for (Node rowNode = tableChild.getFirstChild(); rowNode != null; rowNode = rowNode.getNext()) {
                    if (rowNode instanceof TableRow tr) {
                        int colIndex = 0;
                        for (Node cellNode = tr.getFirstChild(); cellNode != null; cellNode = cellNode.getNext()) {
                            if (!(cellNode instanceof TableCell cell)) continue;

                            TextFlow tf = new TextFlow();
                            renderInlines(cell, tf, darkMode);
                            tf.setLineSpacing(2);
                            // Wraps text at the column share minus 18 for padding and borders,
                            // with a floor of 120: 560 over 4 columns gives 122, and over 5
                            // columns gives 120. Math.max(maxCols, 1) keeps the division from
                            // being by zero.
                            tf.setMaxWidth(Math.max(120, safeWidth / Math.max(maxCols, 1) - 18));
                            tf.setPrefWidth(Region.USE_COMPUTED_SIZE);
                            applyTextColor(tf, darkMode);

                            StackPane cellBox = new StackPane(tf);
                            cellBox.setMaxWidth(Double.MAX_VALUE);
                            cellBox.setAlignment(Pos.CENTER_LEFT);
                            cellBox.setStyle("""
                                    -fx-padding: 6;
                                    -fx-border-color: %s;
                                    -fx-border-width: 0.5;
                                    -fx-background-color: %s;
                                    """.formatted(borderColor, darkMode ? "#1f2937" : "#ffffff"));
                            GridPane.setHgrow(cellBox, Priority.ALWAYS);

                            // A row with fewer cells than maxCols leaves its trailing columns
                            // empty.
                            grid.add(cellBox, colIndex++, rowIndex);
                        }
                        rowIndex++;
                    }
                }
            }
        }
        return grid;
    }

    private static void openLink(String url) {
        // Any exception is caught here, whether from a malformed URI, a missing desktop or a
        // failed browser launch. Only the exception's class name is logged, not the URL.
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            logger.warn("Unable to open markdown link in the system browser errorType={}", ex.getClass().getSimpleName());
        }
    }
}
