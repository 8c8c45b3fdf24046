/*
 * Spring placeholder configurer that merges ZooKeeper values into the local properties before
 * placeholders are resolved. When the address, owner and application name are all set locally,
 * ZooKeeperConfigInit loads the remote values and copies them over the local ones. Otherwise each
 * missing setting is logged as a warning and only local properties are used.
 */
package com.alsaria.config;

import com.alsaria.config.common.Constant;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class ZooKeeperPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    private static final Log LOG = LogFactory.getLog(ZooKeeperPropertyPlaceholderConfigurer.class);


    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props) throws BeansException {
        // A load failure is printed and swallowed, so placeholders still resolve from the local
        // properties alone.
        try {
            fillCustomProperties(props);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the merge, so ${...} placeholders see ZooKeeper values, and a remote key wins
        // over a local key of the same name.
        super.processProperties(beanFactoryToProcess, props);
    }

    private void fillCustomProperties(Properties props) throws Exception {
        if (StringUtils.isNotBlank(props.getProperty(Constant.ZOOKEEPER_CONFIG_ADDRESS))
                && StringUtils.isNotBlank(props.getProperty(Constant.ZOOKEEPER_CONFIG_OWNER))
                && StringUtils.isNotBlank(props.getProperty(Constant.ZOOKEEPER_CONFIG_APPLICATION_NAME))) {
            ZooKeeperConfigInit configInit = new ZooKeeperConfigInit();
            // The full local properties are passed in, so the watcher flag is read from the same
            // source as the three required settings.
            Properties initProps = configInit.getProperties(props);
            if (initProps != null) {
                for (Object key : initProps.keySet()) {
                    props.put(key, initProps.get(key));
                }
            }
        } else {
            if (StringUtils.isBlank(props.getProperty(Constant.ZOOKEEPER_CONFIG_ADDRESS))) {
                LOG.warn("Can't find ZOOKEEPER_CONFIG_ADDRESS");
            }
            if (StringUtils.isBlank(props.getProperty(Constant.ZOOKEEPER_CONFIG_OWNER))) {
                LOG.warn("Can't find ZOOKEEPER_CONFIG_OWNER");
            }
            if (StringUtils.isBlank(props.getProperty(Constant.ZOOKEEPER_CONFIG_APPLICATION_NAME))) {
                LOG.warn("Can't find ZOOKEEPER_CONFIG_APPLICATION_NAME");
            }
        }
    }

}
