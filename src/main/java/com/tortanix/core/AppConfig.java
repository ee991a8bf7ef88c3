/*
 * Drawable ids that AlarmHelper sends as notification icons; both stay 0 until assigned.
 */
package com.tortanix.core;

public class AppConfig {
    static public int appIconRes = 0;
    static public int notifyIconRes = 0;
}
