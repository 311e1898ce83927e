package jalvelix.taskdefs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TerminateTask's attribute checks, on a task that belongs to an Ant project: with failonerror
 * each mistake fails the build, without it the mistake is logged and the build goes on.
 */
public class TerminateTaskAttributesTest {
	
	@Rule
	public final TemporaryFolder _folder = new TemporaryFolder();
	
	@Test
	public void mistakesFailOrAreLogged() throws Exception {
		final File home = _folder.newFolder("home");
		final File file = _folder.newFile("file");
		check("Attribute \"home\" must be specified", t -> {});
		check("Attribute \"home\" refers to a non-existent directory",
			t -> t.setHome(new File(home, "missing")));
		check("Attribute \"home\" must be specified", t -> t.setHome(file));
		check("No valid nested <jar> elements", t -> {
			t.setHome(home);
			t.createJar().setFilename("lib/jalvelix.jar");
		});
		check("Attribute \"endpoint\" must be specified", t -> t.setHome(home));
		check("Attribute \"endpoint\" must be specified", t -> {
			t.setHome(home);
			t.setEndpoint("ftp://localhost/");
		});
	}
	
	private void check(final String expected, final Consumer<TerminateTask> setup) {
		try {
			newTask(new StringBuilder(), setup).execute();
			fail("no failure for: " + expected);
		}
		catch (final BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
		// A log of its own: with failonerror the endpoint mistake is logged too before it fails.
		final StringBuilder log = new StringBuilder();
		final TerminateTask task = newTask(log, setup);
		task.setFailonerror(false);
		task.execute();
		assertTrue(log.toString(), log.toString().contains("[terminate] " + expected));
	}
	
	private static TerminateTask newTask(final StringBuilder log, final Consumer<TerminateTask> setup) {
		final Project project = newProject(log);
		project.addTaskDefinition("terminate", TerminateTask.class);
		final TerminateTask task = (TerminateTask)project.createTask("terminate");
		setup.accept(task);
		return task;
	}
	
	/** A project as Ant sets it up, that writes its log at level info and above to log. */
	static Project newProject(final StringBuilder log) {
		final Project project = new Project();
		project.init();
		final DefaultLogger logger = new DefaultLogger() {
			@Override
			protected void printMessage(final String message, final PrintStream stream, final int priority) {
				log.append(message).append('\n');
			}
		};
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		return project;
	}
}
