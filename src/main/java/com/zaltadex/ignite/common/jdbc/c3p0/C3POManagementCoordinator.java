/*
 * Registers c3p0's registry and each pooled data source as JMX MBeans on one shared MBeanServer,
 * and removes them again through the four ManagementCoordinator callbacks. The static initializer
 * names this class in the c3p0 management system property, so the class must be initialized before
 * c3p0 reads that property. setMBeanServer must run before any attempt method; until then the
 * server is null, and each attempt fails inside its catch and only logs a warning. The manage path
 * picks a name and records it per pool by identity, and the unmanage path unregisters that
 * recorded name.
 */
package com.zaltadex.ignite.common.jdbc.c3p0;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.PooledDataSource;
import com.mchange.v2.c3p0.management.C3P0RegistryManager;
import com.mchange.v2.c3p0.management.DynamicPooledDataSourceManagerMBean;
import com.mchange.v2.c3p0.management.ManagementCoordinator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class C3POManagementCoordinator implements ManagementCoordinator {
    private static final Logger LOGGER = LoggerFactory.getLogger(C3POManagementCoordinator.class);
    public static final String REPOSITORY_DATA_SOURCE_NAME = "RepositoryDataSource";

    // Tells c3p0 to use this class as its management coordinator
    static {
        System.setProperty("com.mchange.v2.c3p0.management.ManagementCoordinator", C3POManagementCoordinator.class.getName());
    }

    /**
     * Static, so every instance shares the server passed to any instance's setter, and the last
     * call wins.
     */
    private static MBeanServer mBeanServer;

    /**
     * The name each pool's MBean was registered under, since its description may change after.
     */
    private final Map<PooledDataSource, String> mBeanNames = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Writes the shared static field through a static helper, so setting it on one coordinator
     * changes it for all of them.
     */
    public void setMBeanServer(MBeanServer mBeanServer) {
        setMBeanServerStatic(mBeanServer);
    }

    private static void setMBeanServerStatic(MBeanServer mBeanServer) {
        C3POManagementCoordinator.mBeanServer = mBeanServer;
    }

    @Override
    public void attemptManageC3P0Registry() {
        try {
            final ObjectName mBeanObjectName = new ObjectName("com.mchange.v2.c3p0:type=C3P0Registry");
            // Clears a leftover registration first, since registerMBean throws
            // InstanceAlreadyExistsException when the name is already taken.
            if (unregisterMBean(mBeanObjectName)) {
                LOGGER.warn("A C3P0Registry MBean was already registered.");
            }
            mBeanServer.registerMBean(new C3P0RegistryManager(), mBeanObjectName);
            LOGGER.trace("The C3P0Registry MBean was registered.");
        } catch (Exception ex) {
            LOGGER.warn("An error occurred registering the C3P0Registry MBean. This does not affect the application but does prevent management through JMX.", ex);
        }
    }

    @Override
    public void attemptUnmanageC3P0Registry() {
        try {
            final ObjectName mBeanObjectName = new ObjectName("com.mchange.v2.c3p0:type=C3P0Registry");
            if (unregisterMBean(mBeanObjectName)) {
                LOGGER.trace("The C3P0Registry MBean was unregistered.");
            } else {
                LOGGER.trace("The C3P0Registry MBean was not found in the registry, so it could not be unregistered");
            }
        } catch (Exception ex) {
            LOGGER.warn("An error occurred unregistering the C3P0Registry MBean.", ex);
        }
    }

    @Override
    public void attemptManagePooledDataSource(PooledDataSource pds) {
        // Computed before the put below, so the collision check compares against names already
        // recorded for other managed pools.
        final String mBeanName = getPooledDataSourceMBeanName(pds);
        try {
            new DynamicPooledDataSourceManagerMBean(pds, mBeanName, mBeanServer);
            // Recorded only when building the MBean did not throw. A pool whose MBean failed is
            // absent from the map, so unmanaging it later just logs at trace and returns.
            mBeanNames.put(pds, mBeanName);
        } catch (Exception ex) {
            LOGGER.warn("An error occurred creating PooledDataSource MBean {}. This does not affect the application but does prevent management through JMX.", mBeanName, ex);
        }
    }

    @Override
    public void attemptUnmanagePooledDataSource(PooledDataSource pds) {
        // The name the manage path registered under, whatever the description is by now.
        final String mBeanName = mBeanNames.remove(pds);
        // Null means the manage step failed or never ran, or this pool was already unmanaged,
        // because remove takes the entry out.
        if (mBeanName == null) {
            LOGGER.trace("No PooledDataSource MBean was registered for {}, so none is unregistered.", pds.getIdentityToken());
            return;
        }
        try {
            final ObjectName mBeanObjectName = new ObjectName(mBeanName);
            if (unregisterMBean(mBeanObjectName)) {
                LOGGER.trace("The PooledDataSource MBean {} was unregistered.", mBeanObjectName);
            } else {
                LOGGER.trace("The PooledDataSource MBean {} was not found in the registry, so it could not be unregistered.", mBeanObjectName);
            }
        } catch (Exception ex) {
            LOGGER.warn("An error occurred unregistering PooledDataSource MBean {}", mBeanName, ex);
        }
    }

    /**
     * Returns true only when the name was registered and has now been removed; false means nothing
     * was registered under it. JMX errors propagate to the caller's catch.
     */
    private boolean unregisterMBean(ObjectName mBeanName) throws Exception {
        if (mBeanServer.isRegistered(mBeanName)) {
            mBeanServer.unregisterMBean(mBeanName);
            return true;
        }

        return false;
    }

    /**
     * Description "RepositoryDataSource" gives the fixed Repository name. "Orders" gives
     * "...name=DataSource[Orders]". A null description gives "DataSource[null]". Other pool types,
     * a failing getDescription, or a name another open pool's MBean holds, fall back to the identity
     * token.
     */
    private String getPooledDataSourceMBeanName(PooledDataSource pds) {
        // Only ComboPooledDataSource is asked for a description here; any other PooledDataSource
        // goes straight to the identity-token name.
        if (pds instanceof ComboPooledDataSource) {
            final ComboPooledDataSource cpds = (ComboPooledDataSource) pds;
            try {
                final String description = cpds.getDescription();
                final String mBeanName;
                if (REPOSITORY_DATA_SOURCE_NAME.equals(description)) {
                    mBeanName = "com.mchange.v2.c3p0:type=Repository,name=DataSource";
                } else {
                    mBeanName = "com.mchange.v2.c3p0:type=MonitoredDatabase,name=DataSource[" + description + "]";
                }
                // A name another pool's MBean holds would be replaced, so this pool falls back. The
                // copy compares names by equals, where the identity map compares by reference.
                if (!new ArrayList<>(mBeanNames.values()).contains(mBeanName)) {
                    return mBeanName;
                }
            } catch (Exception e) {
                // fall back to the identity-token based name
            }
        }

        // For example, a second pool described "Orders", while the first still holds
        // DataSource[Orders], gets com.mchange.v2.c3p0:type=PooledDataSource[...] built from its
        // own identity token.
        return "com.mchange.v2.c3p0:type=PooledDataSource[" + pds.getIdentityToken() + "]";
    }
}
