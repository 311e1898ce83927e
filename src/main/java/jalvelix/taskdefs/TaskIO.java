package jalvelix.taskdefs;

import java.io.Closeable;
import java.io.IOException;

/**
 * I/O helpers shared by the tasks.
 */
final class TaskIO {
	
	private TaskIO() {}
	
	/**
	 * Closes the given resource quietly; null is accepted.
	 */
	static void close(final Closeable closeable) {
		if ( closeable == null ) {
			return;
		}
		try {
			closeable.close();
		}
		catch (final IOException ignored) {
		}
	}
}
