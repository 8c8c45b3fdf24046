/*
 * Turns the watcher on and rewrites nodes after the context starts. It checks that each change
 * updates both the static properties and the annotated fields, for a second change as well as the
 * first. It also checks that an annotated primitive field makes bean creation fail.
 */
package com.alsaria.config.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alsaria.config.ZooKeeperTestSupport;
import com.alsaria.config.annotation.ZooKeeperConfigProperty;
import com.alsaria.config.common.ZooKeeperConfigProperties;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;

/** Watcher on: a node's change reaches ZooKeeperConfigProperties and the annotated fields, every time. */
public class ZooKeeperCuratorWatcherTest extends ZooKeeperTestSupport {

    public static class Pool {
        @ZooKeeperConfigProperty(key = "jdbc.maxActive")
        private Integer maxActive;
        @ZooKeeperConfigProperty(key = "jdbc.timeout")
        private Long timeout;
    }

    public static class PrimitivePool {
        @ZooKeeperConfigProperty(key = "jdbc.maxActive")
        private int maxActive;
    }

    @Test
    public void changesRefreshFieldsOnEveryChange() throws Exception {
        node("common/pool/jdbc.timeout", "100");
        node("shop/pool/jdbc.maxActive", "20");
        // This override wins at startup, so the field starts at 25 rather than the application
        // value 20.
        node("shop/pool/jdbc.maxActive/override/127.0.0.1", "25");
        Pool pool = context(settings("team", "true"), new String[0], Pool.class).getBean(Pool.class);
        assertEquals(Integer.valueOf(25), pool.maxActive);

        // Two rounds check that the watch keeps working after the first change fires.
        for (String value : new String[] {"30", "40"}) {
            client.setData().forPath(BASE + "shop/pool/jdbc.maxActive/override/127.0.0.1", value.getBytes("UTF-8"));
            client.setData().forPath(BASE + "common/pool/jdbc.timeout", value.getBytes("UTF-8"));
            // Polls up to 100 × 50 ms (about 5 s) on timeout, the key written last. The asserts
            // after the loop then check both keys.
            for (int i = 0; i < 100 && !Long.valueOf(value).equals(pool.timeout); i++) {
                Thread.sleep(50);
            }
            assertEquals(value, ZooKeeperConfigProperties.getProperties("jdbc.maxActive"));
            assertEquals(Integer.valueOf(value), pool.maxActive);
            assertEquals(Long.valueOf(value), pool.timeout);
        }
    }

    @Test
    public void unsupportedFieldTypeFailsTheBean() {
        try {
            context(settings("team", "true"), new String[0], PrimitivePool.class);
            fail("context started");
        } catch (BeanCreationException e) {
            // The failure reaches the context as a BeanCreationException, whose root cause names
            // the unsupported type.
            assertTrue(e.getMostSpecificCause() instanceof ClassCastException);
            assertTrue(e.getMostSpecificCause().getMessage().startsWith("@ZooKeeperConfigProperty annotation nonsupport int"));
        }
    }
}
