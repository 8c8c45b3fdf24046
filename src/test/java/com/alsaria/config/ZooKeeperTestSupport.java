/*
 * Starts an in-process ZooKeeper server for the test class and connects a Curator client with the
 * library's namespace. Tests write nodes through node(), build local settings with settings(), and
 * start a context with context(), in that order. Nodes must exist before context() runs, because
 * the configurer reads them during refresh. The server and client are static, so nodes persist
 * across every test in a class.
 */
package com.alsaria.config;

import com.alsaria.config.annotation.ZooKeeperConfigPropertyProcessor;
import com.alsaria.config.common.Constant;
import com.alsaria.config.factory.ZooKeeperClientFactory;

import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.support.GenericApplicationContext;

/**
 * One in-process ZooKeeper server for the test class (each class runs in a JVM of its own), and a
 * Spring context declaring the configurer and the processor the way an application does.
 */
public abstract class ZooKeeperTestSupport {

    /**
     * Root for every test node. "team" matches the owner and "shop" (the next segment in paths)
     * matches the application name that settings() writes.
     */
    protected static final String BASE = "/properties/team/";
    protected static TestingServer server;
    protected static CuratorFramework client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer();
        // Uses the library's own factory and namespace, so nodes land where the configurer looks.
        client = ZooKeeperClientFactory.getInstance(server.getConnectString(), Constant.NAME_SPACE);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        client.close();
        server.close();
    }

    protected static void node(String path, String value) throws Exception {
        // Creates missing parent nodes, so an override path can be written before or without its
        // intermediate nodes. Creating an existing node fails, so each path may be written only
        // once per class.
        client.create().creatingParentsIfNeeded().forPath(BASE + path, value.getBytes(Constant.UTF_8));
    }

    protected static Properties settings(String owner, String watcherEnabled) {
        Properties props = new Properties();
        // Always points the configurer at this class's server; callers vary only the owner and the
        // watcher flag.
        props.setProperty(Constant.ZOOKEEPER_CONFIG_ADDRESS, server.getConnectString());
        props.setProperty(Constant.ZOOKEEPER_CONFIG_OWNER, owner);
        props.setProperty(Constant.ZOOKEEPER_CONFIG_APPLICATION_NAME, "shop");
        props.setProperty(Constant.ZOOKEEPER_CONFIG_WATCHER_ENABLED, watcherEnabled);
        return props;
    }

    /** Registers a String bean per name whose value is the placeholder ${name}, then the given beans. */
    protected static GenericApplicationContext context(Properties localProperties, String[] placeholders, Class<?>... beans) {
        GenericApplicationContext context = new GenericApplicationContext();
        ZooKeeperPropertyPlaceholderConfigurer configurer = new ZooKeeperPropertyPlaceholderConfigurer();
        configurer.setProperties(localProperties);
        // Registers the prepared instance through a supplier, so the configurer keeps the local
        // properties set above.
        context.registerBean(ZooKeeperPropertyPlaceholderConfigurer.class, () -> configurer);
        context.registerBean(ZooKeeperConfigPropertyProcessor.class);
        for (String key : placeholders) {
            // The placeholder is a constructor argument, so the configurer must resolve it before
            // the String bean is created.
            context.registerBean(key, String.class, bd -> bd.getConstructorArgumentValues().addGenericArgumentValue("${" + key + "}"));
        }
        for (Class<?> bean : beans) {
            context.registerBean(bean);
        }
        // Refresh runs the configurer, then creates beans; the processor fills annotated fields
        // during creation.
        context.refresh();
        return context;
    }
}
