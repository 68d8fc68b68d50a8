package com.appbox.retrofithttp;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * The process-wide cookie store that the HTTP client's connections use.
 */
public class CookieUtils {

    /**
     * Installs the store only once. A default handler that is already set is left in place.
     */
    public static void init() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }
}
