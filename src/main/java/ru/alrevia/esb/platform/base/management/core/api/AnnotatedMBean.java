/*
 * Hands the subclass's MBean interface to StandardMBean, which builds the JMX attributes and
 * operations from that interface's getters and methods.
 */
package ru.alrevia.esb.platform.base.management.core.api;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * A standard MBean exposing the interface T of its subclass.
 */
public abstract class AnnotatedMBean<T> extends StandardMBean {

    protected AnnotatedMBean(Class<T> mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanInterface);
    }
}
