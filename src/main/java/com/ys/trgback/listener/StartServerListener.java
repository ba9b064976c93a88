/*
 * Registered with the servlet container through @WebListener. It logs the server version once when
 * the web application starts and once when it stops.
 */
package com.ys.trgback.listener;

import com.ys.trgback.Version;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class StartServerListener implements ServletContextListener {

	public static final Logger LOG = LoggerFactory.getLogger(StartServerListener.class);

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		LOG.info(">>>>>>>>>> Trigger Back Http Server Starting <<<<<<<<<< VERSION: {}", Version.getVersionNumber());
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		LOG.info(">>>>>>>>>> Trigger Back Http Server Stopping <<<<<<<<<< VERSION: {}", Version.getVersionNumber());
	}
}
