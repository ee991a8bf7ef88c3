/*
 * Hands a site id to the Millennial Media SDK as its app info; any exception is printed and
 * otherwise ignored.
 */
package com.tortanix.aolau;

import com.millennialmedia.AppInfo;
import com.millennialmedia.MMSDK;

public class MobileAdsClient 
{
	public static void initialize(String siteId)
    {
    	try 
        {
    		//Initialize the Millennial Media AppInfo object
            AppInfo appInfo = new AppInfo();
            appInfo.setSiteId(siteId);
            MMSDK.setAppInfo(appInfo);
        } 
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
