/*
 * Reads SVG classpath resources and turns the d data of the first path element into a JavaFX
 * SVGPath. loadFromSprite takes that path from the element whose id matches in a sprite sheet.
 * load takes it from the whole document and scales it to a target size, and createSvgImage
 * rasterizes load's result into an Image. All parsing goes through loadSVGDoc, and any exception
 * is logged through LogSanitizer and reported as null.
 */
package com.zentaria.f914.util;

import java.io.InputStream;

import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SVGSpriteLoader {
    /**
     * Returns null when no element has the id or it holds no path; only the first path's data is
     * used, so extra paths in a symbol are dropped.
     */
    public static SVGPath loadFromSprite(String spriteId, String cssClass, String path) {
        try {
            Document doc = loadSVGDoc(path);
            // getElementById only finds elements whose id attribute is declared as an ID type;
            // with DTDs disallowed that declaration cannot come from the document, so the id
            // attribute is matched directly.
            Element symbol = findById(doc, spriteId);
            if (symbol == null) return null;

            // 找第一個 <path> 元素
            NodeList paths = symbol.getElementsByTagName("path");
            if (paths.getLength() == 0) return null;

            // getAttribute returns an empty string when d is absent, which gives an empty shape.
            String pathData = ((Element) paths.item(0)).getAttribute("d");

            SVGPath svg = new SVGPath();
            svg.setContent(pathData);
            svg.getStyleClass().addAll("icon", cssClass);

            String viewBox = symbol.getAttribute("viewBox");
            if(!viewBox.isEmpty()){
                setViewBox(svg, viewBox);
            }

            return svg;
        } catch (Exception e) {
            LogSanitizer.logException(e);
            return null;
        }
    }

    /**
     * Scans every element in document order and returns the first match, so with duplicate ids the
     * earliest wins.
     */
    private static Element findById(Document doc, String id) {
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (id.equals(e.getAttribute("id"))) return e;
        }
        return null;
    }

    private static Document loadSVGDoc(String resource) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);//禁止 XML 含 DTD，避免 XXE 攻擊風險

        // A missing resource yields a null stream, which parse rejects with an exception that
        // callers catch.
        InputStream is = SVGSpriteLoader.class.getResourceAsStream(resource);
        return factory.newDocumentBuilder().parse(is);
    }

    private static void setViewBox(SVGPath svg, String viewBox){
        String[] parts = viewBox.split(" ");
        if(parts.length == 4){
            double width = Double.parseDouble(parts[2]);
            double height = Double.parseDouble(parts[3]);
        }
    }

    /**
     * Scales so the longer viewBox side equals desiredSize: "0 0 24 16" with size 12 gives 12/24 =
     * 0.5. It splits on single spaces only, so comma-separated or double-spaced values leave the
     * scale unchanged.
     */
    private static void setViewBox(SVGPath svg, String viewBox, double desiredSize){
        String[] parts = viewBox.split(" ");
        if(parts.length == 4){
            double width = Double.parseDouble(parts[2]);
            double height = Double.parseDouble(parts[3]);
            double scale = desiredSize / Math.max(width, height);
            // Node scale applies around the node's centre and leaves layout bounds unchanged.
            svg.setScaleX(scale);
            svg.setScaleY(scale);
        }
    }

    public static SVGPath load(String path, String cssClass, String fillColor, double desiredSize) {
        try {
            // 1. 讀取 SVG 文件
            Document doc = loadSVGDoc(path);
            NodeList paths = doc.getElementsByTagName("path");
            if (paths.getLength() == 0) {
                return null;
            }

            // 2. 創建 SVGPath
            String pathData = ((Element) paths.item(0)).getAttribute("d");
            SVGPath svg = new SVGPath();
            svg.setContent(pathData);
            // Null cssClass or fillColor skips styling or fill; an unparseable color makes
            // Color.web throw, and the method returns null.
            if(cssClass != null) {
                svg.getStyleClass().addAll("icon", cssClass);
            }
            if(fillColor != null){
                svg.setFill(Color.web(fillColor));
            }

            // 3. 處理 viewBox (保持比例)
            Element svgElement = doc.getDocumentElement();
            String viewBox = svgElement.getAttribute("viewBox");
            if(!viewBox.isEmpty()){
                setViewBox(svg, viewBox, desiredSize);
            }

            return svg;
        } catch (Exception e) {
            LogSanitizer.logException(e);
            return null;
        }
    }

    /**
     * Returns null when load fails; Node.snapshot must run on the JavaFX application thread.
     */
    public static Image createSvgImage(String svgPath, String cssPath, String color, double size) {
        SVGPath svg = load(svgPath, cssPath, color, size);
        if (svg == null) {
            return null;
        }
        SnapshotParameters params = new SnapshotParameters();
        // A transparent fill keeps the area outside the path see-through in the image.
        params.setFill(Color.TRANSPARENT);
        params.setDepthBuffer(true);
        return svg.snapshot(params, null);
    }
}
