/*
 * Loads configuration values from ZooKeeper into a Properties object and into the process-wide
 * ZooKeeperConfigProperties registry. getProperties first runs initBase, which copies the address,
 * owner, application name and watcher flag into static fields of Constant and picks the local IP
 * through bindLocalIp. The tree walk then reads those statics. Values live under
 * /properties/<owner>/<common or application>/<group>/<name>, and overridePath may redirect each
 * read to a per-IP override node. Every value read registers a ZooKeeperCuratorWatcher on the node
 * it came from.
 */
package com.alsaria.config;

import com.alsaria.config.common.Constant;
import com.alsaria.config.common.ZooKeeperConfigProperties;
import com.alsaria.config.factory.ZooKeeperClientFactory;
import com.alsaria.config.watcher.ZooKeeperCuratorWatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;

public class ZooKeeperConfigInit {


    public ZooKeeperConfigInit(){}

    /**
     * Packs the four arguments under the same keys the placeholder configurer reads, then runs the
     * load. The returned Properties is dropped, so the only effect is the static state left in
     * Constant and ZooKeeperConfigProperties.
     */
    public ZooKeeperConfigInit(String address, String owner, String applicationName, String watcherEnabled) throws Exception{
        Properties properties = new Properties();
        properties.put(Constant.ZOOKEEPER_CONFIG_ADDRESS, address);
        properties.put(Constant.ZOOKEEPER_CONFIG_OWNER, owner);
        properties.put(Constant.ZOOKEEPER_CONFIG_APPLICATION_NAME, applicationName);
        properties.put(Constant.ZOOKEEPER_CONFIG_WATCHER_ENABLED, watcherEnabled);
        getProperties(properties);
    }

    public Properties getProperties(Properties props) throws Exception{
        // 初始化基础信息
        initBase(props);

        Properties properties = new Properties();

        // initBase must already have run, because the address here and the owner and application
        // name below come from the statics it sets.
        CuratorFramework curator = ZooKeeperClientFactory.getInstance(Constant.zookeeperConfigAddress, Constant.NAME_SPACE);
        CuratorWatcher curatorWatcher = new ZooKeeperCuratorWatcher();
        // "common" is walked before the application's own node, so when both define a name, the
        // application's value overwrites it in both the result and the registry. For example,
        // timeout=10 under common and timeout=30 under the application yields 30.
        String[]names = {"common", Constant.zookeeperConfigApplicationName};
        for (String name : names){
            // For example, owner "team" and name "common" give /properties/team/common. A missing
            // node skips that name without error.
            String appPath = Constant.SEPARATOR + Constant.PROPERTIES + Constant.SEPARATOR + Constant.zookeeperConfigOwner + Constant.SEPARATOR + name;

            if (curator.checkExists().forPath(appPath) != null) {
                List<String> childrenPathList = curator.getChildren().forPath(appPath);
                if (childrenPathList != null) {
                    for (String childrenPath : childrenPathList) {
                        childrenPath = appPath + Constant.SEPARATOR + childrenPath;
                        List<String> propPathList = curator.getChildren().forPath(childrenPath);
                        if (propPathList != null) {
                            for (String propName : propPathList) {
                                String propPath = childrenPath + Constant.SEPARATOR + propName;
                                // Stays empty if the node is gone by the time it is checked, and
                                // the empty value is still stored.
                                String propValue = "";
                                if (curator.checkExists().forPath(propPath) != null) {
                                	// When an override is active, the data, the watcher and the
                                	// path recorded in the registry all refer to the override node
                                	// instead of the shared one.
                                	propPath = overridePath(curator, propPath);
                                    byte[] data = curator.getData().usingWatcher(curatorWatcher).forPath(propPath);
                                    propValue = data == null ? "" : new String(data, Constant.UTF_8);
                                }
                                properties.put(propName, propValue);
                                ZooKeeperConfigProperties.putProperties(propPath, propName, propValue);
                            }
                        }
                    }
                }
            }
        }
        return properties;
    }
    
    /**
     * Returns <propPath>/override/<localIp> only when that node exists and has no "disabled"
     * child; otherwise returns the shared path. With the default localIp, the candidate is
     * .../<name>/override/127.0.0.1.
     */
    private String overridePath(CuratorFramework curator, String propPath) throws Exception{
    	String overridePath = propPath + Constant.SEPARATOR + Constant.OVERRIDE + Constant.SEPARATOR + Constant.localIp;
    	if (curator.checkExists().forPath(overridePath) != null) {
    		// 判断disable = true
    		String disabledPath = overridePath + Constant.SEPARATOR + Constant.DISABLED;
    		if (curator.checkExists().forPath(disabledPath) == null) {
    			return overridePath;
    		}
    	}
    	return propPath;
    }

    private void initBase(Properties props){
        Constant.zookeeperConfigAddress = props.getProperty(Constant.ZOOKEEPER_CONFIG_ADDRESS);
        Constant.zookeeperConfigOwner = props.getProperty(Constant.ZOOKEEPER_CONFIG_OWNER);
        Constant.zookeeperConfigApplicationName = props.getProperty(Constant.ZOOKEEPER_CONFIG_APPLICATION_NAME);
        // Boolean.valueOf yields true only for "true" in any letter case, and a missing property
        // gives false.
        Constant.zookeeperConfigWatcherEnabled = Boolean.valueOf(props.getProperty(Constant.ZOOKEEPER_CONFIG_WATCHER_ENABLED));
        bindLocalIp(Constant.zookeeperConfigAddress);
    }

    // Uses the local address of the first reachable ZooKeeper connection as the local IP
    private void bindLocalIp(String zookeeperAddress) {
        String[] addressArr = StringUtils.split(zookeeperAddress, ',');
        for (String address : addressArr) {
            String[] ipAndPort = StringUtils.split(address, ":");
            String ip = ipAndPort[0];
            String port = ipAndPort[1];

            Socket socket = new Socket();
            try {
                SocketAddress socketAddress = new InetSocketAddress(ip, Integer.parseInt(port));
                socket.connect(socketAddress, 1000);
                Constant.localIp = socket.getLocalAddress().getHostAddress();
                break;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The socket is closed on success and on failure alike; only its local address is
                // used.
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }




}
