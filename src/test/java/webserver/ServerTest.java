/*
 * Builds a server root in a temporary directory, compiles the Probe servlet into three places and
 * a jar, and writes host, servlet, virtual-server and web-app configuration plus a few pages. It
 * then starts one WebServer on that root. Each test sends HTTP requests and checks a string made
 * of status, Location and body. All tests share that server, and one cookie manager carries
 * session cookies between their requests, so session state can cross tests; the form-login tests
 * install a fresh cookie manager.
 */
package webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.server.http.servlet.IWSJavaC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.spi.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's jobs, requested over HTTP from the stand-in web server on a server root of its own.
 */
public class ServerTest {
	static File root;

	static WebServer server;

	/**
	 * Two servlets of class Probe, p with greeting app and q without, mapped by an exact path, a
	 * prefix and an extension; both web applications use them.
	 */
	static final String APP = "<servlet><servlet-name>p</servlet-name><servlet-class>Probe</servlet-class><init-param><param-name>greeting</param-name>"
			+ "<param-value>app</param-value></init-param></servlet><servlet><servlet-name>q</servlet-name><servlet-class>Probe</servlet-class></servlet>"
			+ "<servlet-mapping><servlet-name>p</servlet-name><url-pattern>/public</url-pattern></servlet-mapping><servlet-mapping><servlet-name>p</servlet-name>"
			+ "<url-pattern>/private/*</url-pattern></servlet-mapping><servlet-mapping><servlet-name>q</servlet-name><url-pattern>*.do</url-pattern></servlet-mapping>";

