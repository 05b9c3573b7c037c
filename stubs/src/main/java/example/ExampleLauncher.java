// Example host application: does what a web application that deploys OQLServlet does, on embedded Jetty and in-memory H2.
package example;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import rs.sol.fastoql.oqlexplorer.OQLServlet;
import rs.sol.soloist.modelreader.Repository;

public class ExampleLauncher {
	private static final String[] INIT_PARAMETERS = { "title", "method", "stylesheet", "sessionFactoryAttrName" };

	private static SessionFactory sessionFactory;

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.getInteger("port", 8080).intValue());
		System.out.println(new StringBuilder().append("OQL Explorer: http://localhost:")
				.append(((ServerConnector) server.getConnectors()[0]).getLocalPort()).append("/oql").toString());
		server.join();
	}

	/**
	 * Starts the explorer at /oql on the given port (0: a free one), with the init parameters given as system properties.
	 */
	public static synchronized Server start(int port) throws Exception {
		if (sessionFactory == null) {
			// hibernate.properties and import.sql are read from the class path
			sessionFactory = new Configuration()
					.addAnnotatedClass(example.crm.Party.class)
					.addAnnotatedClass(example.crm.Person.class)
					.addAnnotatedClass(example.crm.Company.class)
					.addAnnotatedClass(example.crm.Category.class)
					.addAnnotatedClass(example.sales.Category.class)
					.addAnnotatedClass(example.sales.Purchase.class)
					.buildSessionFactory();
			Properties documentation = new Properties();
			InputStream in = ExampleLauncher.class.getResourceAsStream("/documentation.properties");
			try {
				documentation.load(in);
			}
			finally {
				in.close();
			}
			Repository.load(sessionFactory, documentation);
		}
		ServletHolder holder = new ServletHolder(new OQLServlet());
		for (String name : INIT_PARAMETERS)
			if (System.getProperty(name) != null) holder.setInitParameter(name, System.getProperty(name));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(holder, "/oql");
		context.setAttribute(System.getProperty("sessionFactoryAttrName", "HibernateSessionFactory"), sessionFactory);
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}
}
