package com.zaltadex.ignite.common.jdbc.c3p0;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * For each description given, one pool made as users usually do and one registered already configured,
 * as c3p0's JNDI object factory does; prints the c3p0 MBeans, then closes the pools one by one.
 */
public class C3POManagementCoordinatorExample {

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: C3POManagementCoordinatorExample DESCRIPTION...");
            return;
        }
        // exec:java runs in Maven's JVM, whose -q would hide the coordinator's warnings.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        new C3POManagementCoordinator().setMBeanServer(server);
        final List<ComboPooledDataSource> pools = new ArrayList<>();
        for (final String description : args) {
            final ComboPooledDataSource usual = new ComboPooledDataSource();
            usual.setDescription(description);
            pools.add(usual);
            pools.add(configured(description));
        }
        print(server);
        for (final ComboPooledDataSource pool : pools) {
            pool.close();
            System.out.print("closed " + pool.getDescription() + ": ");
            print(server);
        }
    }

    /**
     * A pool that c3p0 registers with its description already set.
     */
    static ComboPooledDataSource configured(final String description) {
        final ComboPooledDataSource pool = new ComboPooledDataSource(false);
        pool.setDescription(description);
        pool.setIdentityToken("configured-" + description);
        C3P0Registry.reregister(pool);
        return pool;
    }

    private static void print(final MBeanServer server) throws Exception {
        System.out.println(new TreeSet<>(server.queryNames(new ObjectName("com.mchange.v2.c3p0:*"), null)));
    }
}
