/*
 * Reacts to ZooKeeper node events by reading the node's new data, storing it in the shared
 * properties and applying it to bean fields. Each read registers this watcher again, because
 * ZooKeeper watches fire only once. If the read fails with a ZooKeeper error, an exists watch is
 * set instead.
 */
package com.alsaria.config.watcher;

import com.alsaria.config.common.Constant;
import com.alsaria.config.common.ZooKeeperConfigProperties;
import com.alsaria.config.factory.ZooKeeperClientFactory;

import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;

public class ZooKeeperCuratorWatcher implements CuratorWatcher {

	@Override
	public void process(WatchedEvent event) throws Exception {
		// Connection-state events carry no path and are skipped, as are all events while the
		// enabled flag isn't TRUE.
		if (event.getPath() != null && Boolean.TRUE.equals(Constant.zookeeperConfigWatcherEnabled)) {
			try {
				// The client already exists by now, so the arguments are ignored here.
				CuratorFramework client = ZooKeeperClientFactory.getInstance(Constant.zookeeperConfigAddress, Constant.NAME_SPACE);
				// Reading the data and re-arming the watch happen in one call, so no later change
				// is missed.
				byte[] data = client.getData().usingWatcher(this).forPath(event.getPath());
				ZooKeeperConfigProperties.putProperties(event.getPath(), data);
				//实时动态更新配置属性
				ZooKeeperConfigProperties.resetBeanField(event.getPath(), data);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (KeeperException e) {
				e.printStackTrace();
				// A deleted node can't be read, so an exists watch waits for it to come back.
				ZooKeeperClientFactory.getInstance().checkExists().usingWatcher(this).forPath(event.getPath());
			}
		}
	}

}
