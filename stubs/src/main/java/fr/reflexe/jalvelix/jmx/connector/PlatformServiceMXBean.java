package fr.reflexe.jalvelix.jmx.connector;

/**
 * Stand-in for the JalveLix server's platform service MBean interface; the tasks call none of
 * its members.
 */
public interface PlatformServiceMXBean {
}
