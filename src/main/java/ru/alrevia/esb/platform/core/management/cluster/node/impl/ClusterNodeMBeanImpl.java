/*
 * A JMX MBean for one remote cluster member, created by MemberMBeanManager through the protected
 * constructor. Every attribute delegates to a MemberAwareDataProvider built from that member, so
 * values are read at call time. Most come from the member's published attributes and address. The
 * consumer and producer state each need a Cellar command sent to that node.
 */
package ru.alrevia.esb.platform.core.management.cluster.node.impl;

import com.hazelcast.core.Member;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.esb.platform.core.management.node.ClusterNodeMBean;

public class ClusterNodeMBeanImpl extends AnnotatedMBean<ClusterNodeMBean> implements ClusterNodeMBean {

    protected MemberAwareDataProvider dataProvider;

    protected ClusterNodeMBeanImpl(Member member, ServiceHelper serviceHelper) throws NotCompliantMBeanException {
        // Exposes ClusterNodeMBean as the management interface. A NotCompliantMBeanException here
        // is caught by MemberMBeanManager.createService, which logs it and returns null.
        super(ClusterNodeMBean.class);
        this.dataProvider = new MemberAwareDataProvider(member, serviceHelper);
    }

    @Override
    public String getAlreviaPlatformVersion() {
        return dataProvider.getAlreviaPlatformVersion();
    }

    @Override
    public String getHttpPort() {
        return dataProvider.getHttpPort();
    }

    @Override
    public String getSshPort() {
        return dataProvider.getSshPort();
    }

    @Override
    public boolean isUIEnabled() {
        return dataProvider.isUIEnabled();
    }

    @Override
    public boolean isClusterEnabled() {
        return dataProvider.isClusterEnabled();
    }

    @Override
    public String getClusterIP() {
        return dataProvider.getClusterIP();
    }

    @Override
    public String getClusterPort() {
        return dataProvider.getClusterPort();
    }

    @Override
    public String getNodeId() {
        return dataProvider.getNodeId();
    }

    @Override
    public boolean isConsumerStarted() {
        return dataProvider.isConsumerStarted();
    }

    @Override
    public boolean isProducerStarted() {
        return dataProvider.isProducerStarted();
    }
}
