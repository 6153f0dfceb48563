/*
 * Keeps one ClusterNodeMBean registered per remote Hazelcast member, through the
 * ManagedObjectsListener base class. Activator passes it lists of members to add, remove or
 * modify. Each member is keyed by its UUID. Creation errors are logged, and null is returned in
 * place of the MBean.
 */
package ru.alrevia.esb.platform.core.management.cluster.node.impl;

import com.hazelcast.core.Member;

import java.util.Iterator;
import java.util.List;

import javax.management.NotCompliantMBeanException;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.base.management.core.utils.ManagedObjectsListener;
import ru.alrevia.esb.platform.core.management.node.ClusterNodeMBean;

public class MemberMBeanManager extends ManagedObjectsListener<List<Member>, Member, ClusterNodeMBean, ClusterNodeMBeanImpl> {

    private static final Logger log = LoggerFactory.getLogger(MemberMBeanManager.class);

    protected ServiceHelper serviceHelper;

    public MemberMBeanManager(BundleContext bundleContext, ServiceHelper serviceHelper) {
        super(bundleContext, ClusterNodeMBean.class);
        this.serviceHelper = serviceHelper;
    }

    @Override
    protected Iterator<Member> getIterator(List<Member> managedObject) {
        return managedObject.iterator();
    }

    @Override
    protected String getKeyValue(Member object) {
        return object.getUuid();
    }


    @Override
    protected ClusterNodeMBeanImpl createService(Member managedObject) {
        try {
            return new ClusterNodeMBeanImpl(managedObject, serviceHelper);
        } catch (NotCompliantMBeanException e) {
            log.error("Error creating [ClusterNodeMBeanImpl]", e);
            return null;
        }
    }

    @Override
    protected String getJmxObjectName(Member managedObject) {
        return "ru.alrevia.esb:remoteNode=" + managedObject.getAddress().getHost() + "-" + managedObject.getAddress().getPort();
    }
}
