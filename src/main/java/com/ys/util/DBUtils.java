/*
 * Builds one Druid pool lazily from /db.properties and hands the same instance to every caller, so
 * all callers, tests included, share its connections.
 */
package com.ys.util;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the one Druid connection pool of the app, set up from db.properties on the classpath.
 */
public class DBUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DBUtils.class);

    private static final String CONFIG_FILE = "/db.properties";

    private static DataSource dataSource;

    private DBUtils(){}

    /**
     * @return the shared pool, created on the first call
     * @throws SQLException when the settings can not be read or the pool can not be built
     */
    public static synchronized DataSource getDataSource() throws SQLException {
        // synchronized on the class makes the null check and the creation one step, so concurrent
        // first calls build a single pool.
        if (dataSource == null) {
            // getResourceAsStream gives null when the file is missing. props.load then throws
            // NullPointerException, which the catch turns into SQLException.
            try (InputStream in = DBUtils.class.getResourceAsStream(CONFIG_FILE)) {
                Properties props = new Properties();
                props.load(in);
                dataSource = DruidDataSourceFactory.createDataSource(props);
            } catch (Exception e) {
                LOG.error("create data source from {} failed. ", CONFIG_FILE, e);
                // dataSource stays null after a failure, so the next call tries again from the
                // file.
                throw new SQLException("create data source failed", e);
            }
        }
        return dataSource;
    }
}
