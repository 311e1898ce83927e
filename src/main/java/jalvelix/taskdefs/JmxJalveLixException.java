/*
 * Unchecked exception whose message JmxJalveLixTask shows to the user unchanged.
 */
package jalvelix.taskdefs;

/** User-friendly exception messages. */
public class JmxJalveLixException extends RuntimeException {
	protected JmxJalveLixException(final String message) {
		super(message);
	}
	protected JmxJalveLixException(final String message,
			                        final Throwable cause) {
		super(message, cause);
	}
}
