package jalvelix.taskdefs;

import fr.reflexe.jalvelix.jmx.connector.PlatformServiceMXBean;
import fr.reflexe.jalvelix.jmx.http.HttpServiceMXBean;

import jalvelix.host.jmx.JalveLixMXBean;

/**
 * Attachment to a running JalveLix JVM; callers must call dispose() when done.
 */
public interface JmxJalveLix {
	/** Detaches from the JalveLix's JVM. */
	public void dispose();
	/** @return The JalveLix's JVM process ID. */
	public String getProcessId();
	public JalveLixMXBean getHostApplication();
	/**
	 * @return The HttpService MBean service instance,
	 *         possibly <strong>null</strong>.
	 */
	public HttpServiceMXBean getHttpService();
	/**
	 * @return The PlatformService MBean service instance,
	 *         <strong>null</strong> once detached.
	 */
	public PlatformServiceMXBean getPlatformService();
}
