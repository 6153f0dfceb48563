/*
 * Joins this bundle to a Hazelcast cluster once every required service is tracked. It publishes
 * the local node's version, ports and UI flag as member attributes and registers a
 * ClusterLocalNodeDataProvider service. It also keeps one MBean per remote member in step with
 * membership events. doStart stops at the first missing service with its fields only partly set,
 * and doStop undoes only the steps that got far enough to leave their field set. The ServiceHelper
 * built here is shared by reference with the provider, the MBean manager and every MBean it
 * creates.
 */
package ru.alrevia.esb.platform.core.management.cluster.node.impl;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.command.ExecutionContext;
import org.apache.karaf.features.FeaturesService;
import org.apache.karaf.util.tracker.BaseActivator;
import org.apache.karaf.util.tracker.annotation.RequireService;
import org.apache.karaf.util.tracker.annotation.Services;
import org.osgi.service.cm.ConfigurationAdmin;

import ru.alrevia.esb.platform.core.management.cluster.node.Attributes;
import ru.alrevia.esb.platform.core.management.cluster.node.ClusterUtils;
import ru.alrevia.esb.platform.core.management.node.ClusterLocalNodeDataProvider;
import ru.alrevia.esb.platform.core.management.node.LocalNodeMBean;
import ru.alrevia.esb.platform.core.management.node.NodeDataProvider;

@Services(
        requires = {
                @RequireService(ConfigurationAdmin.class),
                @RequireService(FeaturesService.class),
                @RequireService(HazelcastInstance.class),
                @RequireService(LocalNodeMBean.class),
                @RequireService(ClusterManager.class),
                @RequireService(ExecutionContext.class)
        }
)
public class Activator extends BaseActivator implements MembershipListener {

    private HazelcastInstance hazelcastInstance;
    private LocalNodeMBean localNodeMBean;
    private Member localMember;
    private String membershipListenerId;

    private MemberMBeanManager memberMBeanManager;

    private ServiceHelper serviceHelper;

    @Override
    protected void doStart() throws Exception {
        // ConfigurationAdmin and FeaturesService are only checked for presence and never used. A
        // missing one ends the start without an error.
        if (getTrackedService(ConfigurationAdmin.class) == null) {
            return;
        }

        if (getTrackedService(FeaturesService.class) == null) {
            return;
        }

        // Built before the checks below fill its ClusterManager and ExecutionContext fields in
        // place. The providers and MBeans later read those fields through this shared reference.
        serviceHelper = new ServiceHelper();

        serviceHelper.clusterManager = getTrackedService(ClusterManager.class);
        if (serviceHelper.clusterManager == null) {
            return;
        }
        serviceHelper.executionContext = getTrackedService(ExecutionContext.class);
        if (serviceHelper.executionContext == null) {
            return;
        }

        localNodeMBean = getTrackedService(LocalNodeMBean.class);
        if (localNodeMBean == null)
            return;

        hazelcastInstance = getTrackedService(HazelcastInstance.class);
        if (hazelcastInstance == null)
            return;

        // Captured once; the listener callbacks compare event members against this exact
        // reference.
        localMember = hazelcastInstance.getCluster().getLocalMember();
        //TODO check if it really needed
        fillMemberData();
        registerDataProvider();

        // Must exist before initializeMBeans and before the listener is added, since both call
        // into it.
        memberMBeanManager = new MemberMBeanManager(bundleContext, serviceHelper);

        initializeMBeans();

        // Added last. The returned id is what doStop needs to remove the listener, and a null id
        // tells doStop that nothing was added.
        membershipListenerId = hazelcastInstance.getCluster().addMembershipListener(this);
    }

    // Runs before each restart and at stop: removes the listener and the MBeans that doStart added,
    // then BaseActivator unregisters the data provider.
    @Override
    protected void doStop() {
        if (membershipListenerId != null) {
            try {
                hazelcastInstance.getCluster().removeMembershipListener(membershipListenerId);
            } catch (HazelcastInstanceNotActiveException e) {
                // A stopped instance sends no more events.
            }
            membershipListenerId = null;
        }
        if (memberMBeanManager != null) {
            memberMBeanManager.unregisterAll();
        }
        super.doStop();
    }

    // Sets attributes on the local member so that remote nodes' MemberAwareDataProvider can read
    // them. Needs localMember and localNodeMBean already set.
    protected void fillMemberData() {
        NodeDataProvider localDataProvider = localNodeMBean.getDataProvider();

        localMember.setStringAttribute(Attributes.CELLAR_NODE_ID, ClusterUtils.getCellarNodeId(localMember));

        //XXX move to supplier???
        localMember.setStringAttribute(Attributes.ALREVIA_PLATFORM_VERSION, localDataProvider.getAlreviaPlatformVersion());
        localMember.setStringAttribute(Attributes.HTTP_PORT, localDataProvider.getHttpPort());
        localMember.setStringAttribute(Attributes.SSH_PORT, localDataProvider.getSshPort());
        localMember.setBooleanAttribute(Attributes.UI_ENABLED, localDataProvider.isUIEnabled());
    }

    protected void registerDataProvider() {
        // Registered with an empty property table. The provider answers node data from the local
        // NodeDataProvider and cluster data from the local member.
        register(ClusterLocalNodeDataProvider.class, new ClusterLocalNodeDataProviderImpl(localMember, localNodeMBean.getDataProvider(), serviceHelper), new Hashtable<>());
    }

    protected void initializeMBeans() {
        // Copied into an ArrayList so the local member can be removed; List.remove matches by
        // equals, unlike the reference checks in the callbacks.
        List<Member> members = new ArrayList<>(hazelcastInstance.getCluster().getMembers());
        members.remove(localMember);

        // A single-node cluster leaves the list empty, so nothing is registered.
        if (members.size() > 0) {
            memberMBeanManager.added(members);
        }
    }

    @Override
    public void memberAdded(MembershipEvent membershipEvent) {
        // The reference comparison skips the local member, which gets no remote MBean. The member
        // is wrapped in a one-element list to fit the manager's List<Member> type.
        if (membershipEvent.getMember() != localMember) {
            memberMBeanManager.added(Arrays.asList(membershipEvent.getMember()));
        }
    }

    @Override
    public void memberRemoved(MembershipEvent membershipEvent) {
        if (membershipEvent.getMember() != localMember) {
            memberMBeanManager.removed(Arrays.asList(membershipEvent.getMember()));
        }
    }

    @Override
    public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
        if (memberAttributeEvent.getMember() != localMember) {
            // An attribute change on a remote member is passed on as a modification of that
            // member's MBean.
            memberMBeanManager.modified(Arrays.asList(memberAttributeEvent.getMember()));
        }
    }
}
