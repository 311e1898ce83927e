/*
 * Ant task base that picks a running JalveLix JVM by its home directory and nested <jar> file
 * names, attaches to it through JmxJalveLixImpl, and hands the attachment to the subclass's
 * executeImpl. The attachment is disposed of afterwards, even when executeImpl throws. Each check
 * in execute either throws a BuildException tagged with the task name or, when failonerror is
 * false, logs and returns. The requireJmx flag set by the subclass decides whether a failed
 * attachment stops the task or lets executeImpl run with a null attachment.
 */
package jalvelix.taskdefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Base class for JMX operations.
 */
public abstract class JmxJalveLixTask extends Task {
	
	/**
	 * Used when no nested <jar> is given; JmxJalveLixMain also scans JVM display names for these.
	 */
	public static final List<String> DEFAULT_ARTIFACT_NAMES = Arrays.asList("jalvelix.jar", "jalvelix-debug.jar");
	
	private boolean _requireJmx;
	
	private boolean _failonerror;
	
	private List<JarFileName> _jarFileNames;
	
	private File _home;
	
	protected JmxJalveLixTask(final boolean requireJmx) {
		_requireJmx = requireJmx;
		_jarFileNames = new ArrayList<JarFileName>(8);
		setFailonerror(true);
		setHome(null);
	}
	
	public boolean getFailonerror() {
		return _failonerror;
	}
	
	/**
	 * Determine if failing the task on an error.
	 * @param failonerror if true, fail on error.
	 */
	public void setFailonerror(final boolean failonerror) {
		_failonerror = failonerror;
	}
	
	public final void setHome(final File homeDirectory) {
		_home = homeDirectory;
	}
	
	/**
	 * Ant calls this once for each nested <jar> element and then sets filename on the returned
	 * object.
	 */
	public final JarFileName createJar() {
		final JarFileName jfn = new JarFileName();
		_jarFileNames.add(jfn);
		return jfn;
	}
	
	public static class JarFileName {
		private String _filename = null;
		public String getFilename() { return _filename; }
		public void setFilename(final String filename) { _filename = filename; }
		public String toString() { return _filename; }
	}
	
	public void execute() throws BuildException {
		final Project project = getProject();
		
		// The defaults are added to the list itself, so they also show up in later messages that
		// print _jarFileNames.
		if ( _jarFileNames.isEmpty() ) {
			log("No nested <jar> elements, using: " + DEFAULT_ARTIFACT_NAMES, Project.MSG_DEBUG);
			for ( String name : DEFAULT_ARTIFACT_NAMES ) {
				createJar().setFilename(name);
			}
		}
		
		// checkHomePath lets a non-existent path through, so the next check reports a missing
		// directory with its own message.
		if ( !checkHomePath() ) {
			final String msg = "Attribute \"home\" must be specified as a valid directory, was: " + _home;
			if ( _failonerror ) {
				throw new BuildException(String.format("[%s] %s", getTaskName(), msg));
			}
			log(msg, Project.MSG_ERR);
			return;
		}
		
		if ( !checkHomeExists() ) {
			final String msg = "Attribute \"home\" refers to a non-existent directory, was: " + _home;
			if ( _failonerror ) {
				throw new BuildException(String.format("[%s] %s", getTaskName(), msg));
			}
			log(msg, Project.MSG_ERR);
			return;
		}
		
		// The set drops duplicates. A name must be longer than ".jar" alone and contain no slash
		// of either kind. Rejected names are only logged as long as at least one valid name
		// remains.
		final Set<String> set = new HashSet<String>(_jarFileNames.size());
		for ( JarFileName jfn : _jarFileNames ) {
			final String filename = jfn.getFilename();
			if ( filename != null
			    && filename.length() > 4
			    && filename.endsWith(".jar")
			    && filename.indexOf('\\') < 0
				&& filename.indexOf('/') < 0 ) {
				set.add(filename);
			}
			else {
				log("Attribute \"filename\" of nested <jar> must be a \".jar\" filename (not a path), was: "
					+ filename, Project.MSG_ERR);
			}
		}
		if ( set.isEmpty() ) {
			final String msg = "No valid nested <jar> elements, was: " + _jarFileNames;
			if ( _failonerror ) {
				throw new BuildException(String.format("[%s] %s", getTaskName(), msg));
			}
			log(msg, Project.MSG_ERR);
			return;
		}
		
		final String[] jarNames = set.toArray(new String[set.size()]);
		
		JmxJalveLix jmxJalveLix = null;
		try {
			jmxJalveLix = new JmxJalveLixImpl(_home, jarNames);
			log("Attached to JMX server of process " + jmxJalveLix.getProcessId(),
				Project.MSG_INFO);
		}
		catch (final Exception fault) {
			// A JmxJalveLixException message is shown as is; any other fault is shown through its
			// toString, which includes its class.
			final String msg = (fault instanceof JmxJalveLixException)
				? fault.getMessage()
				: "Failed to attach to JMX server, due to " + fault;
			// The failure is fatal only when both failonerror and requireJmx are set. Without
			// requireJmx the task goes on with jmxJalveLix null.
			if ( _failonerror && _requireJmx ) {
				throw new BuildException(
					String.format("[%s] %s", getTaskName(), msg), fault);
			}
			log(msg, Project.MSG_WARN);
			if ( _requireJmx ) {
				return;
			}
		}
		
		if ( jmxJalveLix == null && _requireJmx ) {
			final String msg = "Unable to find or attach to any JalveLix process "
				+ _jarFileNames + " with home: " + _home;
			if ( _failonerror ) {
				throw new BuildException(String.format(
					"[%s] %s", getTaskName(), msg));
			}
			log(msg, Project.MSG_ERR);
			return;
		}
		
		try {
			executeImpl(project, jmxJalveLix);
		}
		finally {
			// Runs whether executeImpl returned or threw, so the JVM never stays attached after
			// execute.
			if ( jmxJalveLix != null ) {
				jmxJalveLix.dispose();
				jmxJalveLix = null;
			}
		}
		assert jmxJalveLix == null;
	}
	
	/**
	 * True for an existing directory and also for a path that does not exist yet. False for null,
	 * for an existing non-directory, or for a path whose canonical form cannot be computed.
	 */
	private boolean checkHomePath() {
		if ( _home == null ) {
			return false;
		}
		try {
			_home.getCanonicalPath();
		}
		catch (final IOException e) {
			return false;
		}
		return _home.isDirectory() || !_home.exists(); 
	}
	
	private boolean checkHomeExists() {
		return _home != null && _home.isDirectory(); 
	}
	
	/**
	 * jmxJalveLix is null when requireJmx is false and attaching failed.
	 */
	protected abstract void executeImpl(Project project, JmxJalveLix jmxJalveLix)
		throws BuildException;
}
