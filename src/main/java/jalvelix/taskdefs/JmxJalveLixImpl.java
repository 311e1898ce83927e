package jalvelix.taskdefs;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import fr.reflexe.jalvelix.jmx.connector.PlatformServiceMXBean;
import fr.reflexe.jalvelix.jmx.http.HttpServiceMXBean;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import jalvelix.host.jmx.JalveLixMXBean;

/**
 * Attaches through the Attach API and connects to the target's local JMX connector. If the target
 * has no connector yet, its management agent is started first.
 */
public final class JmxJalveLixImpl implements JmxJalveLix {
	
	public static final String LOCAL_CONNECTOR_ADDRESS =
		"com.sun.management.jmxremote.localConnectorAddress";
	
	private String _displayName;
	private String _id;
	private File _home;
	private VirtualMachine _vm;
	private JMXConnector _connector;
	private MBeanServerConnection _mbsc;
	
	/**
	 * Attaches (hard) to a JalveLix instance from its JVM process identifier.
	 * @param processId The value returned by {@link JmxJalveLixImpl#getProcessId()}.
	 * @throws NullPointerException
	 * @throws JmxJalveLixException <strong>If no context is found</strong>,
	 *         or if the attachment operation failed.
	 */
	JmxJalveLixImpl(final String processId)
		throws JmxJalveLixException
	{
		// Only the first JVM whose id equals processId is tried; no match ends in the exception
		// below.
		for ( VirtualMachineDescriptor vmd : VirtualMachine.list() ) {
			if ( !processId.equals(vmd.id()) ) {
				continue;
			}
			try {
				final Attachment attachment = new Attachment(vmd);
				_vm = attachment._vm;
				_connector = attachment._connector;
				_mbsc = attachment._mbsc;
				_id = processId;
				_displayName = vmd.displayName();
			}
			catch (final Exception e) {
				throw new JmxJalveLixException(
					"JMX: failed to attach to JalveLix (process "
					+ vmd.id() + ").", e);
			}
			break;
		}
		if (_vm == null) {
			throw new JmxJalveLixException(
				"JMX: failed to attach to JalveLix (process " + processId + ").");
		}
		// _home is still null while Attachment runs, so any home is accepted. The home is then
		// read from the attached JVM; if that fails, the attachment is disposed of.
		try {
			_home = new File(getHostApplication().getHomePath());
		}
		catch (final RuntimeException e) {
			dispose();
			throw e;
		}
	}
	
	/**
	 * Attaches to a JalveLix instance from its home directory and the
	 * names of its runnable ".jar" files.
	 * @param home The JalveLix's home directory.
	 * @param jarNames The runnable ".jar" file names to look for.
	 * @throws JmxJalveLixException
	 */
	JmxJalveLixImpl(final File home, final String... jarNames)
		throws JmxJalveLixException
	{
		_displayName = null;
		_id = null;
		
		// _home is set before any Attachment is made, so each candidate's home is compared with
		// it.
		_home = home;
		_vm = null;
		_connector = null;
		_mbsc = null;
		
		final Set<String> jarNameSet = new HashSet<String>();
		if (jarNames != null && jarNames.length > 0) {
			for ( String jarName : jarNames ) {
				// Only bare ".jar" names are kept; a null or empty jarNames leads to the
				// IllegalStateException below.
				if ( jarName.endsWith(".jar")
				    && jarName.indexOf(File.separatorChar) == -1 ) {
					jarNameSet.add(jarName);
				}
			}
		}
		if ( jarNameSet.isEmpty() ) {
			throw new IllegalStateException(
				"No valid runnable JalveLix \".jar\" file names were specified.");
		}
		
		// The labeled break ends both loops at the first JVM whose home matches.
		nextVm:
		for ( VirtualMachineDescriptor vmd : VirtualMachine.list() ) {
			final String displayName = vmd.displayName();

			for ( String jarName : jarNameSet ) {
				// attempt to connect to a JVM via the `jarName` filename
				if ( ! displayName.contains(jarName) ) {
					continue;
				}
				
				try {
					final Attachment attachment = new Attachment(vmd);
					
					// second test on the JalveLix's home directory path
					if ( attachment._homeMatches ) {
						_vm = attachment._vm;
						_connector = attachment._connector;
						_mbsc = attachment._mbsc;
						_displayName = displayName;
						_id = vmd.id();
						break nextVm;
					}	
					// A JVM of another home is let go.
					TaskIO.close(attachment._connector);
					attachment._vm.detach();
				}
				catch (final Exception e) {
					// Any attach failure aborts the whole search rather than moving on to the next
					// JVM.
					throw new JmxJalveLixException(
						"JMX: failed to attach to JalveLix (process "
						+ vmd.id() + ").", e);
				}
			}
		}
		
		if (_vm == null) {
			throw new JmxJalveLixException(
				"JMX: failed to attach to JalveLix, no matching process found, tried to find: "
				+ jarNameSet);
		}
	}
	
