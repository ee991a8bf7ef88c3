// Stand-in for the Millennial Media ad SDK's AppInfo: holds the site id that ad requests go under.
package com.millennialmedia;

public class AppInfo {
    private String siteId;

    public AppInfo setSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }
}
