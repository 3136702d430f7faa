/*
 * Builds small rounded image views from classpath resources. The image is rendered once at twice
 * its logical size into a snapshot, which is then shown scaled back down to the logical size.
 * createSnappedImage does the rendering; the view factories wrap a snapshot in a smoothed,
 * quality-cached ImageView and fall back to a snapshot of a red box labelled "!" when an exception
 * occurs. Node.snapshot must run on the JavaFX application thread, so these methods must too.
 */
package com.zentaria.f914.util;

import java.io.InputStream;

import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Transform;

public class ImageViewUtil {

    /**
     * 生成“防白边 + 超清”的图片快照
     * @param imagePath 图片路径
     * @param size 目标尺寸 (逻辑像素)
     * @return 高分辨率快照 (2倍尺寸)
     */
    public static WritableImage createSnappedImage(String imagePath, double size) {
        // A path starting with "/" is absolute on the classpath, and others are relative to this
        // class's package. A missing resource returns null instead of throwing. Image(InputStream)
        // reads the stream fully before the try block closes it.
        try (InputStream stream = ImageViewUtil.class.getResourceAsStream(imagePath)) {
            if (stream == null) return null;

            Image originalImage = new Image(stream);

            // 1. 初始化临时视图 (逻辑尺寸)
            ImageView tempView = new ImageView(originalImage);
            tempView.setFitWidth(size);
            tempView.setFitHeight(size);
            tempView.setPreserveRatio(true);
            tempView.setSmooth(true);

            // 2. 关键：设置完美圆角裁剪
            Rectangle clip = new Rectangle(size, size);
            clip.setArcWidth(5);
            clip.setArcHeight(5);
            clip.setSmooth(true);
            tempView.setClip(clip);

            // 3. 执行快照 (Super-Sampling, 2倍像素)
            SnapshotParameters params = new SnapshotParameters();
            params.setFill(Color.TRANSPARENT);
            // A size of 48 yields a 96 × 96 snapshot.
            params.setTransform(Transform.scale(2, 2)); // 2倍采样
            params.setDepthBuffer(true);

            // Passing null lets JavaFX allocate a WritableImage sized to the scaled bounds.
            return tempView.snapshot(params, null);

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            return null;
        }
    }

    /**
     * 创建最终显示的抗锯齿 ImageView
     * @param snappedImage 从 createSnappedImage 获取的快照
     * @param size 目标尺寸 (逻辑像素)
     * @return 实时渲染的 ImageView (带有 HiDPI 质量提示)
     */
    public static ImageView createAntiAliasedImageView(WritableImage snappedImage, double size) {
        try {
            // 1. 使用 2倍大小的快照图片创建视图
            ImageView finalView = new ImageView(snappedImage);

            // 2. 重点：将显示尺寸强制设为原始逻辑尺寸 (则高清图被压缩)
            finalView.setFitWidth(size);
            finalView.setFitHeight(size);
            finalView.setPreserveRatio(true);

            // 3. 开启抗锯齿 (双保险)
            finalView.setSmooth(true);

            // 4. 设置渲染缓存提示
            finalView.setCache(true);
            finalView.setCacheHint(CacheHint.QUALITY);

            return finalView;

        } catch (Exception e) {
            LogSanitizer.logException(e);
            return createErrorPlaceholder(size);
        }
    }

    /**
     * 从路径创建抗锯齿ImageView
     */
    public static ImageView createAntiAliasedImageView(String imagePath, double size) {
        try {
            // 1. 使用 2倍大小的快照图片创建视图
            ImageView finalView = new ImageView(createSnappedImage(imagePath, size));

            // 2. 设置显示尺寸强制设为原始逻辑尺寸
            finalView.setFitWidth(size);
            finalView.setFitHeight(size);
            finalView.setPreserveRatio(true);

            // 3. 开启抗锯齿(双保险)
            finalView.setSmooth(true);

            // 4. 设置渲染缓存提示
            finalView.setCache(true);
            finalView.setCacheHint(CacheHint.QUALITY);

            return finalView;

        } catch (Exception e) {
            LogSanitizer.logException(e);
            return createErrorPlaceholder(size);
        }
    }

    /**
     * 创建错误占位符
     */
    public static ImageView createErrorPlaceholder(double size) {
        // 创建简单的错误占位符
        VBox placeholder = new VBox(new Label("!"));
        placeholder.setAlignment(Pos.CENTER);
        placeholder.setPrefSize(size, size);
        placeholder.setStyle("-fx-background-color: red; -fx-border-color: white;");

        // The cast truncates, so a size of 31.5 gives a 31 × 31 image, into which the snapshot
        // with default parameters is written.
        WritableImage image = new WritableImage((int)size, (int)size);
        placeholder.snapshot(null, image);

        return new ImageView(image);
    }
}
