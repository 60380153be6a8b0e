package com.sun.java.swing.plaf.windows;

/**
 * STAND-IN for the Windows look and feel, which the JDK has on Windows only. It is the plain
 * Metal look and feel, so that the signer's Windows branch can run on other systems.
 */
public class WindowsLookAndFeel extends javax.swing.plaf.metal.MetalLookAndFeel {
}
