/*
 * Builds one shared Curator ZooKeeper client, held in a static field, and hands it out to callers.
 * The two-argument getInstance must run first, because it is what creates and starts the client;
 * the no-argument form only returns whatever is already stored.
 */
package com.alsaria.config.factory;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZooKeeperClientFactory {
    /**
     * Null until the first two-argument getInstance call.
     */
    private static CuratorFramework client;
    //最大重复次数  
    private static final int MAX_RETRIES = 3;
    //在进行重试之前要等待的初始时间量（以毫秒为单位）  
    private static final int BASE_SLEEP_TIME_MS = 3000;

    private ZooKeeperClientFactory(){

    }

    /**
     * Returns null if no client has been built yet.
     */
    public static CuratorFramework getInstance(){
        return client;
    }
    
    public static CuratorFramework getInstance(String address, String namespace) {
        //此策略根据每次重试时指定的睡眠时间增加一个退让时间。  
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(BASE_SLEEP_TIME_MS,MAX_RETRIES);
        // Only the first call builds and starts the client; later address and namespace arguments
        // are ignored.
        if(client==null){
        	client = CuratorFrameworkFactory.builder().connectString(address).retryPolicy(retryPolicy).namespace(namespace).build();
    		// Curator requires start before any operation is issued.
    		client.start();
        }
        return client;
    }
}
