package com.alsaria.config.common;

/**
 * A bean field registered for a config key, so a change to that key can be written back into it
 *
 */
public class BeanField {

    private String beanName;
    private String fieldName;
    private Class<?> classType;

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Class<?> getClassType() {
        return classType;
    }

    public void setClassType(Class<?> classType) {
        this.classType = classType;
    }
}