	public String toString() {
		return String.format("%s@%s, id:=%s, displayName:=%s",
			getClass().getSimpleName(),
			Long.toHexString(System.identityHashCode(this)),
			_id, _displayName);
	}
	
	/**
	 * Closes the JMX connector and detaches. Fields are cleared before detach(), so a second call
	 * does nothing. After a failed detach the getters still see no connection.
	 */
	public void dispose() {
		try {
			final VirtualMachine vm = _vm;
			if (vm != null) {
				_vm = null;
				_mbsc = null;
				TaskIO.close(_connector);
				_connector = null;
				vm.detach();
			}
		}
		catch (final IOException e) {
			System.err.println("Failed to detach VirtualMachine instance, due to " + e);
		}
	}
	
	private final class Attachment {
		private VirtualMachine _vm;
		private JMXConnector _connector;
		private MBeanServerConnection _mbsc;
		private boolean _homeMatches;
		
		private Attachment(final VirtualMachineDescriptor vmd)
			throws IOException, AttachNotSupportedException
		{
			// first line of work is to attempt a "management agent configuration"
			_homeMatches = false;
			_vm = VirtualMachine.attach(vmd);
			try {
				String connectorAddr = _vm.getAgentProperties()
					.getProperty(LOCAL_CONNECTOR_ADDRESS);
				// No local connector address means the management agent is not running, so the
				// target's local management agent is started, which returns the address.
				if (connectorAddr == null) {
					connectorAddr = _vm.startLocalManagementAgent();
				}
				// Attaches to the remote JVM
				final JMXServiceURL serviceURL = new JMXServiceURL(connectorAddr);
				// The connector stays open until dispose() because the returned connection depends
				// on it.
				_connector = JMXConnectorFactory.connect(serviceURL);
				_mbsc = _connector.getMBeanServerConnection();
				if (_home != null) {
					final JalveLixMXBean host = getHostApplication(_mbsc);
					String hostHomePath = host != null ? host.getHomePath() : null;
					if (hostHomePath != null) {
						String confHomePath = _home.getAbsolutePath();
						// resolve symbolic links before comparing
						try {
							hostHomePath = new File(hostHomePath).getCanonicalPath();
							confHomePath = _home.getCanonicalPath();
						}
						catch (final IOException ignored) {
							hostHomePath = new File(hostHomePath).getAbsolutePath();
						}
						_homeMatches = confHomePath.equals(hostHomePath);
					}
				}
				else {
					// With no configured home, any JVM that names a matching jar is accepted.
					_homeMatches = true;
				}
			}
			catch (final Exception e) {
				// Closes the connector and detaches so that a failed setup leaves no attached VM behind.
				TaskIO.close(_connector);
				_vm.detach();
				_vm = null;
				_connector = null;
				_mbsc = null;
				throw new JmxJalveLixException(
					"JMX: failed to attach to JalveLix, could not setup local VirtualMachine interface.", e);
			}
		}
	}
	
	public String getProcessId() {
		return _id;
	}
	
	private MBeanServerConnection requireServer() {
		final MBeanServerConnection mbsc = _mbsc;
		if (mbsc == null) {
			throw new IllegalStateException("MBeanServerConnection: not attached.");
		}
		return mbsc;
	}
	
	private static ObjectName requireObject(final String jmxObjectName) {
		try {
			return new ObjectName(jmxObjectName);
		}
		catch (final MalformedObjectNameException e) {
			throw new IllegalArgumentException("Bad JMX ObjectName: " + jmxObjectName, e);
		}
	}
	
	/**
	 * Creating the proxy does not contact the server; a missing MBean only shows when a method is
	 * called.
	 */
	private static JalveLixMXBean getHostApplication(final MBeanServerConnection mbsc) {
		final ObjectName objName = requireObject(
			"fr.reflexe.jalvelix:type=HostApplication");
		return JMX.newMBeanProxy(mbsc, objName, JalveLixMXBean.class, false);
	}
	
	public JalveLixMXBean getHostApplication() {
		return getHostApplication(requireServer());
	}
	
	/**
	 * Returns null once detached, whereas getHostApplication() throws.
	 */
	public HttpServiceMXBean getHttpService() {
		final MBeanServerConnection mbsc = _mbsc;
		if (mbsc == null) {
			return null;
		}
		final ObjectName objName = requireObject(
			"fr.reflexe.jalvelix:type=IHttpService,name=HttpService");
		return JMX.newMBeanProxy(mbsc, objName, HttpServiceMXBean.class, true);
	}
	
	public PlatformServiceMXBean getPlatformService() {
		final MBeanServerConnection mbsc = _mbsc;
		if (mbsc == null) {
			return null;
		}
		final ObjectName objName = requireObject(
			"fr.reflexe.jalvelix:type=IPlatformService,name=PlatformService");
		return JMX.newMBeanProxy(mbsc, objName, PlatformServiceMXBean.class, true);
	}
}
