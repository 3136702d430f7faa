package com.zentaria.f914.util;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentaria.f914.login.LoginStandInTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.robot.Robot;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class UploadAndImageUrlPolicyTest {

    @Test
    void uploadTypeIsPhotoOnlyForImageSuffixesAndAllImageBatches() {
        // The suffix test ignores case and the folder part of the path.
        assertEquals("photo", UploadRestrictionPolicy.resolveUploadType(new File("dir/a.PNG")));
        // A trailing dot or a bare name without a dot is not an image suffix, and null gives
        // "file".
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType(new File("a.png.")));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType(new File("webp")));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType((File) null));
        // A batch is "photo" only when every file is an image; an empty batch gives "file".
        assertEquals("photo", UploadRestrictionPolicy.resolveUploadType(List.of(new File("a.jpg"), new File("b.webp"))));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType(List.of(new File("a.jpg"), new File("b.txt"))));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType(List.of()));
        // File-type names map by name, so "Camera" and "JPEG" count as photos and null as a file.
        assertEquals("photo", UploadRestrictionPolicy.resolveUploadTypeFromFileType("Camera"));
        assertEquals("photo", UploadRestrictionPolicy.resolveUploadTypeFromFileType("JPEG"));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadTypeFromFileType("pdf"));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadTypeFromFileType(null));
    }

    @Test
    void onlyMediaHostImagesGetASizedVariantKeepingQueryFragmentAndEncoding() {
        // The URL is trimmed, and the size goes before the extension with encoding, query and
        // fragment kept: 200 × 1.5 = 300 on each side. The last field says a variant was built.
        assertEquals(new ImageVariantUrlResolver.ResolvedVariant("https://media.example/u/%E4%BD%A0.png?x=1#f",
                        "https://media.example/u/%E4%BD%A0-300-300.png?x=1#f", 300, 300, "avatar-300x300", true),
                ImageVariantUrlResolver.resolveAvatar(" https://media.example/u/%E4%BD%A0.png?x=1#f ", 1.5, 1.5));
        // An existing size suffix is replaced; sizes are clamped to 1..2048.
        assertEquals(new ImageVariantUrlResolver.ResolvedVariant("http://MEDIA.example/a-100-100.JPG",
                        "http://MEDIA.example/a-2048-1.JPG", 2048, 1, "img-2048x1", true),
                ImageVariantUrlResolver.resolveSized("http://MEDIA.example/a-100-100.JPG", 4000, -3, " img "));
        // Scales round up; a bad scale falls back to 1.0.
        ImageVariantUrlResolver.ResolvedVariant scaled =
                ImageVariantUrlResolver.resolveAvatar("https://media.example/a.jpeg", 1.001, Double.NaN);
        // 200 × 1.001 = 200.2 rounds up to 201 for the width; the NaN height scale falls back to
        // 1.0, giving 200.
        assertEquals("https://media.example/a-201-200.jpeg", scaled.preferredUrl());

        // Other hosts, other formats, other schemes and unparsable URLs are returned unchanged.
        for (String url : new String[] {"https://other.example/a.png", "https://media.example/a.gif",
                "ftp://media.example/a.png", "https://media.example/a b.png"}) {
            // Unchanged URLs report false, yet the label still names the requested size. The space
            // in "a b.png" is what makes that URL unparsable.
            assertEquals(new ImageVariantUrlResolver.ResolvedVariant(url, url, 200, 200, "avatar-200x200", false),
                    ImageVariantUrlResolver.resolveAvatar(url, 1.0, 1.0), url);
        }
    }

    @Test
    void draggingOverTheScreenshotPreviewCropsToTheDraggedRegion() throws Exception {
        LoginStandInTest.startFx();
        CompletableFuture<File> confirmed = new CompletableFuture<>();
        ScreenshotCropEditor.show(null, new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), false,
                confirmed::complete, null, null);
        LoginStandInTest.waitFor(() -> onFx(() -> Window.getWindows().stream().anyMatch(Window::isShowing)));
        // Gives the window time to lay out before its screen bounds are read.
        Thread.sleep(1000);
        // The editor is taken to be the last showing window whose root is a BorderPane with a
        // StackPane centre.
        BorderPane root = onFx(() -> (BorderPane) Window.getWindows().stream().filter(Window::isShowing)
                .map(window -> window.getScene().getRoot())
                .filter(node -> node instanceof BorderPane pane && pane.getCenter() instanceof StackPane)
                .reduce((first, last) -> last).orElseThrow());
        ImageView preview = onFx(() -> (ImageView) ((StackPane) root.getCenter()).getChildren().get(0));
        // Screen coordinates, because the Robot moves the real pointer.
        Bounds shown = onFx(() -> preview.localToScreen(preview.getBoundsInLocal()));
        // Drag from a quarter to three quarters of the shown image, then add it to the chat.
        for (double at : new double[] {0.25, 0.5, 0.75}) {
            // The button is pressed only at the first point, so the move to the middle arrives as
            // a drag before the release. The sleeps let each event be handled in turn.
            onFx(() -> {
                Robot robot = new Robot();
                robot.mouseMove(shown.getMinX() + shown.getWidth() * at, shown.getMinY() + shown.getHeight() * at);
                if (at == 0.25) {
                    robot.mousePress(MouseButton.PRIMARY);
                }
                return null;
            });
            Thread.sleep(200);
        }
        onFx(() -> {
            new Robot().mouseRelease(MouseButton.PRIMARY);
            return null;
        });
        Thread.sleep(300);
        onFx(() -> {
            ((Button) ((HBox) root.getBottom()).getChildren().get(3)).fire();
            return null;
        });
        // Waits up to 10 s for the file handed to the confirm callback.
        BufferedImage cropped = ImageIO.read(confirmed.get(10, TimeUnit.SECONDS));
        // Half of each side of 800 × 600 is 400 × 300; 2 px of slack absorbs rounding from screen
        // to image pixels.
        assertEquals(400, cropped.getWidth(), 2);
        assertEquals(300, cropped.getHeight(), 2);
    }
}
