/*
 * Builds the data stack of the root context. The data source connects to the standalone database
 * of the settings file, or else to an embedded H2 file. The Hibernate session factory is built on
 * that data source, and the transaction manager wraps the factory so that @Transactional services
 * share its sessions. The class also scans the application and plug-in packages for beans, leaving
 * controllers and the webapp package out, and supplies the message source and a lazily built
 * authentication filter.
 */
package com.valdador.pwfl.config;

import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.support.DatabaseTester;
import com.valdador.pwfl.translation.PropertiesTranslator;
import com.valdador.pwfl.web.filter.BasicAuthFilter;

import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The Spring root context: the services, the database with Hibernate, and the messages. The web
 * layer (controllers and the "webapp" package) belongs to the dispatcher servlets.
 */
@Configuration
@EnableTransactionManagement
@ComponentScan(basePackages = {"com.valdador", "com.talrarex"}, excludeFilters = {
        @ComponentScan.Filter(Controller.class),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.valdador\\.pwfl\\.webapp\\..*")})
public class ApplicationConfig {

    // Roots searched for entity classes; they are the same packages as the component scan's.
    private static final String[] ENTITY_PACKAGES = {"com.valdador.pwfl", "com.talrarex"};

    /**
     * The standalone database of the settings, else the embedded H2 database in the data folder.
     */
    @Bean
    public DataSource dataSource(Config config) throws SQLException {
        DatabaseConfig.Connection connection = config.getDatabaseProperties().getConfig().getConnection();
        // No connection means the settings file has no database.url, so the embedded database is
        // used. For example, a data folder of /opt/pwfl/data gives
        // jdbc:h2:file:/opt/pwfl/data/database/pwfl.
        if (connection == null) {
            connection = new DatabaseConfig.Connection(
                    "jdbc:h2:file:" + config.getDataFolder().resolve("database").resolve("pwfl"), "sa", "");
            // Publishes the embedded connection in a static field of the listener; it is assigned
            // only in this branch.
            PlusWorkflowListener.embeddedDatabase = Optional.of(connection);
        }
        // The driver comes from DatabaseTester's service lookup; when no driver accepts the URL,
        // this throws SQLException and the bean is not created.
        return new SimpleDriverDataSource(DatabaseTester.driver(connection.getUrl()),
                connection.getUrl(), connection.getUser(), connection.getPassword());
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
        Properties properties = new Properties();
        // At startup Hibernate updates the schema to fit the entities, adding any missing tables
        // and columns.
        properties.setProperty(AvailableSettings.HBM2DDL_AUTO, "update");
        LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(dataSource);
        sessionFactory.setPackagesToScan(ENTITY_PACKAGES);
        sessionFactory.setHibernateProperties(properties);
        return sessionFactory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        return new HibernateTransactionManager(sessionFactory);
    }

    /**
     * Created on the first API request, through the filter proxy of web.xml.
     */
    @Bean
    @Lazy
    public BasicAuthFilter basicAuthFilter() {
        return new BasicAuthFilter();
    }

    @Bean
    public PropertiesTranslator messageSource() {
        PropertiesTranslator translator = new PropertiesTranslator();
        translator.setBasenames("classpath:com/talrarex/i18n/messages");
        return translator;
    }
}
