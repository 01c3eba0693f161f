/*
 * Checks how c3p0 pools appear in and leave the c3p0 domain of one private MBean server. The
 * server is set once through a coordinator before any test, and every pool made afterwards
 * registers there. Because all tests share that server and assert exact sets of names, each test
 * must close every pool it makes so the domain is empty for the next test.
 */
package com.zaltadex.ignite.common.jdbc.c3p0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.management.C3P0RegistryManager;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.timer.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class C3POManagementCoordinatorTest {
    private static final MBeanServer SERVER = MBeanServerFactory.newMBeanServer();
    private static final String DOMAIN = "com.mchange.v2.c3p0:";

    @BeforeAll
    public static void setServer() {
        new C3POManagementCoordinator().setMBeanServer(SERVER);
    }

    private static Set<ObjectName> names() throws Exception {
        return SERVER.queryNames(new ObjectName(DOMAIN + "*"), null);
    }

    @Test
    public void closingAPoolRemovesItsMBeanAndTheLastTheRegistry() throws Exception {
        final ComboPooledDataSource pool = new ComboPooledDataSource();
        pool.setDescription("Orders");
        // A pool made the usual way is named by its identity token, not by the description set
        // just before.
        assertEquals(Set.of(new ObjectName(DOMAIN + "type=C3P0Registry"),
                new ObjectName(DOMAIN + "type=PooledDataSource[" + pool.getIdentityToken() + "]")), names());
        pool.close();
        assertEquals(Set.of(), names());
    }

    @Test
    public void configuredPoolsAreNamedByDescription() throws Exception {
        final ComboPooledDataSource repository = C3POManagementCoordinatorExample.configured("RepositoryDataSource");
        final ComboPooledDataSource orders = C3POManagementCoordinatorExample.configured("Orders");
        final ObjectName ordersName = new ObjectName(DOMAIN + "type=MonitoredDatabase,name=DataSource[Orders]");
        // RepositoryDataSource is expected under a type and name of its own, while Orders falls
        // under MonitoredDatabase with the description in brackets.
        assertTrue(SERVER.isRegistered(new ObjectName(DOMAIN + "type=Repository,name=DataSource")));
        assertTrue(SERVER.isRegistered(ordersName));
        repository.close();
        assertEquals(Set.of(new ObjectName(DOMAIN + "type=C3P0Registry"), ordersName), names());
        orders.close();
        assertEquals(Set.of(), names());
    }

    @Test
    public void jmxFailuresAreNotThrownToC3p0() throws Exception {
        final ObjectName registryName = new ObjectName(DOMAIN + "type=C3P0Registry");
        // An unrelated MBean takes the registry name first. The assertions then expect c3p0's own
        // registry manager in its place, and no MBean for the pool whose description holds a
        // comma, with no exception reaching the caller.
        SERVER.registerMBean(new Timer(), registryName);
        final ComboPooledDataSource invalid = C3POManagementCoordinatorExample.configured("a,b");
        assertEquals(C3P0RegistryManager.class.getName(), SERVER.getObjectInstance(registryName).getClassName());
        assertEquals(Set.of(registryName), names());

        // Creating and closing a pool with no server set must still succeed. The finally block
        // puts SERVER back so later tests, which share it, keep registering.
        new C3POManagementCoordinator().setMBeanServer(null);
        try {
            C3POManagementCoordinatorExample.configured("no server").close();
        } finally {
            setServer();
        }
        invalid.close();
        assertFalse(SERVER.isRegistered(registryName));
    }
}
