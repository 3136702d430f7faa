package com.zentaria.f914.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of /qrcode/CreateQrCodePanel.fxml: renders a QR code, optionally with a logo in the
 * middle, and scales it to the requested size.
 */
public class QRCodeController {
    private static final Logger logger = LoggerFactory.getLogger(QRCodeController.class);
    private static final int RENDER_SIZE = 512;

    @FXML private ImageView qrCodeView;

    /**
     * High error correction keeps the code readable under a logo covering the centre fifth.
     */
    public void setQRCode(String text, BufferedImage logo) {
        try {
            BufferedImage code = MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text,
                    BarcodeFormat.QR_CODE, RENDER_SIZE, RENDER_SIZE, Map.of(
                            EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H,
                            EncodeHintType.CHARACTER_SET, "UTF-8",
                            EncodeHintType.MARGIN, 1)));
            BufferedImage image = new BufferedImage(RENDER_SIZE, RENDER_SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.drawImage(code, 0, 0, null);
            if (logo != null) {
                int size = RENDER_SIZE / 5;
                int pos = (RENDER_SIZE - size) / 2;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(Color.WHITE);
                g.fillRoundRect(pos - 6, pos - 6, size + 12, size + 12, 16, 16);
                g.drawImage(logo, pos, pos, size, size, null);
            }
            g.dispose();
            qrCodeView.setImage(SwingFXUtils.toFXImage(image, null));
        } catch (WriterException | IllegalArgumentException ex) {
            logger.warn("[QRCODE] render failed: {}", ex.getMessage());
        }
    }

    public void setQRCodeSize(double width, double height) {
        qrCodeView.setFitWidth(width);
        qrCodeView.setFitHeight(height);
    }
}
