/*
 * Supplies the JPA entity manager factory under the jndi profile. Here Hibernate takes connections
 * from a container data source found under the configured JNDI name instead of building its own
 * pool. The injected database.* settings feed init, which prepares the vendor adapter, the
 * persistence unit file location and the Hibernate properties before the inherited factory build.
 * propertiesRealoded rebuilds the factory from them and closes the old one.
 */
package de.is2.hibernatefix;

import de.is2.properties.internal.PropertyReloadingWatcher;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.stereotype.Component;

@Profile("jndi")
@Component("entityManagerFactory")
public class ConfigurableLocalContainerEntityManagerFactoryBeanJNDI extends LocalContainerEntityManagerFactoryBean implements PropertyReloadingWatcher {
	
	@Autowired
	private AutowireCapableBeanFactory beanFactory;
	
	
	@Value("${database.showsql}")
	private boolean showsql;
	@Value("${database.generateddl}")
	private boolean generateDDL;
	@Value("${database.databasetype}")
	private Database databaseType;
	@Value("${database.platform}")
	private String databasePlatfrom;
	@Value("${database.dialect}")
	private String database_dialect;
	@Value("${database.hbm2ddl.auto}")
	private String database_hbm2ddl_auto;
	@Value("${database.namingstrategy}")
	private String database_namingstrategy;
	@Value("${database.interceptor}")
	private String database_interceptor;
	@Value("${database.connection.release_mode}")
	private String database_connection_release_mode;
	@Value("${database.jndiname}")
	private String database_jndiname;
	
	
	@PostConstruct
	public void init() {
		
		HibernateJpaVendorAdapter jpaVendorAdapter = new HibernateJpaVendorAdapter();
		jpaVendorAdapter.setShowSql(showsql);
		jpaVendorAdapter.setGenerateDdl(generateDDL);
		jpaVendorAdapter.setDatabase(databaseType);
		jpaVendorAdapter.setDatabasePlatform(databasePlatfrom);
		// Unlike the JDBC variant, a persistence unit file is read from the classpath in addition
		// to the scanned packages.
		setPersistenceXmlLocation("classpath:persistence-spring.xml");
		setJpaVendorAdapter(jpaVendorAdapter);
		
		setJpaDialect(new HibernateJpaDialect());
		setPackagesToScan(new String[]{"de.is2.sign", "de.is2.signcentral"});

		Properties jpaprops = new Properties();
		// The JNDI name is the only connection source here; no URL, user or pool options are set
		// in this profile.
		jpaprops.setProperty("hibernate.connection.datasource", database_jndiname);
		
		jpaprops.setProperty("hibernate.dialect", database_dialect);
		jpaprops.setProperty("hibernate.hbm2ddl.auto", database_hbm2ddl_auto);
		
		jpaprops.setProperty("hibernate.transaction.jta.platform", "org.hibernate.service.jta.platform.internal.SunOneJtaPlatform");
		jpaprops.setProperty("hibernate.transaction.manager_lookup_class", "org.springframework.orm.hibernate3.LocalTransactionManagerLookup");
		jpaprops.setProperty("hibernate.jdbc.use_streams_for_binary", "true");
		// This provider hands out connections from that data source instead of opening them
		// itself.
		jpaprops.setProperty("hibernate.connection.provider_class", "org.hibernate.service.jdbc.connections.internal.DatasourceConnectionProviderImpl");
		jpaprops.setProperty("hibernate.connection.release_mode", database_connection_release_mode);
		
		jpaprops.setProperty("hibernate.NamingStrategy", database_namingstrategy);
		jpaprops.setProperty("hibernate.ejb.naming_strategy", database_namingstrategy);
		
		// Like every value here, the interceptor name must resolve to a non-null string, because
		// setProperty rejects null.
		jpaprops.setProperty("hibernate.ejb.interceptor", database_interceptor);
		
		
		setJpaProperties(jpaprops);
	}

	/**
	 * Works the same way as in the JDBC variant. It refreshes the settings, captures the current
	 * native factory, builds a new one via afterPropertiesSet, and then closes the captured one if
	 * it existed.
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
