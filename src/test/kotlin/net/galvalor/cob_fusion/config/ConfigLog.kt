/*
 * Collects what the loggers write from now on, one "[LEVEL] message" line each, so the config
 * tests can check the summaries and diagnostics the mod logs.
 */
package net.galvalor.cob_fusion.config

import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.WriterAppender
import org.apache.logging.log4j.core.layout.PatternLayout
import java.io.StringWriter

fun captureLog(): StringWriter = StringWriter().also { log ->
    val context = LoggerContext.getContext(false)
    val layout = PatternLayout.newBuilder().withPattern("[%level] %msg%n").build()
    val appender = WriterAppender.createAppender(layout, null, log, "test", false, true).apply { start() }
    context.configuration.rootLogger.addAppender(appender, null, null)
    context.updateLoggers()
}
