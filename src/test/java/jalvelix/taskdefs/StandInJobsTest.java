package jalvelix.taskdefs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The terminate and list jobs against the JalveLix stand-in, each started as a separate JVM from
 * target/jalvelix.jar.
 */
public class StandInJobsTest {
	
	@Rule
	public final TemporaryFolder _folder = new TemporaryFolder();
	
	private final List<Process> _processes = new ArrayList<Process>();
	
	/** The threads that ran before the test; a JMX connection that a test opens starts one more. */
	private final Set<Thread> _threadsBefore = Thread.getAllStackTraces().keySet();
	
	@After
	public void endStandIns() throws InterruptedException {
		for ( Process process : _processes ) {
			process.destroyForcibly().waitFor();
		}
	}
	
	@Test
	public void exampleTerminatesByJmx() throws Exception {
		final File home = _folder.newFolder();
		final String endpoint = startStandIn(home);
		assertTerminated(runExample(home, endpoint, false), "JMX \"terminate()\" operation invoked.");
	}
	
	@Test
	public void exampleTerminatesByHttpFirst() throws Exception {
		final File home = _folder.newFolder();
		final String endpoint = startStandIn(home);
		assertTerminated(runExample(home, endpoint, true), "Received HTTP 200");
	}
	
	@Test
	public void homeMatchingNoJalveLixFallsBackToHttp() throws Exception {
		final String endpoint = startStandIn(_folder.newFolder());
		assertTerminated(runExample(_folder.newFolder(), endpoint, false), "Received HTTP 200");
	}
	
	@Test
	public void refusedHttpFallsBackToJmxWithoutFailonerror() throws Exception {
		final File home = _folder.newFolder();
		startStandIn(home);
		final int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final StringBuilder log = new StringBuilder();
		final Project project = configureExample(log);
		final TerminateTask task = (TerminateTask)project.createTask("terminate");
		task.setHome(home);
		task.setEndpoint("http://localhost:" + closedPort + "/");
		task.setTryhttpfirst(true);
		task.setFailonerror(false);
		task.execute();
		assertTerminated(log.toString(), "JMX \"terminate()\" operation invoked.");
	}
	
	@Test
	public void mainListsRunningJalveLixes() throws Exception {
		final String endpoint1 = startStandIn(_folder.newFolder());
		final String endpoint2 = startStandIn(_folder.newFolder());
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			JmxJalveLixMain.main(new String[0]);
		}
		finally {
			System.setOut(stdout);
		}
		final String listing = out.toString();
		assertTrue(listing, listing.contains(_processes.get(0).pid() + " " + endpoint1));
		assertTrue(listing, listing.contains(_processes.get(1).pid() + " " + endpoint2));
	}
	
	/** Starts a stand-in with the given home on a free port, and returns its endpoint. */
	private String startStandIn(final File home) throws Exception {
		final Process process = new ProcessBuilder(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-jar", "target/jalvelix.jar", home.getPath(), "0")
			.redirectErrorStream(true).start();
		_processes.add(process);
		final String ready = new BufferedReader(
			new InputStreamReader(process.getInputStream())).readLine();
		assertTrue(ready, ready != null && ready.contains("endpoint "));
		return ready.substring(ready.indexOf("endpoint ") + "endpoint ".length());
	}
	
	private static Project configureExample(final StringBuilder log) {
		final Project project = TerminateTaskAttributesTest.newProject(log);
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		return project;
	}
	
	private static String runExample(final File home, final String endpoint, final boolean tryhttpfirst) {
		final StringBuilder log = new StringBuilder();
		final Project project = configureExample(log);
		project.setUserProperty("home", home.getPath());
		project.setUserProperty("endpoint", endpoint);
		project.setUserProperty("tryhttpfirst", String.valueOf(tryhttpfirst));
		project.executeTarget("terminate");
		return log.toString();
	}
	
	/**
	 * The log says how the stand-in was reached, the stand-in has exited, and the task closed each
	 * JMX connection that it opened.
	 */
	private void assertTerminated(final String log, final String expected) throws InterruptedException {
		assertTrue(log, log.contains(expected));
		assertTrue("stand-in still runs", _processes.get(0).waitFor(10, TimeUnit.SECONDS));
		for ( Thread thread : Thread.getAllStackTraces().keySet() ) {
			if ( thread.getName().startsWith("JMX client heartbeat") && !_threadsBefore.contains(thread) ) {
				thread.join(5000L);
				assertFalse("JMX connection left open", thread.isAlive());
			}
		}
	}
}
