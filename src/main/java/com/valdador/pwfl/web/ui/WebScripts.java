package com.valdador.pwfl.web.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.Resource;

/**
 * The scripts of the page fragments, served by wro4j at /wro/{fragment}.js.
 */
public interface WebScripts {

    ScriptInjection inject(UIFragment fragment, Resource resource);

    ScriptInjection inject(String fragmentId, Resource resource);

    /**
     * The query parameter that pages add to a group's script URL, so that browsers fetch the
     * group again once it has changed.
     */
    final class UrlCacheParameter {

        private static final UrlCacheParameter INSTANCE = new UrlCacheParameter();

        private final Map<String, Long> versions = new ConcurrentHashMap<>();

        public static UrlCacheParameter get() {
            return INSTANCE;
        }

        public String of(String groupName) {
            return "v=" + versions.getOrDefault(groupName, 0L);
        }

        public void invalidate(String groupName) {
            versions.merge(groupName, 1L, Long::sum);
        }
    }
}
