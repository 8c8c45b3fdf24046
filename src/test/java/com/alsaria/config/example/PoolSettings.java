/*
 * Holds four pool settings for the example, and toString prints all of them, so the printed bean
 * shows which ones got values; any left unset print as null.
 */
package com.alsaria.config.example;

import com.alsaria.config.annotation.ZooKeeperConfigProperty;

/**
 * The example's bean: two values through ${...} placeholders, two through the annotation
 *
 */
public class PoolSettings {

    private String url;
    private String user;
    /**
     * Filled by the processor with no setter; it is an Integer because an int field makes bean
     * creation fail.
     */
    @ZooKeeperConfigProperty(key = "jdbc.maxActive")
    private Integer maxActive;
    @ZooKeeperConfigProperty(key = "jdbc.minIdle")
    private Integer minIdle;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return String.format("url = %s, user = %s, maxActive = %s, minIdle = %s", url, user, maxActive, minIdle);
    }
}
