package jalvelix.taskdefs;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import fr.reflexe.jalvelix.jmx.connector.PlatformServiceMXBean;
import fr.reflexe.jalvelix.jmx.http.HttpServiceMXBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists running JalveLix JVMs by display name and prints each process id with its HTTP endpoint,
 * or "-".
 */
public final class JmxJalveLixMain {
	
	private JmxJalveLixMain() {}
	
	public static void main(final String[] args) {
		final List<JmxJalveLix> servers = new ArrayList<JmxJalveLix>();
		
		for (VirtualMachineDescriptor vmd : VirtualMachine.list()) {
			final String displayName = vmd.displayName();
			// attempt to connect to a JVM via the `jarName` filename
			for ( String jarName : JmxJalveLixTask.DEFAULT_ARTIFACT_NAMES ) {
				if ( displayName.contains(jarName) ) {
					// A failed attach throws and ends the listing.
					servers.add(new JmxJalveLixImpl(vmd.id()));
				}	
			}
		}
		
		// Output
		System.out.printf("%d JalveLix instance(s) found via JMX.%n", servers.size());
		for ( JmxJalveLix jmxJalveLix : servers ) {
			final HttpServiceMXBean http = jmxJalveLix.getHttpService();
			final PlatformServiceMXBean platform = jmxJalveLix.getPlatformService();
			assert null != platform : "PlatformServiceMXBean";
			System.out.printf("%8s %s%n", jmxJalveLix.getProcessId(),
				http != null ? http.getHttpEndPoint() : "-");
		}
		
		try {
			Thread.sleep(200L);
		}
		catch (final InterruptedException ignored) {
		}
	}
}
