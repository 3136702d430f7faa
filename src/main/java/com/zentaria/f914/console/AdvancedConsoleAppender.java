/*
 * A Logback console appender for classic logging events that adds nothing to its parent class.
 */
package com.zentaria.f914.console;

import ch.qos.logback.classic.spi.ILoggingEvent;

public class AdvancedConsoleAppender extends ch.qos.logback.core.ConsoleAppender<ILoggingEvent> {

}
