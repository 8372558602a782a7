/*
 * Keeps a single eagerly created instance behind a private constructor, with no other members.
 */
package com.velnetor.dbo.sdk.util;

public class DeviceUuidUtils {

    private static DeviceUuidUtils instance = new DeviceUuidUtils();

    private DeviceUuidUtils() {
    }
}
