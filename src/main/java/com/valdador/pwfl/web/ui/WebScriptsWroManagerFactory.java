package com.valdador.pwfl.web.ui;

import com.valdador.pwfl.util.SpringContext;

import ro.isdc.wro.cache.CacheKey;
import ro.isdc.wro.cache.CacheStrategy;
import ro.isdc.wro.cache.CacheValue;
import ro.isdc.wro.manager.factory.BaseWroManagerFactory;
import ro.isdc.wro.model.WroModel;
import ro.isdc.wro.model.factory.WroModelFactory;

/**
 * wro4j's manager for the fragments' script groups: its model is WebScriptsRegistry's and its
 * cache WebScriptsCache, both beans of the root context, which starts after wro4j's filter.
 */
public class WebScriptsWroManagerFactory extends BaseWroManagerFactory {

    @Override
    protected WroModelFactory newModelFactory() {
        return new WroModelFactory() {
            @Override
            public WroModel create() {
                return SpringContext.getBean(WebScriptsRegistry.class).create();
            }

            @Override
            public void destroy() {
                // the registry belongs to the root context
            }
        };
    }

    @Override
    protected CacheStrategy<CacheKey, CacheValue> newCacheStrategy() {
        return new CacheStrategy<>() {
            @Override
            public void put(CacheKey key, CacheValue value) {
                cache().put(key, value);
            }

            @Override
            public CacheValue get(CacheKey key) {
                return cache().get(key);
            }

            @Override
            public void clear() {
                cache().clear();
            }

            @Override
            public void destroy() {
                // the cache belongs to the root context
            }
        };
    }

    private static WebScriptsCache cache() {
        return SpringContext.getBean(WebScriptsCache.class);
    }
}
