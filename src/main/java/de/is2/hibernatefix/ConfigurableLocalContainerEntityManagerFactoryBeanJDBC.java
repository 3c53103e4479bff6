/*
 * Supplies the JPA entity manager factory under the jdbc profile, with Hibernate opening its own
 * C3P0-pooled connections from the injected database.* settings. Spring injects the @Value fields,
 * then init builds the vendor adapter and the Hibernate properties before the inherited factory
 * build runs. When a property reload is reported, propertiesRealoded rebuilds that configuration,
 * creates a new native factory and closes the previous one.
 */
package de.is2.hibernatefix;

import de.is2.properties.internal.PropertyReloadingWatcher;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.stereotype.Component;

/**
 * Shares the bean name entityManagerFactory with the JNDI variant, so the active profile decides
 * which one is registered.
 */
@Profile("jdbc")
@Component("entityManagerFactory")
public class ConfigurableLocalContainerEntityManagerFactoryBeanJDBC extends LocalContainerEntityManagerFactoryBean implements PropertyReloadingWatcher {

	@Value("${database.showsql}")
	private boolean showsql;
	@Value("${database.generateddl}")
	private boolean generateDDL;
	/**
	 * The property text must name a constant of Spring's Database enum, or conversion fails at
	 * injection.
	 */
	@Value("${database.databasetype}")
	private Database databaseType;
	@Value("${database.platform}")
	private String databasePlatfrom;
	@Value("${database.dialect}")
	private String database_dialect;
	@Value("${database.hbm2ddl.auto}")
	private String database_hbm2ddl_auto;
	@Value("${database.driverclass}")
	private String database_driverclass;
	@Value("${database.url}")
	private String database_url;
	@Value("${database.user}")
	private String database_user;
	@Value("${database.password}")
	private String database_password;
	@Value("${database.connection.release_mode}")
	private String database_connection_release_mode;
	/**
	 * The pool settings from here down to the checkout test are kept as text and copied unchanged
	 * into the c3p0 keys in init.
	 */
	@Value("${database.max_connectionAge}")
	private String database_max_connectionAge;
	@Value("${database.max_size}")
	private String database_max_size;
	@Value("${database.min_size}")
	private String database_min_size;
	@Value("${database.acquire_increment}")
	private String database_acquire_increment;
	@Value("${database.idle_test_period}")
	private String database_idle_test_period;
	@Value("${database.timeout}")
	private String database_timeout;
	@Value("${database.preferredTestQuery}")
	private String database_preferredTestQuery;
	@Value("${database.retrydelay}")
	private String database_retrydelay;
	@Value("${database.retryattempts}")
	private String database_retryattempts;
	@Value("${database.sockettimeout}")
	private String database_sockettimeout;
	@Value("${database.testConnectionOnCheckout}")
	private String database_testConnectionOnCheckout;
	@Value("${database.namingstrategy}")
	private String database_namingstrategy;
	@Value("${database.interceptor}")
	private String database_interceptor;
	
	
	/**
	 * Runs after field injection and before the inherited afterPropertiesSet builds the factory,
	 * so that build reads what is set here. Each call creates a new adapter and a new Properties
	 * object.
	 */
	@PostConstruct
	public void init() {
		HibernateJpaVendorAdapter jpaVendorAdapter = new HibernateJpaVendorAdapter();
		jpaVendorAdapter.setShowSql(showsql);
		jpaVendorAdapter.setGenerateDdl(generateDDL);
		jpaVendorAdapter.setDatabase(databaseType);
		jpaVendorAdapter.setDatabasePlatform(databasePlatfrom);

		setJpaVendorAdapter(jpaVendorAdapter);
		
		setJpaDialect(new HibernateJpaDialect());
		setPackagesToScan(new String[]{"de.is2.sign", "de.is2.signcentral"});

		// Properties.setProperty throws NullPointerException on a null value, so every injected
		// setting must resolve to some string.
		Properties jpaprops = new Properties();
		
		jpaprops.setProperty("hibernate.dialect", database_dialect);
		jpaprops.setProperty("hibernate.hbm2ddl.auto", database_hbm2ddl_auto);
		
		// These three values are fixed in code, not read from configuration.
		jpaprops.setProperty("hibernate.transaction.jta.platform", "org.hibernate.service.jta.platform.internal.SunOneJtaPlatform");
		jpaprops.setProperty("hibernate.transaction.manager_lookup_class", "org.springframework.orm.hibernate3.LocalTransactionManagerLookup");
		jpaprops.setProperty("hibernate.jdbc.use_streams_for_binary", "true");

		// Hibernate opens the connections itself through C3P0, using the configured driver, URL
		// and credentials.
		jpaprops.setProperty("hibernate.connection.provider_class", "org.hibernate.service.jdbc.connections.internal.C3P0ConnectionProvider");
		jpaprops.setProperty("hibernate.connection.driver_class", database_driverclass);
		jpaprops.setProperty("hibernate.connection.url", database_url);
		jpaprops.setProperty("hibernate.connection.username", database_user);
		jpaprops.setProperty("hibernate.connection.password", database_password);
		jpaprops.setProperty("hibernate.connection.release_mode",  database_connection_release_mode);

		jpaprops.setProperty("hibernate.c3p0.maxConnectionAge", database_max_connectionAge);
		jpaprops.setProperty("hibernate.c3p0.max_size", database_max_size);
		jpaprops.setProperty("hibernate.c3p0.min_size", database_min_size);
		jpaprops.setProperty("hibernate.c3p0.acquire_increment", database_acquire_increment);
		jpaprops.setProperty("hibernate.c3p0.idle_test_period", database_idle_test_period);
		// The statement cache size is the only pool setting fixed in code.
		jpaprops.setProperty("hibernate.c3p0.max_statements", "50");
		jpaprops.setProperty("hibernate.c3p0.timeout", database_timeout);
		jpaprops.setProperty("hibernate.c3p0.preferredTestQuery", database_preferredTestQuery);
		jpaprops.setProperty("hibernate.c3p0.acquireRetryDelay", database_retrydelay);
		jpaprops.setProperty("hibernate.c3p0.acquireRetryAttempts", database_retryattempts);
		jpaprops.setProperty("hibernate.c3p0.socketTimeout", database_sockettimeout);
		jpaprops.setProperty("hibernate.c3p0.testConnectionOnCheckout", database_testConnectionOnCheckout);

		// The same naming-strategy value is written under both keys.
		jpaprops.setProperty("hibernate.NamingStrategy", database_namingstrategy);
		jpaprops.setProperty("hibernate.ejb.naming_strategy", database_namingstrategy);
		
		// Takes an interceptor class name, for example EmptyStringInterceptor or
		// DoNothingInterceptor from this package.
		jpaprops.setProperty("hibernate.ejb.interceptor", database_interceptor);

		setJpaProperties(jpaprops);
	}

	/**
	 * The order matters. init refreshes the settings. The current native factory is captured
	 * before afterPropertiesSet replaces it with a newly built one. Only then is the old factory
	 * closed, so it stays open until its successor exists. The null check skips closing when no
	 * factory had been built yet.
	 */
	@Override
	public void propertiesRealoded() {
		init();
		EntityManagerFactory oldFactory = getNativeEntityManagerFactory();
		this.afterPropertiesSet();
		if (oldFactory != null) {
			oldFactory.close();
		}
	}
}
