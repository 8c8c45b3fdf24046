/*
 * Process-wide static registry that links ZooKeeper nodes, configuration values and bean fields.
 * Loading stores each node path with its key and value through putProperties. The annotation
 * processor stores beans with putBeans and, when watching is on, key-to-field links with
 * putWatcherBeanField. The byte[] entry points take a changed node's path and data and derive the
 * key from the path; one updates the stored value and the other rewrites every field registered
 * for that key. Three separate locks guard the property maps, the field links and the bean map.
 */
package com.alsaria.config.common;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * ZooKeeperConfigProperties common
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ZooKeeperConfigProperties {

    // 定义多线程锁
    private static final Object PROPERTIES_LOCK = new Object();
    private static final Object BEAN_FIELD_LOCK = new Object();
    private static final Object BEANS_LOCK = new Object();
    // 存储配置key-BeanField的映射关系用来实现配置变更时刷新属性
    private static Map<String, List<BeanField>> watcherBeanFieldKeys = new ConcurrentHashMap<String, List<BeanField>>();
    // Maps each node path a value was read from to its key; when an override is active, this is
    // the per-IP path.
    private static Map<String, String> path = new ConcurrentHashMap<String, String>();
    // Maps each key to its string value, and is shared with callers through getProperties().
    private static Properties properties = new Properties();
    private static ConfigurableListableBeanFactory beanFactory;
    private static Map<String, Object> beans = new ConcurrentHashMap<String, Object>();

    // The type check runs before the lock and throws ClassCastException for unsupported types.
    // Registering the same bean field twice adds two entries, so that field is set twice on each
    // refresh.
    public static void putWatcherBeanField(String key, String beanName, String fieldName, Class<?> classType) throws UnsupportedEncodingException {
        verificationClassType(classType);
        synchronized (BEAN_FIELD_LOCK) {
            BeanField beanField = new BeanField();
            beanField.setBeanName(beanName);
            beanField.setFieldName(fieldName);
            beanField.setClassType(classType);
            // The get, add and put run under BEAN_FIELD_LOCK so concurrent registrations for one key
            // don't drop entries. The ConcurrentHashMap alone doesn't make this sequence atomic.
            List<BeanField> beanFieldList = watcherBeanFieldKeys.get(key);
            if (beanFieldList == null) {
                beanFieldList = new ArrayList<BeanField>();
            }
            beanFieldList.add(beanField);
            watcherBeanFieldKeys.put(key, beanFieldList);
        }
    }

    // Accepts only the six wrapper classes and String, by exact match, so int.class or a subclass
    // is rejected.
    private static void verificationClassType(Class<?> classType){
        List<Class> classes = new ArrayList<Class>();
        classes.add(Boolean.class);
        classes.add(String.class);
        classes.add(Short.class);
        classes.add(Integer.class);
        classes.add(Long.class);
        classes.add(Float.class);
        classes.add(Double.class);
        if(!classes.contains(classType)){
            throw new ClassCastException("@ZooKeeperConfigProperty annotation nonsupport " + classType);
        }
    }


    // Decodes the data as UTF-8 and stores it under the key taken from the path. For example,
    // /properties/team/app/db/timeout with data "30" sets timeout=30.
    public static void putProperties(String zooKeeperPath, byte[] data) throws UnsupportedEncodingException {
        putProperties(zooKeeperPath, generateKey(zooKeeperPath), new String(data, Constant.UTF_8));
    }

    // Holds BEAN_FIELD_LOCK so refreshes don't interleave with registrations. The data is decoded
    // as UTF-8, and the bean must have been stored by putBeans under the same name.
    public static void resetBeanField(String zooKeeperPath, byte[] data) throws NoSuchFieldException, UnsupportedEncodingException, IllegalAccessException {
        synchronized (BEAN_FIELD_LOCK) {
            String key = generateKey(zooKeeperPath);
            List<BeanField> beanFields = watcherBeanFieldKeys.get(key);
            if (beanFields != null && beanFields.size() > 0) {
                for (BeanField beanField : beanFields) {
                    Object bean = beans.get(beanField.getBeanName());
                    Field field = null;
                    // 支持类的继承（如CGLIB代理类）
                    Field[] superFields = null;
                    try {
                        // Looks up the field on the bean's own class first, then on its direct
                        // superclass only, matching the processor's scan.
                        field = bean.getClass().getDeclaredField(beanField.getFieldName());
                    } catch (NoSuchFieldException e) {
                        superFields = bean.getClass().getSuperclass().getDeclaredFields();
                        for (Field supField : superFields) {
                            if (beanField.getFieldName().equals(supField.getName())) {
                                field = supField;
                                break;
                            }
                        }
                    }
                    field.setAccessible(true);
                    try {
                        // Uses the same conversion as the annotation processor: a parse failure is
                        // printed and leaves the field unchanged. Only fields are updated here;
                        // the stored property value changes only through putProperties.
                        if (Boolean.class.equals(beanField.getClassType())) {
                        	field.set(bean, Boolean.valueOf(new String(data, Constant.UTF_8)));
                        } else if (String.class.equals(beanField.getClassType())) {
                        	field.set(bean, new String(data, Constant.UTF_8));
                        } else if (Short.class.equals(beanField.getClassType())) {
                        	field.set(bean, Short.valueOf(new String(data, Constant.UTF_8)));
                        } else if (Integer.class.equals(beanField.getClassType())) {
                        	field.set(bean, Integer.valueOf(new String(data, Constant.UTF_8)));
                        } else if (Long.class.equals(beanField.getClassType())) {
                        	field.set(bean, Long.valueOf(new String(data, Constant.UTF_8)));
                        } else if (Float.class.equals(beanField.getClassType())) {
                        	field.set(bean, Float.valueOf(new String(data, Constant.UTF_8)));
                        } else if (Double.class.equals(beanField.getClassType())) {
                        	field.set(bean, Double.valueOf(new String(data, Constant.UTF_8)));
                        }
                    } catch (RuntimeException re) {
                    	re.printStackTrace();
                    }
                    field.setAccessible(false);
                }
            }
        }
    }

    // Splitting on "/" yields an empty first element, so index 5 is the property name. For
    // example, "/properties/team/app/db/timeout" splits into "", "properties", "team", "app",
    // "db", "timeout". An override path keeps the same index because its extra segments come after
    // the name. A path with fewer than six parts gives null.
    private static String generateKey(String zooKeeperPath) {
        String[] splitPath = zooKeeperPath.split(Constant.SEPARATOR);
        if (splitPath.length > 5) {
            return splitPath[5];
        }
        return null;
    }

    public static void putProperties(String zooKeeperPath, String key, String value) {
        // 为Properties字段注入属性
        synchronized (PROPERTIES_LOCK) {
            // Both maps are written under one lock, so a path and its value are recorded together.
            // If two paths carry the same key, the later value wins and both paths stay mapped to
            // that key.
            path.put(zooKeeperPath, key);
            properties.put(key, value);
        }
    }

    public static String getProperties(String key) {
        return properties.getProperty(key);
    }

    // Returns the live shared instance, so later putProperties calls show up in it.
    public static Properties getProperties() {
        return properties;
    }

    public static void setBeanFactory(ConfigurableListableBeanFactory factory) {
        beanFactory = factory;
    }

    // A later bean with the same name replaces the earlier one.
    public static void putBeans(String beanName, Object bean) {
        synchronized (BEANS_LOCK) {
            beans.put(beanName, bean);
        }
    }

}
