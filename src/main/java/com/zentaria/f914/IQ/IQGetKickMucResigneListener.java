/*
 * Success callback that logs the full XML of an IQ reply and then passes the reply to a consumer.
 * The no-argument constructor wires that consumer to ChatGroup::getKickMucResignedIQ, while the
 * other constructor lets a caller supply its own.
 */
package com.zentaria.f914.IQ;

import com.zentaria.f914.chat.ChatGroup;

import java.util.Objects;
import java.util.function.Consumer;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.SuccessCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IQGetKickMucResigneListener implements SuccessCallback<org.jivesoftware.smack.packet.IQ> {

    public static final Logger logger = LoggerFactory.getLogger(IQGetKickMucResigneListener.class);
    private final Consumer<IQ> completionHandler;

    public IQGetKickMucResigneListener() {
        this(ChatGroup::getKickMucResignedIQ);
    }

    public IQGetKickMucResigneListener(Consumer<IQ> completionHandler) {
        // A null handler fails here with a NullPointerException instead of failing later inside
        // onSuccess.
        this.completionHandler = Objects.requireNonNull(completionHandler, "completionHandler");
    }

    @Override
    public void onSuccess(IQ packet) {
        //成功返回处理
        logger.info("IQGetKickMucResigneListener_" + packet.toXML() + "\n");
        // Runs after the log line, so the reply is logged even if the handler throws.
        completionHandler.accept(packet);

    }
}
