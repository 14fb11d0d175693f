package com.evvavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CLOUD ACCOUNT SERVER STAND-IN, not the real service: a small HTTP server on loopback that holds
 * accounts (company, user name, password), each with its DVRs. A POST of company, username and
 * password answers that account's DVRs; a GET with ?alias= answers the address of the DVR known by
 * that alias. The app is pointed at it with the system property cloud.address.
 *
 * Start: java -cp target/test-classes com.evvavio.stubs.CloudStandIn PORT COMPANY USER PASSWORD
 *        DVR_NAME:HOST:PORT:USER:PASSWORD[:ALIAS] ...
 * and run the app with -Dcloud.address=http://127.0.0.1:PORT/vaas/api/index.php
 */
public class CloudStandIn
{
	public static class Dvr
	{
		public final String description, ip, port, user, password, alias;
		/** The relay's target, answered with the alias: "" for a DVR reached directly. */
		public String dstMac = "", dstPort = "";

		public Dvr(String description, String ip, String port, String user, String password, String alias)
		{
			this.description = description;
			this.ip = ip;
			this.port = port;
			this.user = user;
			this.password = password;
			this.alias = alias;
		}
	}

	public static class Account
	{
		public final String company, user, password;
		public final List<Dvr> dvrs = Collections.synchronizedList(new ArrayList<Dvr>());

		public Account(String company, String user, String password)
		{
			this.company = company;
			this.user = user;
			this.password = password;
		}
	}

	public final List<Account> accounts = Collections.synchronizedList(new ArrayList<Account>());
	/** Milliseconds an account's login waits before it is answered. */
	public volatile int delay = 0;
	private final HttpServer _server;

	public CloudStandIn(int port) throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::handle);
		_server.start();
	}

	/** The address the app's cloud.address setting takes. */
	public String getAddress()
	{
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/vaas/api/index.php";
	}

	public void stop()
	{
		_server.stop(0);
	}

	private static Map<String, String> form(String raw) throws IOException
	{
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static String attr(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private void handle(HttpExchange ex) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		if ("POST".equals(ex.getRequestMethod()))
		{
			try
			{
				Thread.sleep(delay);
			}
			catch (InterruptedException e)
			{
			}
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			Map<String, String> q = form(body.toString("UTF-8"));
			sb.append("<r><dvrs>");
			synchronized (accounts)
			{
				for (Account a : accounts)
				{
					if (a.company.equals(q.get("company")) && a.user.equals(q.get("username")) && a.password.equals(q.get("password")))
					{
						synchronized (a.dvrs)
						{
							for (Dvr d : a.dvrs)
							{
								sb.append("<dvr is_vigil_connect=\"").append(d.alias == null ? 0 : 1).append("\" vigil_connect_by=\"")
									.append(attr(d.alias)).append("\" description=\"").append(attr(d.description)).append("\" ip=\"")
									.append(attr(d.ip)).append("\" http_port=\"").append(attr(d.port)).append("\" username=\"")
									.append(attr(d.user)).append("\" password=\"").append(attr(d.password)).append("\"/>\n");
							}
						}
					}
				}
			}
			sb.append("</dvrs></r>");
		}
		else
		{
			String alias = form(ex.getRequestURI().getRawQuery()).get("alias");
			Dvr found = null;
			synchronized (accounts)
			{
				for (Account a : accounts)
				{
					for (Dvr d : new ArrayList<Dvr>(a.dvrs))
					{
						found = alias != null && alias.equals(d.alias) ? d : found;
					}
				}
			}
			sb.append(found == null ? "<none/>" : "<root><dvr external_ip=\"" + attr(found.ip) + "\" port_out_httpd=\""
					+ attr(found.port) + "\" dst_port=\"" + attr(found.dstPort) + "\" dst_mac=\"" + attr(found.dstMac) + "\"/></root>");
		}
		byte[] out = sb.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	public static void main(String[] args) throws Exception
	{
		CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]));
		Account account = new Account(args[1], args[2], args[3]);
		for (int i = 4; i < args.length; i++)
		{
			String[] p = args[i].split(":");
			account.dvrs.add(new Dvr(p[0], p[1], p[2], p[3], p[4], p.length > 5 ? p[5] : null));
		}
		cloud.accounts.add(account);
		System.out.println("Cloud stand-in at " + cloud.getAddress());
	}
}
