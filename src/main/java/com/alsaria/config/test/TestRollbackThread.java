/*
 * Every 10 seconds, prints the current jdbc.maxActive value from the shared properties, so live
 * updates can be seen.
 */
package com.alsaria.config.test;

import com.alsaria.config.common.ZooKeeperConfigProperties;

public class TestRollbackThread implements Runnable {

	@Override
	public void run() {
		while (true) {
			try{
				Thread.sleep(10000);
				System.out.println(
						String.format("jdbc.maxActive = %s", 
								ZooKeeperConfigProperties.getProperties("jdbc.maxActive"))
				);
			}catch(InterruptedException e){
				// After an interrupt the loop resumes, so run never returns.
				e.printStackTrace();
			}
		}
	}
}
