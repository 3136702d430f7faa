/*
 * Strips connection listeners whose class name contains "HttpFileUploadManager" from a Smack
 * connection by reflectively reading its private listener set, then logs how many were removed.
 * Any exception is caught and handed to LogSanitizer, so callers see no failure.
 */
package com.zentaria.f914.login;

import com.zentaria.f914.util.LogSanitizer;

import java.lang.reflect.Field;
import java.util.Set;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionListenerCleaner {

	private static final Logger logger = LoggerFactory.getLogger(ConnectionListenerCleaner.class);

	public static void removeHttpFileUploadListeners(AbstractXMPPConnection connection) {
		try {
			Field field = AbstractXMPPConnection.class.getDeclaredField("connectionListeners");
			field.setAccessible(true);
			// The field gives a reference to the connection's own set, so removeIf changes that
			// connection directly.
			Set<ConnectionListener> listeners = (Set<ConnectionListener>) field.get(connection);
			int beforeSize = listeners.size();
			listeners.removeIf(l -> l.getClass().getName().contains("HttpFileUploadManager"));
			int afterSize = listeners.size();
			int removed = beforeSize - afterSize;
			logger.info("beforeSize:{},afterSize:{},removed:{}", beforeSize, afterSize, removed);
		} catch (Exception e) {
			LogSanitizer.logException(e);
		}
	}

}
