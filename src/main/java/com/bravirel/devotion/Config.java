package com.bravirel.devotion;

/**
 * 服务器地址：取自系统属性 devotion.site / devotion.api（API 缺省同站点），
 * 默认指向本机的 stubs/ 替身服务器。
 */
public final class Config {
    public static final String SITE = System.getProperty("devotion.site", "http://localhost:8765");
    public static final String API = System.getProperty("devotion.api", SITE);
    public static final String HOST_SITE = java.net.URI.create(SITE).getHost();

    private Config() {}
}
