/*
 * Test servlet whose parameter "a" picks a behaviour: throwing, redirecting or forwarding or
 * including to "to", sending 404, or by default printing request, session and context state. init
 * and destroy bump counters kept in system properties, so a test in the same JVM can read how
 * often the engine called them; init fails when the "fail" init parameter is set.
 */
import java.io.*;
import javax.servlet.*;
import javax.servlet.http.*;

public class Probe extends HttpServlet {
	static void count(String name) {
		// Integer.getInteger gives 0 for an unset property, so the first call stores "1".
		System.setProperty(name, "" + (Integer.getInteger(name, 0) + 1));
	}

	public void init() throws ServletException {
		count("inits");
		if (getInitParameter("fail") != null)
			throw new UnavailableException("init", 1);
	}

	public void destroy() {
		count("destroys");
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Concatenating with "" turns a missing parameter into "null", so the comparisons below
		// need no null check and fall through to show.
		String a = "" + req.getParameter("a"), to = req.getParameter("to");
		PrintWriter w = resp.getWriter();
		// Written before any branch, so every outcome starts with output already in the writer.
		w.print("partial ");
		if (a.equals("unavailable"))
			throw new UnavailableException("busy", 2);
		if (a.equals("permanent"))
			throw new UnavailableException("gone");
		if (a.equals("throw"))
			throw new IllegalStateException("a<b");
		if (a.equals("redirect"))
			resp.sendRedirect(to);
		else if (a.equals("error"))
			resp.sendError(404);
		else if (a.equals("forward"))
			req.getRequestDispatcher(to).forward(req, resp);
		else if (a.equals("include"))
			req.getRequestDispatcher(to).include(req, resp);
		else
			show(req, resp, w);
	}

	void show(HttpServletRequest req, HttpServletResponse resp, PrintWriter w) {
		HttpSession s = req.getSession();
		// The session count starts at 1 and rises by one for each request in the same session.
		s.setAttribute("n", new Integer(s.getAttribute("n") == null ? 1 : ((Integer) s.getAttribute("n")).intValue() + 1));
		resp.setHeader("X-Probe", req.getHeader("X-Test"));
		w.print(getInitParameter("greeting") + " p=" + req.getParameter("p") + " q=" + req.getParameter("q") + " path=" + req.getServletPath()
				+ "|" + req.getPathInfo() + " user=" + req.getRemoteUser() + " n=" + s.getAttribute("n") + " inits=" + System.getProperty("inits")
				+ " inc=" + req.getAttribute("javax.servlet.include.request_uri") + " err=" + req.getAttribute("javax.servlet.error.exception_type")
				+ " real=" + getServletContext().getRealPath("/x"));
	}
}
