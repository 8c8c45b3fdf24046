/*
 * Checks that ZooKeeperConfigInit, given the connect string and the same owner, application and
 * watcher values that settings() uses, fills ZooKeeperConfigProperties without any Spring context.
 * The application's node beats the common one, and common supplies keys the application lacks.
 */
package com.alsaria.config;

import static org.junit.Assert.assertEquals;

import com.alsaria.config.common.ZooKeeperConfigProperties;

import org.junit.Test;

/** Loading without Spring. */
public class ZooKeeperConfigInitTest extends ZooKeeperTestSupport {

    @Test
    public void loadsWithoutSpring() throws Exception {
        node("common/db/jdbc.url", "jdbc:common");
        node("common/db/jdbc.user", "sa");
        node("shop/db/jdbc.url", "jdbc:shop");
        new ZooKeeperConfigInit(server.getConnectString(), "team", "shop", "false");
        assertEquals("jdbc:shop", ZooKeeperConfigProperties.getProperties("jdbc.url"));
        assertEquals("sa", ZooKeeperConfigProperties.getProperties().getProperty("jdbc.user"));
    }
}
