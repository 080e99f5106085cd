/*
 * Looks up localized messages in the i18n/messages resource bundles, using the locale from the
 * current invocation context. Each public getter resolves a Locale and fetches its bundle through
 * a cache keyed by language tag. It then looks up the key and formats it with MessageFormat only
 * when parameters are given. A missing or unparsable locale falls back to Locale.CHINA, a missing
 * bundle to the Chinese bundle, and a missing key to a ???key??? placeholder instead of an
 * exception.
 */
package com.teltenor.framework.skeleton.locale;

import com.teltenor.framework.core.context.InvocationInfoProxy;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocaleInfoProxy {

    private static final Logger logger = LoggerFactory.getLogger(LocaleInfoProxy.class);

    private static final String BASE_NAME = "i18n/messages";

    /**
     * Keyed by Locale.toLanguageTag(), such as "en-US". It holds whatever bundle was loaded for
     * that tag, including the Chinese fallback when the requested bundle was missing, until
     * cleared.
     */
    private static final ConcurrentHashMap<String, ResourceBundle> MESSAGE_CACHE = new ConcurrentHashMap<>();

    private LocaleInfoProxy() {
    }

    public static String getMessage(String key, Object... params) {
        Locale locale = resolveLocale();
        ResourceBundle bundle = getBundle(locale);
        return getMessage(bundle, key, params);
    }

    public static String getMessage(Locale locale, String key, Object... params) {
        ResourceBundle bundle = getBundle(locale);
        return getMessage(bundle, key, params);
    }

    /**
     * A missing key never reaches this catch, because it yields the placeholder. What escapes
     * getMessage, such as the fallback bundle itself being missing, ends up here.
     */
    public static String getMessageOrDefault(String key, String defaultValue, Object... params) {
        try {
            String message = getMessage(key, params);
            return (message != null) ? message : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static String getMessage(ResourceBundle bundle, String key, Object... params) {
        try {
            String pattern = bundle.getString(key);
            // Without parameters the pattern is returned raw, so quotes and {n} markers stay
            // untouched. With parameters, "Hi {0}" and "x" give "Hi x".
            if (params == null || params.length <= 0) {
                return pattern;
            }
            return MessageFormat.format(pattern, params);
        } catch (MissingResourceException e) {
            logger.warn("国际化 key 不存在: {}", key);
            return createNotFoundPlaceholder(key);
        }
    }

    private static Locale resolveLocale() {
        String localeStr = InvocationInfoProxy.getLocale();
        if (localeStr == null || localeStr.isEmpty()) {
            return Locale.CHINA;
        }
        return parseLocale(localeStr);
    }

    private static Locale parseLocale(String localeStr) {
        // 支持 en-US 和 en_US 两种格式
        String normalized = localeStr.replace("_", "-");
        // For example, "en_US" becomes "en-US" and parses as English, United States. A string
        // whose first part is not a language, such as "123", leaves the language empty and so
        // falls back to Locale.CHINA.
        Locale locale = Locale.forLanguageTag(normalized);

        // 验证 Locale 是否有效
        if (locale.getLanguage().isEmpty()) {
            return Locale.CHINA;
        }

        return locale;
    }

    private static ResourceBundle getBundle(Locale locale) {
        String cacheKey = locale.toLanguageTag();
        return MESSAGE_CACHE.computeIfAbsent(cacheKey, k -> {
            try {
                return ResourceBundle.getBundle(BASE_NAME, locale);
            } catch (MissingResourceException e) {
                logger.warn("找不到国际化资源文件: {}_{}", BASE_NAME, locale);
                // 降级到中文
                return ResourceBundle.getBundle(BASE_NAME, Locale.CHINA);
            }
        });
    }

    private static String createNotFoundPlaceholder(String key) {
        return "???" + key + "???";
    }

    public static void clearCache() {
        MESSAGE_CACHE.clear();
        logger.info("国际化缓存已清除");
    }

    /**
     * Clears this class's cache first, then the JDK's own ResourceBundle cache, so the next lookup
     * reads the properties files again instead of reusing bundles kept by either layer.
     */
    public static void reload() {
        clearCache();
        ResourceBundle.clearCache();
    }

    public static boolean hasKey(String key) {
        Locale locale = resolveLocale();
        ResourceBundle bundle = getBundle(locale);
        return bundle.containsKey(key);
    }

    public static Locale getCurrentLocale() {
        return resolveLocale();
    }
}
