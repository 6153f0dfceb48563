/*
 * Stand-in for the platform part that provides the LocalNodeMBean service, which is not in this
 * project. Its NodeDataProvider answers from this node's framework properties
 * (alrevia.platform.version, alrevia.http.port, alrevia.ssh.port, alrevia.ui.enabled), which
 * run-node.sh sets per node.
 */
package stub.localnode;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import ru.alrevia.esb.platform.core.management.node.LocalNodeMBean;
import ru.alrevia.esb.platform.core.management.node.NodeDataProvider;

public class Activator implements BundleActivator, LocalNodeMBean, NodeDataProvider {

    private BundleContext context;

    @Override
    public void start(BundleContext context) {
        this.context = context;
        context.registerService(LocalNodeMBean.class, this, null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    @Override
    public NodeDataProvider getDataProvider() {
        return this;
    }

    @Override
    public String getAlreviaPlatformVersion() {
        return context.getProperty("alrevia.platform.version");
    }

    @Override
    public String getHttpPort() {
        return context.getProperty("alrevia.http.port");
    }

    @Override
    public String getSshPort() {
        return context.getProperty("alrevia.ssh.port");
    }

    @Override
    public boolean isUIEnabled() {
        return Boolean.parseBoolean(context.getProperty("alrevia.ui.enabled"));
    }
}
