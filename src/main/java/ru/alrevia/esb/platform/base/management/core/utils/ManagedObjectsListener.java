/*
 * Keeps one OSGi service for each managed object found inside a container, registered under the
 * MBean interface with a jmx.objectname property. Subclasses say how to walk a container, key an
 * object, build its service and name it. added, removed and modified walk the container and call
 * register or unregister for each object. The shared registrations map, keyed by getKeyValue, is
 * the only record unregister and unregisterAll consult, so an object's key must stay the same
 * between registering and unregistering it.
 */
package ru.alrevia.esb.platform.base.management.core.utils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers one MBean service per managed object, with the jmx.objectname property that Karaf's
 * JMX whiteboard exposes it under, and unregisters it when the object goes away.
 *
 * @param <M> the container of managed objects
 * @param <O> a managed object
 * @param <I> the MBean interface the services are registered under
 * @param <S> the MBean implementation
 */
public abstract class ManagedObjectsListener<M, O, I, S extends I> {

    protected final BundleContext bundleContext;
    protected final Class<I> serviceClass;
    /**
     * ConcurrentHashMap lets unregisterAll walk the keys while unregisterKey removes them, without
     * a ConcurrentModificationException. A second registration under a key already present
     * replaces the entry, so only the latest one is reachable from here.
     */
    protected final Map<String, ServiceRegistration<I>> registrations = new ConcurrentHashMap<>();

    protected ManagedObjectsListener(BundleContext bundleContext, Class<I> serviceClass) {
        this.bundleContext = bundleContext;
        this.serviceClass = serviceClass;
    }

    protected abstract Iterator<O> getIterator(M managedObject);

    protected abstract String getKeyValue(O object);

    protected abstract S createService(O managedObject);

    protected abstract String getJmxObjectName(O managedObject);

    public void added(M managedObject) {
        for (Iterator<O> it = getIterator(managedObject); it.hasNext(); ) {
            register(it.next());
        }
    }

    public void removed(M managedObject) {
        for (Iterator<O> it = getIterator(managedObject); it.hasNext(); ) {
            unregister(it.next());
        }
    }

    /**
     * Unregisters before registering so the service is rebuilt from the object's current state;
     * every object gets a new ServiceRegistration even when nothing about it changed.
     */
    public void modified(M managedObject) {
        for (Iterator<O> it = getIterator(managedObject); it.hasNext(); ) {
            O object = it.next();
            unregister(object);
            register(object);
        }
    }

    public void unregisterAll() {
        registrations.keySet().forEach(this::unregisterKey);
    }

    protected void register(O object) {
        S service = createService(object);
        // A null service means the object is not exposed, and nothing is stored under its key.
        if (service == null) {
            return;
        }
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("jmx.objectname", getJmxObjectName(object));
        registrations.put(getKeyValue(object), bundleContext.registerService(serviceClass, service, properties));
    }

    protected void unregister(O object) {
        unregisterKey(getKeyValue(object));
    }

    protected void unregisterKey(String key) {
        ServiceRegistration<I> registration = registrations.remove(key);
        // Null when the key was never registered or was already removed, so a second unregister
        // does nothing.
        if (registration != null) {
            registration.unregister();
        }
    }
}
