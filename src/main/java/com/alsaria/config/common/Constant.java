/*
 * Holds fixed path segments and property key names. It also holds mutable static settings that
 * ZooKeeperConfigInit.initBase assigns and the other classes read.
 */
package com.alsaria.config.common;

public class Constant {

    public static final String SEPARATOR = "/";
    public static final String UTF_8 = "UTF-8";
    public static final String OVERRIDE = "override";
    public static final String DISABLED = "disabled";
    public static final String NAME_SPACE = "sweet-config";
    public static final String PROPERTIES = "properties";

    public static final String ZOOKEEPER_CONFIG_APPLICATION_NAME = "zookeeper.config.application.name";
    public static final String ZOOKEEPER_CONFIG_ADDRESS = "zookeeper.config.address";
    public static final String ZOOKEEPER_CONFIG_OWNER = "zookeeper.config.owner";
    public static final String ZOOKEEPER_CONFIG_WATCHER_ENABLED = "zookeeper.config.watcher.enabled";
    // 以下Properties通过properties获取注入
    public static String zookeeperConfigApplicationName;
    public static String zookeeperConfigAddress;
    public static String zookeeperConfigOwner;
    /**
     * Defaults to false, so nothing is registered for refresh until initBase reads the flag.
     */
    public static Boolean zookeeperConfigWatcherEnabled = false;

    /**
     * bindLocalIp replaces this with the local address used to reach ZooKeeper, and the value
     * selects this host's override node.
     */
    public static String localIp = "127.0.0.1";
}
