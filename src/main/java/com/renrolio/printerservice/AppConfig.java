package com.renrolio.printerservice;

/**
 * 应用配置常量
 */
public final class AppConfig {

    /** 私有构造，防止实例化 */
    private AppConfig() {
    }

    // ===== 渠道配置 =====

    /** 打包渠道 */
    public static final String CHANNEL = "printerservice";

    // ===== 更新配置 =====

    /** 更新检查服务器地址 */
    public static final String UPDATE_SERVER_URL = "https://app.vendor.example";

    /** 更新检查接口路径 */
    public static final String UPDATE_CHECK_PATH = "api/app/check-update";

    // ===== 授权配置 =====

    /** 授权服务器地址 */
    public static final String AUTH_SERVER_URL = "https://app.vendor.example";

    /** 授权有效期：2026年12月31日（年） */
    public static final int LICENSE_EXPIRE_YEAR = 2026;

    /** 授权有效期：2026年12月31日（月） */
    public static final int LICENSE_EXPIRE_MONTH = 12;

    /** 授权有效期：2026年12月31日（日） */
    public static final int LICENSE_EXPIRE_DAY = 31;

    // ===== Provider 配置 =====

    /** FileProvider authority */
    public static final String FILE_PROVIDER_AUTHORITY = "com.renrolio.printerservice.fileprovider";
}
