/*
 * Returns the first IPv4 address found on any active, non-loopback network interface, or an empty
 * string.
 */
package com.zentaria.f914.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * IP 地址工具类
 *
 */
public class IpUtils {
    
    /**
     * 获取本机 IPv4 地址（排除回环地址）
     * @return 本机 IPv4 地址，如 "192.168.1.100"；找不到或出错时返回空字符串
     */
    public static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // 跳过回环接口和未启用的接口
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }
                
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // 只返回 IPv4 地址，排除回环地址
                    if (!address.isLoopbackAddress() && !address.getHostAddress().contains(":")) {
                        // IPv6 addresses contain ':', so the first address without one is
                        // returned, in enumeration order.
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and the method falls through to return an empty string.
            LogSanitizer.logException(e);
        }
        return "";
    }
}
