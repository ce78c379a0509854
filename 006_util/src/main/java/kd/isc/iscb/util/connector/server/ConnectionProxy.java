/*
 * Servlet in front of the connector. A POST body is a JSON parameter map: the configured
 * ContextFactory turns the request URL into a ConnectorContext, CommandDispatcher runs the
 * command, and the result, or any thrown error, is written back as UTF-8 JSON. A GET returns a
 * version string or a thread dump, or otherwise reloads the configuration at most once a minute.
 * init records where WEB-INF/connector.ini is and then calls innerInit, which reads the server
 * URL, instantiates the factory class named by CONTEXT_FACTORY and registers the executors that
 * factory returns.
 */
package kd.isc.iscb.util.connector.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.misc.Json;

public class ConnectionProxy extends HttpServlet {

	public static final String ISC_SERVICE_URL = "/app/iscb/IscServiceDispatcher";
	private static String IERP_SERVER_URL = null;
	private static ContextFactory CONTEXT_FACTORY;
	private static volatile long last_time = System.currentTimeMillis();

	public static void setIerpServerURL(String url) {
		// A trailing slash is stripped, e.g. "a/b/" becomes "a/b", so appending a path that starts
		// with "/", such as ISC_SERVICE_URL, leaves a single slash.
		IERP_SERVER_URL = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public static String getIerpServerURL() {
		if (IERP_SERVER_URL != null)
			return IERP_SERVER_URL;
		throw new IscBizException(" 请修改 connector.ini 添加苍穹服务器URL（IERP_SERVER_URL）配置项！");
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (req.getRequestURI().endsWith("/version")) {
			String version = "4.2";
			res.getOutputStream().write(version.getBytes(Charset.defaultCharset()));
		} else if (req.getRequestURI().endsWith("/threads")) {
			ThreadDump.dump(res.getWriter());
		} else {
			long now = System.currentTimeMillis();
			res.setContentType("text/plain; charset=utf-8");

			// A reload happens only if the last one is more than 60,000 ms old; a GET 30 s after a
			// reload gets "NOP", and one 61 s after gets "OK".
			if (last_time < now - 60 * 1000) {
				last_time = now;
				innerInit();
				res.getOutputStream().write("OK".getBytes(Charset.defaultCharset()));
			} else {
				res.getOutputStream().write("NOP".getBytes(Charset.defaultCharset()));
			}
		}
	}

	// 请求到达连接器的时间
	private static final ThreadLocal<Long> invokeTime = new ThreadLocal<Long>();
	private static final long serialVersionUID = 4224660522024527321L;
	private static String path;

	public static long getInvokeTime() {
		Long t = invokeTime.get();
		// Outside a doPost call no time is stored, so the current time is returned instead.
		return t == null ? System.currentTimeMillis() : t;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			invokeTime.set(System.currentTimeMillis());
			Map<String, Object> params = readParams(req);
			String url = req.getRequestURL().toString();
			// Both the query string and the parsed body go to the factory, so either can shape the
			// context.
			ConnectorContext ctx = CONTEXT_FACTORY.parseURL(url, req.getQueryString(), params);
			Object data = CommandDispatcher.execute(ctx, params);
			res.getOutputStream().write(Json.toString(data).getBytes(D.UTF_8));
		} catch (Throwable e) {
			// Errors go back as a JSON body; no status code is set here, so the client must
			// inspect the content.
			String json = Json.toString(e);
			res.getOutputStream().write(json.getBytes(D.UTF_8));
		} finally {
			invokeTime.remove();
		}
	}

	public static Map<String, Object> readParams(HttpServletRequest req) throws IOException {
		// The body is read as UTF-8 JSON and cast to a map; the finally block closes the reader
		// even when parsing fails.
		Reader reader = new InputStreamReader(req.getInputStream(), "UTF-8");
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) Json.toObject(reader);
			return map;
		} finally {
			reader.close();
		}
	}

	public void init(ServletConfig config) throws ServletException {
		path = config.getServletContext().getRealPath("/WEB-INF/connector.ini");
		// The servlet context's log method serves as the Logger through a method reference.
		CommandDispatcher.setLogger(config.getServletContext()::log);
		innerInit();
	}

	/**
	 * Synchronized so that reloads started from doGet and from init do not interleave. Both keys
	 * are removed before the rest of the map goes to factory.init. CONTEXT_FACTORY is replaced
	 * only after every executor is added, so on failure the previous factory stays in use.
	 */
	public synchronized static void innerInit() {
		Map<String, String> map = Util.ini2map(FileUtil.read(path));
		// Taken as stored in the file, without the trailing-slash trim that setIerpServerURL
		// applies.
		IERP_SERVER_URL = map.remove("IERP_SERVER_URL");
		String className = map.remove("CONTEXT_FACTORY");
		try {
			ContextFactory factory = (ContextFactory) Class.forName(className).newInstance();
			for (CommandExecutor e : factory.init(map))
				CommandDispatcher.addExecutor(e);
			CONTEXT_FACTORY = factory;
		} catch (Exception e) {
			throw D.e(e);
		}
	}
}
