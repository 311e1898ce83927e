/*
 * Ant task that stops a running JalveLix either by calling terminate() on the host MBean over JMX
 * or by an HTTP request to the endpoint's admin/signal/TERM path. tryhttpfirst sets the order, and
 * the second method runs only when the first returns false. Passing false to the base class lets
 * the task run without a JMX attachment; the JMX attempt then returns false at once.
 */
package jalvelix.taskdefs;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Exit the currently active JalveLix JVM.
 */
public final class TerminateTask extends JmxJalveLixTask {
	
	private String _endpoint;
	
	private boolean _tryhttpfirst;
	
	public TerminateTask() {
		super(false);
		setEndpoint(null);
		setTryhttpfirst(false);
	}
	
	public void setEndpoint(final String endpoint) {
		_endpoint = endpoint;
	}
	
	public void setTryhttpfirst(final boolean tryhttpfirst) {
		_tryhttpfirst = tryhttpfirst;
	}
	
	protected void executeImpl(final Project project, final JmxJalveLix jmxJalveLix)
		throws BuildException
	{
		HttpEndPoint endpoint;
		try {
			// The endpoint is parsed before either method runs, so a missing or invalid one ends
			// the task even when JMX alone would work.
			endpoint = new HttpEndPoint(_endpoint);
		}
		catch (final Exception e) {
			final String msg = "Attribute \"endpoint\" must be specified as a valid endpoint URL, was "
				+ (_endpoint != null ? ('"' + _endpoint + '"' ) : "null")
				+ "; " + e;
			log(msg, Project.MSG_ERR);
			if ( getFailonerror() ) {
				throw new BuildException(
					String.format("[%s] %s", getTaskName(), msg), e);
			}
			return;
		}
		if ( _tryhttpfirst ) {
			if ( terminateUsingHTTP(project, endpoint) ) {
				return;
			}
			terminateUsingJMX(project, jmxJalveLix);
		}
		else {
			if ( terminateUsingJMX(project, jmxJalveLix) ) {
				return;
			}
			terminateUsingHTTP(project, endpoint);
		}
	}
	
	private boolean terminateUsingHTTP(final Project project, final HttpEndPoint endpoint) {
		final String address = endpoint + "admin/signal/TERM";
		log("Connecting to " + address, Project.MSG_INFO);
		try {
			final URL url = new URL(address);
			final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			// getResponseCode sends the request, a GET by default. Only 200 counts as success; any
			// other status returns false, which lets a JMX fallback run when HTTP went first.
			final int statusCode = conn.getResponseCode();
			final boolean success = (statusCode == HttpURLConnection.HTTP_OK);
			log("Received HTTP " + statusCode + " " + conn.getResponseMessage(),
				success ? Project.MSG_INFO : Project.MSG_WARN);
			Scanner scanner = null;
			try {
				// HttpURLConnection throws FileNotFoundException here for a 404 or 410 status;
				// other I/O errors reach the outer handlers.
				scanner = new Scanner( conn.getInputStream() );
				while ( scanner.hasNextLine() ) {
					final String line = scanner.nextLine();
					log(line, Project.MSG_DEBUG);
				}
			}
			catch (final FileNotFoundException e) {
				log("No response entity.", success ? Project.MSG_WARN : Project.MSG_DEBUG);
			}
			finally {
				TaskIO.close(scanner);
			}
			return success;
		}
		catch (final ConnectException e) {
			final String msg = e.getMessage();
			log(msg, Project.MSG_ERR);
			if ( getFailonerror() ) {
				throw new BuildException(
					String.format("[%s] %s", getTaskName(), msg));
			}
		}
		catch (final Exception e) {
			final String msg = "Request failed, due to " + e;
			log(msg, Project.MSG_ERR);
			if ( getFailonerror() ) {
				throw new BuildException(
					String.format("[%s] %s", getTaskName(), msg), e);
			}
		}
		return false;
	}
	
	private boolean terminateUsingJMX(final Project project, final JmxJalveLix jmxJalveLix) {
		if ( jmxJalveLix != null ) {
			try { 
				jmxJalveLix.getHostApplication().terminate();
				log("JMX \"terminate()\" operation invoked.",
					Project.MSG_INFO);
				return true;
			}
			catch (final Exception e) {
				final String msg = "JMX \"terminate()\" operation failed, due to " + e;
				// With failonerror set, a JMX failure throws and the HTTP fallback is skipped;
				// otherwise it is logged and false is returned.
				if ( getFailonerror() ) {
					throw new BuildException(
						String.format("[%s] %s", getTaskName(), msg), e);
				}
				log(msg, Project.MSG_ERR);
			}
		}
		return false;
	}
}
