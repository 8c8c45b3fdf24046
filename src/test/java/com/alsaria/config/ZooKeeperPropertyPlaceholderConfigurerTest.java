/*
 * Builds one shared context with the watcher off. It checks how values from ZooKeeper, local
 * properties and per-host overrides combine for ${...} placeholders and annotated fields.
 * ZooKeeperConfigProperties is static, so all tests here read the state left by load(). The
 * missing-settings test builds a second context but only reads its own bean. The last test relies
 * on no watcher ever being registered.
 */
package com.alsaria.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alsaria.config.annotation.ZooKeeperConfigProperty;
import com.alsaria.config.common.ZooKeeperConfigProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.GenericApplicationContext;

/** Watcher off: placeholders, overrides, missing settings and annotated fields. */
public class ZooKeeperPropertyPlaceholderConfigurerTest extends ZooKeeperTestSupport {

    /**
     * Each key becomes a String bean holding "${key}", so getBean(key) returns the resolved value.
     */
    private static final String[] KEYS = {"jdbc.url", "jdbc.user", "jdbc.password", "jdbc.host", "jdbc.port"};
    private static GenericApplicationContext context;

    public static class Pool implements InitializingBean {
        @ZooKeeperConfigProperty(key = "jdbc.maxActive")
        private Integer maxActive;
        @ZooKeeperConfigProperty(key = "jdbc.pooled")
        private Boolean pooled;
        @ZooKeeperConfigProperty(key = "jdbc.ratio")
        private Double ratio;
        @ZooKeeperConfigProperty(key = "jdbc.url")
        private String url;
        /**
         * No node has this key, so the field must keep its initializer value 7.
         */
        @ZooKeeperConfigProperty(key = "jdbc.never")
        private Long never = 7L;
        /**
         * Copied in afterPropertiesSet, so it records whether the processor filled maxActive
         * before init callbacks ran.
         */
        private Integer maxActiveAtInit;

        @Override
        public void afterPropertiesSet() {
            maxActiveAtInit = maxActive;
        }
    }

    /**
     * Its own field and the inherited Pool fields are both annotated, so filling both proves
     * superclass fields are processed.
     */
    public static class ChildPool extends Pool {
        @ZooKeeperConfigProperty(key = "jdbc.ratio")
        private Double childRatio;
    }

    @BeforeClass
    public static void load() throws Exception {
        node("common/db/jdbc.url", "jdbc:common");
        node("common/db/jdbc.user", "zk-user");
        node("shop/db/jdbc.url", "jdbc:shop");
        node("shop/db/jdbc.host", "base-host");
        // The loopback host's override node; the test expects it to replace the base value
        // "base-host".
        node("shop/db/jdbc.host/override/127.0.0.1", "this-host");
        node("shop/db/jdbc.port", "2000");
        node("shop/db/jdbc.port/override/127.0.0.1", "3000");
        // A "disabled" child under the override makes the plain value "2000" win over "3000".
        node("shop/db/jdbc.port/override/127.0.0.1/disabled", "");
        node("shop/pool/jdbc.maxActive", "20");
        node("shop/pool/jdbc.pooled", "true");
        node("shop/pool/jdbc.ratio", "0.5");
        // The local user "local-user" is set here, but the test expects ZooKeeper's "zk-user". A
        // local value is used only for a key ZooKeeper lacks, as with jdbc.password.
        Properties local = settings("team", "false");
        local.setProperty("jdbc.user", "local-user");
        local.setProperty("jdbc.password", "local-secret");
        context = context(local, KEYS, Pool.class);
    }

    @Test
    public void placeholdersResolveFromZooKeeper() {
        assertEquals("jdbc:shop", context.getBean("jdbc.url"));
        assertEquals("zk-user", context.getBean("jdbc.user"));
        assertEquals("local-secret", context.getBean("jdbc.password"));
    }

    @Test
    public void overrideForThisHostUnlessDisabled() {
        assertEquals("this-host", context.getBean("jdbc.host"));
        assertEquals("2000", context.getBean("jdbc.port"));
    }

    @Test
    public void missingSettingsWarnAndStartOnLocalValues() {
        // A blank owner counts as missing. The context must still start and resolve jdbc.url from
        // the local value.
        Properties local = settings(" ", "false");
        local.setProperty("jdbc.url", "jdbc:local");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Warnings are captured from stderr; the finally block restores it even when the context
        // fails.
        System.setErr(new PrintStream(captured, true));
        try {
            GenericApplicationContext started = context(local, new String[] {"jdbc.url"});
            assertEquals("jdbc:local", started.getBean("jdbc.url"));
        } finally {
            System.setErr(err);
        }
        String log = captured.toString();
        assertTrue(log, log.contains("Can't find ZOOKEEPER_CONFIG_OWNER"));
        // The address is set, so only the owner may be reported missing.
        assertTrue(log, !log.contains("Can't find ZOOKEEPER_CONFIG_ADDRESS"));
    }

    @Test
    public void annotatedFieldsGetValuesBeforeInit() {
        Pool pool = context.getBean(Pool.class);
        assertEquals(Integer.valueOf(20), pool.maxActiveAtInit);
        assertEquals(Boolean.TRUE, pool.pooled);
        assertEquals(Double.valueOf(0.5), pool.ratio);
        assertEquals("jdbc:shop", pool.url);
        // "0.5" converts to Double, "true" to Boolean and "20" to Integer, each to the field's
        // declared type.
        assertEquals(Long.valueOf(7L), pool.never);

        ChildPool child = context(settings("team", "false"), new String[0], ChildPool.class).getBean(ChildPool.class);
        assertEquals(Double.valueOf(0.5), child.childRatio);
        // Cast to Pool to read the superclass's private field, since the subclass cannot see it.
        assertEquals(Integer.valueOf(20), ((Pool) child).maxActive);
    }

    @Test
    public void watcherOffChangesNothing() throws Exception {
        client.setData().forPath(BASE + "shop/pool/jdbc.maxActive", "99".getBytes("UTF-8"));
        // Waits a second to give any change time to arrive; with the watcher off, both the
        // property and the field stay at 20.
        Thread.sleep(1000);
        assertEquals("20", ZooKeeperConfigProperties.getProperties("jdbc.maxActive"));
        assertEquals(Integer.valueOf(20), context.getBean(Pool.class).maxActive);
    }
}
