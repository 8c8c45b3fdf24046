package com.alsaria.config.example;

import com.alsaria.config.test.TestRollbackThread;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The example application: opens its Spring context, prints its bean, then prints jdbc.maxActive
 * every 10 s from the live values
 *
 */
public class ExampleApplication {

    public static void main(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example/application.xml");
        System.out.println(context.getBean("pool"));
        new Thread(new TestRollbackThread()).start();
    }
}
