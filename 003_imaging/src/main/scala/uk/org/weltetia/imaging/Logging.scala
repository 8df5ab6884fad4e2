/*
 * Mixin giving each class a log4j logger named after its runtime class.
 */
package uk.org.weltetia.imaging
import org.apache.log4j.Logger;

trait Logging { 
    var loggerName = this.getClass.getName
    /**
     * Looked up on each call, so a reassigned loggerName takes effect at once.
     */
    def logger: Logger = Logger.getLogger(loggerName)
}
