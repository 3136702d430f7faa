/*
 * Builds the chat bubble for a reply message: a quote box showing who and what is being replied
 * to, stacked above the reply's own text. The caller passes in three callbacks: one resolves the
 * quoted sender's display name, one renders a string as a node for a given content role, and one
 * is run with the message when its quoted part is clicked. Map previews get a dedicated card in
 * place of rendered text. Any press inside the quote box is detected by walking up from the click
 * target to the node carrying the "message-reply-target" style class.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.models.MessageBubble;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class ReplyBubbleSupport {
    private ReplyBubbleSupport() {
    }

    static VBox buildReplyBubble(
        MessageBubble item,
        double bubbleWidth,
        boolean darkMode,
        Function<String, String> quotedSenderResolver,
        BiFunction<String, MessageTextRenderRequest.ContentRole, Node> messageContentBuilder,
        Consumer<MessageBubble> replyNavigator
    ) {
        VBox wrapper = new VBox(8);
        // Caps the bubble at 460 pixels, or at the available width if that is smaller, e.g.
        // bubbleWidth 300 gives 300.
        wrapper.setMaxWidth(Math.min(460, bubbleWidth));
        wrapper.getStyleClass().add("message-bubble");
        wrapper.getStyleClass().add("message-reply-bubble");
        if (item.isSelf()) {
            wrapper.getStyleClass().add("message-bubble-self");
        }
        // A primary click on the quoted part jumps to the original message.
        wrapper.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // As an event filter this runs in the capture phase, before any child handler, so
            // consuming the press keeps rendered text below from reacting to it. Presses on the
            // reply body fail the ancestor check and pass through untouched.
            if (event.getButton() != MouseButton.PRIMARY || !isInsideReplyTarget(event.getTarget())) {
                return;
            }
            event.consume();
            replyNavigator.accept(item);
        });

        VBox quoteBox = new VBox(4);
        // For bubbleWidth 300 the quote box caps at min(430, max(240, 270)) = 270; below 270 it
        // stays at the 240 floor.
        quoteBox.setMaxWidth(Math.min(430, Math.max(240, bubbleWidth - 30)));
        quoteBox.getStyleClass().add("message-quote-box");
        quoteBox.getStyleClass().add("message-reply-target");
        // The sender label is created here for both branches but attached only in the text branch;
        // the map card gets the resolver and handles the sender itself.
        Label quotedSender = new Label(quotedSenderResolver.apply(item.getQuotedSender()));
        quotedSender.setWrapText(true);
        quotedSender.getStyleClass().add("message-quote-sender");
        quoteBox.setCursor(javafx.scene.Cursor.HAND);
        quotedSender.setCursor(javafx.scene.Cursor.HAND);
        // Shows the translation only when one is being displayed and it is non-blank; otherwise
        // the original content is used.
        String replyContent = item.isShowingTranslation() && item.getTranslationText() != null && !item.getTranslationText().isBlank()
            ? item.getTranslationText()
            : item.getContent();

        String normalizedQuotedContent = ReplyPreviewSupport.normalizeReplyQuotedContent(item.getQuotedContent());
        if (MapMessageSupport.isMapReplyPreview(normalizedQuotedContent)) {
            // Only the box styling is stripped; the "message-reply-target" class stays, so
            // clicking the map card still navigates to the original.
            quoteBox.getStyleClass().remove("message-quote-box");
            quoteBox.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 0;");
            Node mapReplyCard = MapMessageSupport.buildMapReplyQuoteCard(
                item,
                bubbleWidth,
                normalizedQuotedContent,
                darkMode,
                quotedSenderResolver
            );
            quoteBox.getChildren().add(mapReplyCard);
        } else {
            Node quotedContent = messageContentBuilder.apply(
                normalizedQuotedContent,
                MessageTextRenderRequest.ContentRole.REPLY_QUOTE
            );
            if (quotedContent instanceof Region region) {
                region.setMaxWidth(Math.min(400, Math.max(220, bubbleWidth - 60)));
            }
            quotedContent.getStyleClass().add("message-quote-content");
            // Transparent to the mouse, so presses fall through to the quote box and always land
            // in the click-target chain.
            quotedContent.setMouseTransparent(true);
            quotedContent.setFocusTraversable(false);
            // A blank resolved name leaves the sender row out entirely, not as an empty line.
            if (!quotedSender.getText().isBlank()) {
                quoteBox.getChildren().add(quotedSender);
            }
            quoteBox.getChildren().add(quotedContent);
        }

        Node replyBody = messageContentBuilder.apply(replyContent, MessageTextRenderRequest.ContentRole.REPLY_BODY);
        if (replyBody instanceof Region region) {
            // For bubbleWidth 300 the body caps at min(420, max(220, 260)) = 260.
            region.setMaxWidth(Math.min(420, Math.max(220, bubbleWidth - 40)));
        }
        replyBody.getStyleClass().add("message-reply-body");

        wrapper.getChildren().addAll(quoteBox, replyBody);
        return wrapper;
    }

    private static boolean isInsideReplyTarget(Object target) {
        // Targets that are not scene nodes can never be inside the quote box.
        if (!(target instanceof Node node)) {
            return false;
        }
        while (node != null) {
            if (node.getStyleClass().contains("message-reply-target")) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }
}
