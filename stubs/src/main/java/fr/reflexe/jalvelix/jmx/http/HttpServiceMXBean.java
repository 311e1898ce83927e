package fr.reflexe.jalvelix.jmx.http;

/**
 * Stand-in for the JalveLix server's HTTP service MBean interface: only the members that the
 * tasks call.
 */
public interface HttpServiceMXBean {
	
	/**
	 * Gets the URL of the server's HTTP endpoint.
	 */
	public String getHttpEndPoint();
}
