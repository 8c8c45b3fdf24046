/*
 * Spring bean post-processor that injects loaded configuration values into fields marked with
 * ZooKeeperConfigProperty. Before each bean initializes, it stores the bean by name in
 * ZooKeeperConfigProperties and looks up each annotated field's key in the registry. It converts
 * the string to the field's wrapper type and sets it. When the watcher flag is on, it also records
 * the key-to-field link so resetBeanField can update that field later.
 */
package com.alsaria.config.annotation;

import com.alsaria.config.common.Constant;
import com.alsaria.config.common.ZooKeeperConfigProperties;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * zookeeper config property processor
 *
 */
public class ZooKeeperConfigPropertyProcessor implements BeanPostProcessor {

    public void postProcessBeanFactory(Object bean, String beanName) throws BeansException {
        // Every bean is stored, annotated or not, before any of its fields is registered, so a
        // later refresh can look it up by name.
        ZooKeeperConfigProperties.putBeans(beanName, bean);
        Field[] fs;
        try {
            fs = bean.getClass().getDeclaredFields();
            // 支持类的继承（如CGLIB代理类）
            Field[] superFields = bean.getClass().getSuperclass().getDeclaredFields();
            if (null != superFields && superFields.length != 0) {
                fs = ArrayUtils.addAll(fs, superFields);
            }
            if (fs != null && fs.length > 0) {
                for (Field f : fs) {
                    ZooKeeperConfigProperty p = f.getAnnotation(ZooKeeperConfigProperty.class);
                    if (p != null) {
                    	f.setAccessible(true);
                    	try{
                      	  String data = ZooKeeperConfigProperties.getProperties(p.key());
                  		  // A key that was never loaded returns null and leaves the field's
                  		  // existing value in place.
                  		  if (data != null) {
                  			  // Types are matched exactly, so a primitive field such as int falls
                  			  // through every branch and is left unset. A value that doesn't
                  			  // parse, for example "abc" for an Integer, throws
                  			  // NumberFormatException, which is caught below as a
                  			  // RuntimeException.
                  			  if (Boolean.class.equals(f.getType())) {
                  				f.set(bean, Boolean.valueOf(data));
                  			  } else if (String.class.equals(f.getType())) {
                  				f.set(bean, data);
                  			  } else if (Short.class.equals(f.getType())) {
                  				f.set(bean, Short.valueOf(data));
                  			  } else if (Integer.class.equals(f.getType())) {
                  				f.set(bean, Integer.valueOf(data));
                  			  } else if (Long.class.equals(f.getType())) {
                  				f.set(bean, Long.valueOf(data));
                  			  } else if (Float.class.equals(f.getType())) {
                  				f.set(bean, Float.valueOf(data));
                  			  } else if (Double.class.equals(f.getType())) {
                  				f.set(bean, Double.valueOf(data));
                  			  }
                  		  }
                    	} catch (RuntimeException re) {
                    		re.printStackTrace();
                    	} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
                    	f.setAccessible(false);
                          
                    	// Registration happens even when the value was missing or failed to parse.
                    	// For a type outside the supported list, putWatcherBeanField throws
                    	// ClassCastException, which is not caught here and propagates out of this
                    	// method.
                    	if (Constant.zookeeperConfigWatcherEnabled) {
                            // 存储配置的key, 以便当前配置变更时能实时刷新
                            ZooKeeperConfigProperties.putWatcherBeanField(p.key(), beanName, f.getName(), f.getType());
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    /**
     * Injection runs before init callbacks, so those callbacks already see the configured values.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        postProcessBeanFactory(bean, beanName);
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
