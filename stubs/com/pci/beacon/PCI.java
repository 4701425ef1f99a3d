/*
 * Stand-in for com.pci.beacon.PCI, an optional TV-attribution beacon library (not served by Maven
 * Central). It is here only so the SDK compiles: the build deletes its class file after compiling
 * (pom.xml, "drop-compile-only-stubs"), so at run time CommonUtils.hasClass("com.pci.beacon.PCI") is
 * false and the SDK keeps the beacon off, as it does in an app without the library.
 */
package com.pci.beacon;

import android.content.Context;

public class PCI {
    private PCI() {
    }

    public static PCI e(Context context) {
        throw new UnsupportedOperationException("compile-only stand-in");
    }

    public void a(String dfnId, String pid) {
        throw new UnsupportedOperationException("compile-only stand-in");
    }

    public void b(String dfnId, String pid) {
        throw new UnsupportedOperationException("compile-only stand-in");
    }
}