	static File write(String path, String text) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static void compile(String dir) throws Exception {
		IWSJavaC.compile(new String[] { "-classpath", System.getProperty("java.class.path"), "-d", root + "/" + dir, root + "/Probe.java" }, new ByteArrayOutputStream());
	}

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("root").toFile();
		// Makes exception text appear in error responses, which exceptionsAndUnavailability
		// checks.
		System.setProperty("nes.logExceptionToBrowser", "true");
		Files.copy(ServerTest.class.getResourceAsStream("/Probe.java"), new File(root, "Probe.java").toPath());
		// servlets feeds the configured servlet classpath, docs lets .class files under the
		// document root run as servlets, and app is the web application's class directory.
		compile("servlets");
		compile("docs");
		compile("app/WEB-INF/classes");
		ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", root + "/docs/Probe.jar", "-C", root + "/servlets", "Probe.class");
		// Port 0 leaves the choice of port to the server, and getPort reads it back. The ACL lets
		// only one of the realm's two users into /app/private, which the two form-login tests rely
		// on.
		write("config/host.properties", "port=0\noption./opt/=servlet=probe\noption./servlet/Probe/ctx=context=none\nacl./app/private=alice\nuser.users.alice=secret\nuser.users.bob=pw\n");
		// A 1 s reload interval and a 3 s session timeout, reaped every second, keep the reload
		// and expiry tests short. The jar context names a session manager class that doesn't
		// exist, and context b gives an interval that isn't a number. broken names a class that
		// doesn't exist, failing passes fail=1, and the @ alias maps a regular expression.
		write("config/servlets.properties", "context.global.reloadInterval=1\ncontext.global.sessionArgs=timeOut=3,reapInterval=1\ncontext.jar.sessionManager=no.Such\ncontext.b.sessionArgs=reapInterval=x\n"
				+ "servlet.probe.code=Probe\nservlet.probe.classpath=" + root + "/servlets\nservlet.probe.initArgs=greeting=hi\nservlet.probe.startup=true\n"
				+ "servlet.jarred.code=Probe\nservlet.jarred.classpath=" + root + "/docs/Probe.jar\nservlet.jarred.context=jar\nservlet.broken.code=None\n"
				+ "servlet.broken.startup=true\nservlet.failing.code=Probe\nservlet.failing.classpath=" + root + "/servlets\nservlet.failing.initArgs=fail=1\n"
				+ "alias./probe=probe\nalias./jar=jarred\nalias./failing=failing\nalias.@/re/.*=probe\n");
		write("config/vs1.xml", "<vs><web-app uri=\"/app\" dir=\"" + root + "/app\"/></vs>");
		// IllegalStateException goes to an error page served by q; the error page is given without
		// a leading slash, yet formLogin expects a redirect to /app/error.html.
		write("app/WEB-INF/web.xml", "<web-app>" + APP + "<error-page><exception-type>java.lang.IllegalStateException</exception-type><location>/shown.do?a=show</location></error-page>"
				+ "<login-config><auth-method>FORM</auth-method><realm-name>users</realm-name><form-login-config><form-login-page>/login.html</form-login-page>"
				+ "<form-error-page>error.html</form-error-page></form-login-config></login-config></web-app>");
		write("app/login.html", "login page");
		write("app/error.html", "error page");
		// Stores 1 in the session on the first request and 2 after that, so the count shows
		// whether the session cookie came back.
		write("docs/page.jsp", "<% session.setAttribute(\"m\", \"\" + (session.getAttribute(\"m\") == null ? 1 : 2)); %>Hi <%= request.getParameter(\"name\") %> <%= session.getAttribute(\"m\") %>");
		write("docs/bad.jsp", "<% int x = ; %>");
		write("docs/ssi.shtml", "a <servlet name=\"probe\"></servlet> b <servlet code=\"Probe\" codebase=\"" + root + "/servlets\"><param name=\"greeting\" value=\"ssi\"></servlet> c");
		// Accepting all cookies keeps session ids between the requests of a test and across tests.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		server = new WebServer(root);
	}

	/** The status, the Location header when there is one, and the body. */
	static String http(String method, String path, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setRequestProperty("X-Test", "header");
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes());
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String location = c.getHeaderField("Location");
		// Formatted as status, then Location if there is one, then body: a redirect with no body
		// gives 302 /elsewhere followed by a space, and a missing error stream counts as an empty
		// body.
		return c.getResponseCode() + (location == null ? "" : " " + location) + " " + (in == null ? "" : new String(in.readAllBytes()));
	}

	static String get(String path) throws IOException {
		return http("GET", path, null);
	}

	static void assertStarts(String prefix, String actual) {
		assertTrue(actual, actual.startsWith(prefix));
	}

	@Test
	public void startUpLoadsServletsAndMarksAliases() throws Exception {
		assertTrue(Collections.list(server._runner.findContext("/").getServletNames()).contains("probe"));
		// Greeting hi comes from the configured init arguments; path shows the servlet path and
		// the path info, which is null here.
		assertStarts("200 partial hi p=1 q=null path=/probe|null", get("/probe?p=1"));
		assertStarts("200 partial hi p=null q=null path=/re/x", get("/re/x"));
		assertStarts("200 partial null", get("/jar"));
	}

	@Test
	public void servletsByFileAndServerOptions() throws Exception {
		assertStarts("200 partial null p=2", get("/Probe.class?p=2"));
		assertStarts("200 partial null", get("/Probe.jar"));
		assertStarts("200 partial null p=null q=null path=/servlet/Probe|/more", get("/servlet/Probe/more"));
		assertStarts("404", get("/Missing.class"));
		assertStarts("200 partial hi", get("/opt/Any.class"));
		assertStarts("500", get("/servlet/Probe/ctx"));
	}

	@Test
	public void servletApi() throws Exception {
		String first = http("POST", "/probe?p=1", "q=2");
		// Query and body parameters merge, n counts the requests in the session, and the real path
		// resolves under the docs document root.
		assertTrue(first, first.contains("p=1 q=2") && first.contains("n=1") && first.contains("real=" + root + "/docs/x"));
		assertTrue(get("/probe").contains("n=2"));
		assertEquals("302 /elsewhere ", get("/probe?a=redirect&to=/elsewhere"));
		assertEquals("404 ", get("/probe?a=error"));
		assertTrue(!get("/Probe.class?a=throw").contains("partial"));
	}

	@Test
	public void sessionsExpire() throws Exception {
		assertTrue(get("/probe").contains("n="));
		// Five seconds outlast the 3 s timeout plus the 1 s reap interval, so the session is gone
		// and the count starts over.
		Thread.sleep(5000);
		assertTrue(get("/probe").contains("n=1 "));
	}

	@Test
	public void javaCompiler() throws Exception {
		File bad = write("Bad.java", "class Bad { int x = ; }");
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		try {
			IWSJavaC.compile(new String[] { "-d", root.getPath(), bad.getPath() }, messages);
			// assertTrue(false) throws AssertionError, an Error that the catch below doesn't take,
			// so a compile that succeeds fails the test.
			assertTrue(false);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Bad.java"));
		}
	}

	@Test
	public void jspPages() throws Exception {
		assertEquals("200 Hi Ann 1", get("/page.jsp?name=Ann").trim());
		assertEquals("200 Hi Ann 2", get("/page.jsp?name=Ann").trim());
		// The timestamp is set 2 s ahead so it differs from the one the page was compiled at, and
		// the wait exceeds the 1 s reload interval.
		write("docs/page.jsp", "Changed").setLastModified(System.currentTimeMillis() + 2000);
		Thread.sleep(1100);
		assertEquals("200 Changed", get("/page.jsp").trim());
		String bad = get("/bad.jsp");
		assertTrue(bad, bad.startsWith("500") && bad.contains("bad"));
	}

	@Test
	public void ssiServletTags() throws Exception {
		String page = get("/ssi.shtml");
		assertTrue(page, page.startsWith("200 a partial hi") && page.contains(" b partial ssi") && page.endsWith(" c"));
	}

	@Test
	public void reloadAndDestroy() throws Exception {
		get("/probe");
		String destroys = System.getProperty("destroys");
		new File(root, "servlets/Probe.class").setLastModified(System.currentTimeMillis() + 5000);
		Thread.sleep(1100);
		get("/probe");
		// Touching the class past the reload interval makes the next request reload it; the
		// empty-string prefix turns a null property into text so the comparison works.
		assertTrue(!("" + destroys).equals(System.getProperty("destroys")));
		destroys = System.getProperty("destroys");
		server._runner.destroyServlet("probe");
		assertTrue(!destroys.equals(System.getProperty("destroys")));
		assertStarts("200 partial hi", get("/probe"));
	}

	@Test
	public void dispatching() throws Exception {
		assertStarts("200 partial hi p=null q=null path=/re/x", get("/probe?a=forward&to=/re/x?a=show"));
		assertTrue(get("/probe?a=include&to=/jar?a=show").contains("inc=/jar"));
		assertStarts("500", get("/probe?a=forward&to=/probe?a=forward"));
		// The thrown IllegalStateException is sent through the web.xml error page, whose output
		// names the exception class.
		assertTrue(get("/app/public?a=throw").contains("err=class java.lang.IllegalStateException"));
	}

	@Test
	public void exceptionsAndUnavailability() throws Exception {
		String thrown = get("/re/y?a=throw");
		assertTrue(thrown, thrown.startsWith("500") && thrown.contains("IllegalStateException: a&lt;b"));
		assertStarts("503", get("/jar?a=unavailable"));
		assertStarts("503", get("/jar"));
		// After 2.1 s the temporary 503 has ended, while the permanent one below stays.
		Thread.sleep(2100);
		assertStarts("200", get("/jar"));
		assertStarts("503", get("/Probe.class?a=permanent"));
		assertStarts("503", get("/Probe.class"));
		assertStarts("503", get("/failing"));
	}

	@Test
	public void webApplications() throws Exception {
		assertStarts("200 partial app p=null q=null path=/public|null", get("/app/public"));
		assertStarts("200 partial null p=null q=null path=/x.do|null", get("/app/x.do"));
		assertEquals("200 login page", get("/app/login.html"));
		// /apps shares a prefix with /app but not a path segment, so no application serves it.
		assertStarts("404", get("/apps/login.html"));
		write("app2/WEB-INF/web.xml", "<web-app>" + APP + "</web-app>");
		// write makes the empty file and its parents; the copy then replaces it with the compiled
		// class.
		Files.copy(new File(root, "servlets/Probe.class").toPath(), write("app2/WEB-INF/classes/Probe.class", "").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The future timestamp makes the virtual server's file count as modified, so the next
		// request finds /app2.
		write("config/vs1.xml", "<vs><web-app uri=\"/app\" dir=\"" + root + "/app\"/><web-app uri=\"/app2\" dir=\"" + root + "/app2\"/></vs>").setLastModified(System.currentTimeMillis() + 2000);
		assertStarts("200 partial app", get("/app2/public"));
	}

	@Test
	public void formLogin() throws Exception {
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		assertEquals("302 /app/login.html ", http("POST", "/app/private/a", ""));
		assertEquals("302 /app/login.html ", get("/app/private/a?x=1"));
		assertEquals("302 /app/error.html ", http("POST", "/app/j_security_check", "j_username=alice&j_password=wrong"));
		assertEquals("302 /app/error.html ", http("POST", "/app/j_security_check", "j_username=&j_password=wrong"));
		// After login, the redirect goes to the URI saved from the last refused GET, query
		// included, not to the POST before it.
		assertEquals("302 /app/private/a?x=1 ", http("POST", "/app/j_security_check", "j_username=alice&j_password=secret"));
		assertStarts("200 partial app p=null q=null path=/private|/a user=alice", get("/app/private/a"));
		// Logging in with no saved URI redirects to the context root.
		assertEquals("302 /app ", http("POST", "/app/j_security_check", "j_username=alice&j_password=secret"));
	}

	@Test
	public void formLoginRefusesUsersNotAllowed() throws Exception {
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		assertEquals("302 /app ", http("POST", "/app/j_security_check", "j_username=bob&j_password=pw"));
		// Login succeeds, but the ACL refuses this user on the private path while the public one
		// still serves.
		assertStarts("403", get("/app/private/a"));
		assertStarts("200 partial app", get("/app/public"));
	}
}
