package com.zentaria.f914.util;

import java.io.InputStream;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Draws a logo SVG resource (its path elements) as vector shapes scaled into width x height. */
public final class VectorSvgLogo {
    private static final Logger logger = LoggerFactory.getLogger(VectorSvgLogo.class);

    private VectorSvgLogo() {
    }

    /** Never null: an unreadable resource gives an empty box of the requested size. */
    public static Node create(String resourcePath, double width, double height) {
        Pane box = new Pane();
        // Pref, min and max all fixed, so the box stays width x height in any layout, even when
        // empty or when shapes overflow.
        box.setPrefSize(width, height);
        box.setMinSize(width, height);
        box.setMaxSize(width, height);
        try (InputStream in = VectorSvgLogo.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                logger.warn("[LOGO] resource missing path={}", resourcePath);
                return box;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A resource containing a DOCTYPE throws here and ends as the empty box.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();
            double[] viewBox = viewBox(root, width, height);

            Group shapes = new Group();
            // Finds path elements at any depth, but only d, fill and fill-rule are read; group
            // transforms, styles and other shape elements are not drawn.
            NodeList paths = doc.getElementsByTagName("path");
            for (int i = 0; i < paths.getLength(); i++) {
                Element element = (Element) paths.item(i);
                SVGPath path = new SVGPath();
                path.setContent(element.getAttribute("d"));
                path.setFill(paint(element.getAttribute("fill")));
                // Any other fill-rule value keeps the JavaFX default, nonzero.
                if ("evenodd".equals(element.getAttribute("fill-rule"))) {
                    path.setFillRule(javafx.scene.shape.FillRule.EVEN_ODD);
                }
                shapes.getChildren().add(path);
            }
            // viewBox "10 0 200 100" drawn into 100 x 50 scales by 0.5 and shifts left by 5,
            // putting the viewBox origin at the box corner.
            shapes.getTransforms().add(new Scale(width / viewBox[2], height / viewBox[3], 0, 0));
            shapes.setTranslateX(-viewBox[0] * width / viewBox[2]);
            shapes.setTranslateY(-viewBox[1] * height / viewBox[3]);
            box.getChildren().add(shapes);
        } catch (Exception e) {
            logger.warn("[LOGO] render failed path={}", resourcePath, e);
        }
        return box;
    }

    private static double[] viewBox(Element root, double width, double height) {
        // Spaces or commas separate the values. Anything other than four numbers with positive
        // width and height falls back to the requested size, a scale of 1; a non-numeric part
        // throws and create returns the empty box.
        String[] parts = root.getAttribute("viewBox").trim().split("[\\s,]+");
        if (parts.length == 4) {
            double[] box = new double[4];
            for (int i = 0; i < 4; i++) {
                box[i] = Double.parseDouble(parts[i]);
            }
            if (box[2] > 0 && box[3] > 0) {
                return box;
            }
        }
        return new double[]{0, 0, width, height};
    }

    /** SVG's default fill is black; "none" is transparent. */
    private static Paint paint(String fill) {
        if (fill == null || fill.isBlank()) {
            return Color.BLACK;
        }
        if ("none".equalsIgnoreCase(fill.trim())) {
            return Color.TRANSPARENT;
        }
        try {
            return Color.web(fill.trim());
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }
}
