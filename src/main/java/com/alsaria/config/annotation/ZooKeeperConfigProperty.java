/*
 * Marks a field, kept at runtime for reflection, to be filled from the loaded configuration under
 * the given key.
 */
package com.alsaria.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * zookeeper config properties annotation
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ZooKeeperConfigProperty {

    String key() default "";

}
