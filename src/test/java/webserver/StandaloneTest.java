/*
 * Runs engine checks that need process-wide state of their own: compiling through a forked
 * compiler, starting a server with no servlet settings file, and servlet teardown on stop. The
 * class setup sets the fork and JDK properties, calls IWSJavaC.init() and points ServerTest.root
 * at a fresh temporary directory that the second test passes to WebServer.
 */
package webserver;

import static org.junit.Assert.assertTrue;
import static webserver.ServerTest.get;
import static webserver.ServerTest.write;

import com.meltatra.server.http.servlet.IWSJavaC;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What needs a JVM of its own: a forking compiler, a server without settings, a shut-down.
 */
public class StandaloneTest {
	@BeforeClass
	public static void fork() throws Exception {
		System.setProperty("nes.jsp.forkjavac", "1");
		System.setProperty("nes.jvm.NSES_JDK", System.getProperty("java.home"));
		IWSJavaC.init();
		ServerTest.root = Files.createTempDirectory("root").toFile();
	}

	@Test
	public void forkedCompiler() throws Exception {
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		assertTrue(IWSJavaC.compile(new String[] { "-d", ServerTest.root.getPath(), write("A.java", "class A {}").getPath() }, messages));
		try {
			// B.java lacks its closing brace, so this compile must throw; reaching the next line
			// fails the test, and the caught message must name the file.
			IWSJavaC.compile(new String[] { write("B.java", "class B {").getPath() }, messages);
			assertTrue(false);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("B.java"));
		}
	}

	@Test
	public void missingSettingsRefuseServletsAndShutdownDestroysThem() throws Exception {
		Files.copy(ServerTest.class.getResourceAsStream("/Probe.java"), write("Probe.java", "").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		ServerTest.compile("docs");
		write("config/host.properties", "port=0");
		write("config/vs1.xml", "<vs/>");
		ServerTest.server = new WebServer(ServerTest.root);
		// Without config/servlets.properties the servlet request gets 500, while an empty one is
		// enough for 200.
		assertTrue(get("/Probe.class").startsWith("500"));
		ServerTest.server.stop();
		write("config/servlets.properties", "");
		ServerTest.server = new WebServer(ServerTest.root);
		assertTrue(get("/Probe.class").startsWith("200"));
		ServerTest.server.stop();
		// Probe counts destroy() calls in this property, so "1" means only the second server,
		// which loaded Probe, destroyed it on stop.
		assertTrue(System.getProperty("destroys").equals("1"));
	}
}
