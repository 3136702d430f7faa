/*
 * Static helpers that fetch, decode, reshape and encode images. Network fetches share one pooled
 * Apache HttpClient built in the static initializer and closed by a shutdown hook. toImageUri
 * first passes each URL through ContactsUtils.getComAvatarPath and then upgrades http to https.
 * getImageStream returns a live body stream whose close also closes the response, while
 * downloadImageBytes reads a size-capped byte array through readBounded and closes everything
 * itself. The getImageFromUrl variants fall back to a bundled default icon when the fetch returns
 * nothing; the remaining methods convert between JavaFX images, AWT images and Base64.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.Objects;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get image from url
 */
public class ImageFromUrl {

    private static final Logger logger = LoggerFactory.getLogger(ImageFromUrl.class);
    /**
     * Shared by every thread and every request; it is closed only by the shutdown hook.
     */
    private static final CloseableHttpClient httpClient;

    static {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // Up to 200 pooled connections in total and 50 per host route.
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(50);

        // 60 seconds to connect and 60 seconds waiting for response data.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(60))
                .setResponseTimeout(Timeout.ofSeconds(60))
                .build();

        httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .evictExpiredConnections()
                .build();

        // JVM 关闭时释放连接池
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                httpClient.close();
            } catch (IOException e) {
                LogSanitizer.logException(e);
            }
        }));
    }

    /**
     * Manual check: fetches one fixed URL and logs the stream object's toString, not the image
     * data.
     */
    public static void main(String[] args) {
        try {
            String strurl = "https://media.example/group1/M00/01/C1/CoaWY1YCr5SEFPZPAAAAAOTXXPY564.png";
            InputStream imageStr = ImageFromUrl.getImageStream(strurl);
            logger.info(imageStr + "\n");

        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    /**
     * Returns null on every failure. On success the caller owns the stream and must close it to
     * release the connection.
     */
    public static InputStream getImageStream(String url) {
        CloseableHttpResponse response = null;
        try {
            // A null or malformed URL throws here and ends in the catch, which returns null.
            URI uri = toImageUri(url);

            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/136.0.0.0 Safari/537.36");
            httpGet.setHeader("Content-Type", "image/*");

            response = httpClient.execute(httpGet);

            int statusCode = response.getCode();
            // Consuming the body of a non-2xx response lets its connection return to the pool;
            // control then falls through to close the response and return null.
            if (statusCode < 200 || statusCode >= 300) {
                logger.info("image request failed url={} statusCode={}", safeUrlForLog(uri), statusCode);
                EntityUtils.consume(response.getEntity());
            } else {
                HttpEntity entity = response.getEntity();
                // A 2xx response with no entity also falls through to the null return.
                if (entity != null) {
                    final CloseableHttpResponse ownedResponse = response;
                    // 关闭流时同时关闭响应
                    return new FilterInputStream(entity.getContent()) {
                        @Override
                        public void close() throws IOException {
                            try {
                                // The response is closed in finally, so it is released even if
                                // closing the body stream throws.
                                super.close();
                            } finally {
                                ownedResponse.close();
                            }
                        }
                    };
                }
            }
        } catch (Exception e) {
            logger.warn("getImageStream 失敗 url={}", safeUrlForLog(url), e);
        }
        // Reached on every path that did not hand out a stream, so the response is never left open
        // there.
        if (response != null) {
            try {
                response.close();
            } catch (IOException e) {
                logger.debug("close image response failed", e);
            }
        }
        return null;
    }

    /**
     * Downloads at most {@code maxBytes} bytes and closes both the response and its
     * entity stream in every path.
     *
     * @return the image bytes, or null if the endpoint answers with a non-2xx status or no body
     * @throws IOException if the URL is invalid or reads fail; {@link ImageTooLargeException}
     *                     is thrown the moment declared or observed bytes exceed {@code maxBytes}
     */
    public static byte[] downloadImageBytes(String url, int maxBytes) throws IOException {
        // Checked before any network work.
        if (maxBytes <= 0) throw new IllegalArgumentException("maxBytes must be positive");
        URI uri;
        try {
            uri = toImageUri(url);
        } catch (Exception ex) {
            // Wrapping the error means callers handle only IOException.
            throw new IOException("invalid image URL", ex);
        }
        HttpGet request = new HttpGet(uri);
        request.setHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/136.0.0.0 Safari/537.36");
        request.setHeader("Accept", "image/*");
        // try-with-resources closes the response on every exit, including an exception thrown by
        // readBounded.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getCode();
            HttpEntity entity = response.getEntity();
            // A bad status or missing body returns null rather than throwing; EntityUtils.consume
            // ignores a null entity.
            if (statusCode < 200 || statusCode >= 300 || entity == null) {
                EntityUtils.consume(entity);
                logger.info("image request failed url={} statusCode={}", safeUrlForLog(uri), statusCode);
                return null;
            }
            try (InputStream input = entity.getContent()) {
                // getContentLength returns -1 when the length is unknown, which readBounded treats
                // as undeclared.
                return readBounded(input, entity.getContentLength(), maxBytes);
            }
        }
    }

    /** Reads the whole stream, failing as soon as more than {@code maxBytes} bytes are declared or seen. */
    static byte[] readBounded(InputStream input, long declaredLength, int maxBytes) throws IOException {
        Objects.requireNonNull(input, "input");
        if (maxBytes <= 0) throw new IllegalArgumentException("maxBytes must be positive");
        // Example: with maxBytes 1,000,000 and a declared 2,000,000, the method throws before
        // reading, with observedBytes 2,000,000.
        if (declaredLength > maxBytes) throw new ImageTooLargeException(maxBytes, declaredLength);
        // The cast is safe because the value never exceeds maxBytes. An unknown or zero length
        // starts at 8,192, or at maxBytes if that is smaller.
        int initialSize = declaredLength > 0 ? (int) Math.min(declaredLength, maxBytes)
                : Math.min(8_192, maxBytes);
        ByteArrayOutputStream output = new ByteArrayOutputStream(initialSize);
        byte[] buffer = new byte[8_192];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Same test as total + read > maxBytes. With maxBytes 10,000, total 8,192 and read
            // 8,192, 8,192 > 1,808, so it throws with 16,384 before the chunk is written. A body
            // of exactly maxBytes passes.
            if (total > maxBytes - read) {
                throw new ImageTooLargeException(maxBytes, total + read);
            }
            output.write(buffer, 0, read);
            total += read;
        }
        return output.toByteArray();
    }

    private static URI toImageUri(String rawUrl) throws Exception {
        String url = ContactsUtils.getComAvatarPath(Objects.requireNonNull(rawUrl, "url").trim());
        if (url.startsWith("http://")) {
            url = "https://" + url.substring("http://".length());
        }
        // Throws for a missing or unknown protocol, which callers report as a failure.
        URL parsedUrl = new URL(url);
        // An already valid URL is kept as is; otherwise rebuilding through the multi-argument URI
        // constructor quotes characters such as spaces that URI.create would reject.
        try {
            return parsedUrl.toURI();
        } catch (URISyntaxException ignored) {
            // fall through to the quoting constructor
        }
        // For example, a path "/a b.png" comes out as "/a%20b.png". A port of -1 means none was
        // given and is left out.
        return new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
                parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef());
    }

    private static String safeUrlForLog(String rawUrl) {
        try {
            // A null input becomes "", which has no scheme, so it logs as "<invalid>", as does any
            // string URI.create rejects.
            return safeUrlForLog(URI.create(Objects.toString(rawUrl, "")));
        } catch (Exception ignored) {
            return "<invalid>";
        }
    }

    private static String safeUrlForLog(URI uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) return "<invalid>";
        return uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() >= 0 ? ":" + uri.getPort() : "")
                + Objects.toString(uri.getPath(), "");
    }

    /**
     * observedBytes is either the declared Content-Length or the bytes read so far plus the chunk
     * that crossed the limit. As an IOException, it is caught by any handler that catches
     * IOException.
     */
    public static final class ImageTooLargeException extends IOException {

        private final int limitBytes;
        private final long observedBytes;

        ImageTooLargeException(int limitBytes, long observedBytes) {
            super("image exceeds encoded byte limit");
            this.limitBytes = limitBytes;
            this.observedBytes = observedBytes;
        }

        public int limitBytes() {
            return limitBytes;
        }

        public long observedBytes() {
            return observedBytes;
        }
    }

    /**
     * Only the exact string "/images/add_contact.png" is loaded from the classpath; everything
     * else goes over HTTP. A null url throws inside the try and yields null.
     */
    public static Image getImageFromUrl(String url) {
        try {
            InputStream inputStream = null;
            if (url.equals("/images/add_contact.png")) {
                inputStream = ImageFromUrl.class.getResourceAsStream("/images/add_contact.png");
            } else {
                inputStream = ImageFromUrl.getImageStream(url);
            }
            if (inputStream == null) {
                // The fallback icon path comes from the session manager and is used whenever the
                // first source returns no stream.
                inputStream = ImageFromUrl.class
                        .getResourceAsStream(BelieveManager.getSessionManager().getDefaultLocIcon());
            }
            if (inputStream != null) {
                Image image = new Image(inputStream, 0, 0, true, true);
                if (inputStream != null) {
                    // Closing a getImageStream result also releases its HTTP response.
                    inputStream.close();
                }
                if (image != null) {
                    return image;
                }
            }
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
        return null;
    }

    /**
     * 创建帶透明抗鋸齒的圓角圖片 (模擬 CSS 圓角)
     * 
     * @param srcImage 源圖片
     * @param size     輸出圖片的邊長 (正方形)
     * @param arcSize  圓角弧度大小
     * @return 處理後的 WritableImage (帶透明通道)
     */
    public static WritableImage createHighQualityRoundedImage(Image srcImage, double size, double arcSize) {
        // Null input gives null output.
        if (srcImage == null)
            return null;

        // 1. 高清超採樣處理 (先以 4 倍尺寸繪製)
        double scale = 4.0;
        double largeSize = size * scale;
        double largeArc = arcSize * scale;

        ImageView ivLarge = new ImageView(srcImage);
        ivLarge.setFitWidth(largeSize);
        ivLarge.setFitHeight(largeSize);
        ivLarge.setPreserveRatio(true);
        ivLarge.setSmooth(true);

        // 2. 設置圓角幾何遮罩
        Rectangle clip = new Rectangle(largeSize, largeSize);
        clip.setArcWidth(largeArc);
        clip.setArcHeight(largeArc);
        ivLarge.setClip(clip);

        // 3. 透明背景快照抓取
        SnapshotParameters params = new SnapshotParameters();
        // Without a transparent fill, the clipped-off corners would get the default white fill
        // instead of alpha 0.
        params.setFill(Color.TRANSPARENT); // 透明背景

        WritableImage largeRounded = ivLarge.snapshot(params, null);

        // 4. 縮放回原始正方形尺寸 (超採樣抗鋸齒)
        ImageView ivFinal = new ImageView(largeRounded);
        ivFinal.setFitWidth(size);
        ivFinal.setFitHeight(size);
        ivFinal.setPreserveRatio(true);
        ivFinal.setSmooth(true);

        // The cast truncates a fractional size; for example, 47.6 gives a 47x47 image, which the
        // snapshot fills in place.
        WritableImage finalRounded = new WritableImage((int) size, (int) size);
        ivFinal.snapshot(params, finalRounded);

        return finalRounded;
    }

    // Base64
    public static String image2Base64(InputStream inputStream, int width, int height, float quality) throws IOException {
        // Decodes the whole stream into one BufferedImage.
        BufferedImage img = ImageIO.read(inputStream);
        int w = img.getWidth();
        int h = img.getHeight();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Images already within the bounds are re-encoded as JPEG at their own size. Larger ones
        // are scaled to fit while keeping their aspect ratio; for example, 1000x500 with bounds
        // 200x200 becomes 200x100.
        if (w <= width && h <= height) {
            Thumbnails.of(img).scale(1f).outputQuality(quality).outputFormat("jpg").toOutputStream(baos);
        } else {
            Thumbnails.of(img).size(width, height).outputQuality(quality).outputFormat("jpg").toOutputStream(baos);
        }
        // Standard Base64 alphabet with no line breaks.
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    /**
     * 根据图片文件流获取对应的Base64编码文件
     *
     * @param imageFileInputStream：图片文件的流
     * @return Base64 字符串，流为 null 时返回空字符串
     */
    public static String image2Base64(InputStream imageFileInputStream) throws IOException {
        // A null stream gives an empty string instead of an exception.
        if (imageFileInputStream == null) {
            return "";
        }

        // commons-codec Base64 built with its default constructor produces one line with no
        // separators.
        org.apache.commons.codec.binary.Base64 base64 = new org.apache.commons.codec.binary.Base64();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] by = new byte[1024];
        int len = -1;
        while ((len = imageFileInputStream.read(by)) != -1) {
            data.write(by, 0, len);
        }
        // The caller's stream is closed here once it has been read to the end.
        imageFileInputStream.close();
        return base64.encodeAsString(data.toByteArray());
    }

    /**
     * 读取本地文件流
     */
    public static InputStream getLocImageStream(String filePath) {
        // The caller must close the returned stream. A missing path, a directory or a failed open
        // all return null.
        try {
            logger.info("路径为：{}", filePath);
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                return new FileInputStream(file);
            } else {
                logger.info("文件不存在或不是有效文件，路径为：{}", filePath);
            }
        } catch (IOException e) { // 捕获 IOException
            LogSanitizer.logException(e);
        }
        return null;
    }

    /**
     * Same lookup and fallback as the one-argument form, but decoding scales to fit width x height
     * with the aspect ratio kept; 0 leaves that dimension unconstrained.
     */
    public static Image getImageFromUrl(String url, int width, int height) {
        try {
            InputStream inputStream = null;
            if (url.equals("/images/add_contact.png")) {
                inputStream = ImageFromUrl.class.getResourceAsStream("/images/add_contact.png");
            } else {
                inputStream = ImageFromUrl.getImageStream(url);
            }
            if (inputStream == null) {
                inputStream = ImageFromUrl.class
                        .getResourceAsStream(BelieveManager.getSessionManager().getDefaultLocIcon());
            }
            if (inputStream != null) {
                Image image = new Image(inputStream, width, height, true, true);
                if (inputStream != null) {
                    inputStream.close();
                }
                if (image != null) {
                    return image;
                }
            }
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
        return null;
    }

    /**
     * 將 JavaFX 的 Image 轉換為 Java AWT 的 BufferedImage
     *
     * @param fxImage 原始 JavaFX 圖片物件
     * @return 轉換後的 BufferedImage 物件
     */
    public static BufferedImage toBufferedImage(Image fxImage) {
        if (fxImage == null) {
            return null;
        }
        // Passing null makes SwingFXUtils allocate a new BufferedImage.
        return SwingFXUtils.fromFXImage(fxImage, null);
    }

    public static Image base64ToFxImage(String base64Str) {
        // Zero width and height decode at the image's full size.
        return base64ToFxImage(base64Str, 0, 0);
    }

    /**
     * 將 Base64 字串轉換為 JavaFX Image 物件
     *
     * @param base64Str      Base64 格式的圖片字串 (例如: "data:image/png;base64,iVBORw0KG...")
     * @param requestedWidth 期望的目標圖片寬度
     * @param requestedHeight 期望的目標圖片高度
     * @return 轉換後的 Image 物件，若輸入為空或解碼結果為空則回傳 null
     */
    public static Image base64ToFxImage(String base64Str, double requestedWidth, double requestedHeight) {
        if (base64Str == null || base64Str.isBlank()) {
            return null;
        }

        // 1. 處理 MIME 類型標頭 (例如: "data:image/jpeg;base64,")
        if (base64Str.contains(",")) {
            // Keeps the text between the first and second comma; "data:image/png;base64,AAAA"
            // becomes "AAAA".
            base64Str = base64Str.split(",")[1];
        }

        // 2. 解碼 Base64 字串為 byte[] 陣列
        byte[] imageBytes = org.apache.commons.codec.binary.Base64.decodeBase64(base64Str);
        // An empty decode result returns null instead of an errored Image.
        if (imageBytes == null || imageBytes.length == 0) {
            return null;
        }

        // 3. 將 byte[] 包裝為 InputStream 並建立 Image 物件
        ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes);

        // 使用指定的寬高參數建立 Image (preserveRatio 保持長寬比, smooth 開啟抗鋸齒)
        return new Image(inputStream, requestedWidth, requestedHeight, true, true);
    }
}
