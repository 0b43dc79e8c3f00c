// Stand-in for the native library behind com.ixtenix.misc.Misc (CPU information, not part of the
// first commit): the CPU family from the JVM's os.arch, and the first feature bit for ARM CPUs.
package com.ixtenix.misc;

public class Misc {

    private static final String ARCH = System.getProperty("os.arch", "");

    /**
     * 1 ARM, 2 x86, 4 ARM64, 5 x86-64, 0 unknown.
     */
    public static int getCpuFamily() {
        if (ARCH.equals("aarch64") || ARCH.equals("arm64")) {
            return 4;
        }
        if (ARCH.startsWith("arm")) {
            return 1;
        }
        if (ARCH.equals("amd64") || ARCH.equals("x86_64")) {
            return 5;
        }
        return ARCH.matches("i[3-6]86|x86") ? 2 : 0;
    }

    /**
     * Bit 0 is set on ARM CPUs (ARMv7 or later).
     */
    public static int getCpuFeatures() {
        int family = getCpuFamily();
        return family == 1 || family == 4 ? 1 : 0;
    }
}
