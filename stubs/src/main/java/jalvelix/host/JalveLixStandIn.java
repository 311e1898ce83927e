package jalvelix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.reflexe.jalvelix.jmx.connector.PlatformServiceMXBean;
import fr.reflexe.jalvelix.jmx.http.HttpServiceMXBean;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jalvelix.host.jmx.JalveLixMXBean;

/**
 * Stand-in for the JalveLix server, which is another program: it only registers the MBeans that
 * the tasks use and serves the HTTP terminate signal. Started as
 * {@code java -jar target/jalvelix.jar <home> <port>}; port 0 takes a free port.
 */
public final class JalveLixStandIn implements JalveLixMXBean {
	
	private final String _homePath;
	
	private JalveLixStandIn(final String homePath) {
		_homePath = homePath;
	}
	
	public String getHomePath() {
		return _homePath;
	}
	
	public void terminate() {
		exitSoon();
	}
	
	public static void main(final String[] args) throws Exception {
		final String home = new File(args[0]).getAbsolutePath();
		final HttpServer server = HttpServer.create(
			new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/", JalveLixStandIn::handle);
		server.start();
		final String endPoint = "http://localhost:" + server.getAddress().getPort() + "/";
		
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		mbs.registerMBean(new JalveLixStandIn(home),
			new ObjectName("fr.reflexe.jalvelix:type=HostApplication"));
		mbs.registerMBean(new HttpServiceMXBean() {
				public String getHttpEndPoint() {
					return endPoint;
				}
			},
			new ObjectName("fr.reflexe.jalvelix:type=IHttpService,name=HttpService"));
		mbs.registerMBean(new PlatformServiceMXBean() {},
			new ObjectName("fr.reflexe.jalvelix:type=IPlatformService,name=PlatformService"));
		System.out.println("JalveLix stand-in ready, home " + home + ", endpoint " + endPoint);
	}
	
	/**
	 * A GET of a path that ends in admin/signal/TERM answers 200 and ends the JVM; anything
	 * else answers 404.
	 */
	private static void handle(final HttpExchange exchange) throws IOException {
		final boolean term = "GET".equals(exchange.getRequestMethod())
			&& exchange.getRequestURI().getPath().endsWith("admin/signal/TERM");
		final byte[] body = (term ? "Terminating.\n" : "Not found.\n")
			.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(term ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		if ( term ) {
			exitSoon();
		}
	}
	
	/** Ends the JVM just after the current call has answered. */
	private static void exitSoon() {
		new Thread(() -> {
			try {
				Thread.sleep(200L);
			}
			catch (final InterruptedException ignored) {
			}
			System.exit(0);
		}).start();
	}
}
