/*
 * Reads process CPU load through the com.sun.management bean, which returns a negative value when
 * the load is unavailable.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.utils;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class CPUDaemon {

    // The proxy process's CPU load, 0 to 1
    public static double get() {
        return ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
    }
}
