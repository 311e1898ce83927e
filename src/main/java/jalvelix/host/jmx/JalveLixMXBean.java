package jalvelix.host.jmx;

/**
 * Remote control of the JalveLix host application over JMX.
 */
public interface JalveLixMXBean {
	
	/**
	 * Gets the path to the JalveLix's home directory.
	 */
	public String getHomePath();
	
	/**
	 * Terminates this JalveLix instance.
	 */
	public void terminate();
}
