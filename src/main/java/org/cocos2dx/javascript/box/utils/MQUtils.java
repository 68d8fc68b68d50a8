package org.cocos2dx.javascript.box.utils;

/**
 * This package's Meiqia customer-service key.
 */
public class MQUtils {

    /**
     * A fixed string. Nothing here reads it from config.
     */
    public static final String APPKEY = "watermelon_mq_key";
}
