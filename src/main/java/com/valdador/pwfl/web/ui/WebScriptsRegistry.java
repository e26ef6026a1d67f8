/*
 * Keeps a wro4j model of JavaScript groups, one group per UI fragment id, and hands that same
 * model to wro4j as its model factory. Groups for the UIFragment enum values are created at
 * startup, and inject adds scripts at run time, creating the group on demand. Each Script returned
 * by inject can later remove itself. Every change to the model locks on the model, and adding or
 * removing a script invalidates both the wro4j cache and the URL cache for that group.
 */
package com.valdador.pwfl.web.ui;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import ro.isdc.wro.cache.CacheKey;
import ro.isdc.wro.model.WroModel;
import ro.isdc.wro.model.WroModelInspector;
import ro.isdc.wro.model.factory.WroModelFactory;
import ro.isdc.wro.model.group.Group;
import ro.isdc.wro.model.resource.ResourceType;

@Component
class WebScriptsRegistry implements WebScripts, WroModelFactory {

    // Allowed keys: [a-z], [0-9], [-_./]
    private static final Pattern fragmentRegexp = Pattern.compile("[a-z0-9-_\\./]+");

    @Autowired
    private WebScriptsCache cache;
    /**
     * This single model instance is both the lock and the object wro4j reads, and create hands out
     * the live instance.
     */
    private final WroModel model = new WroModel();

    @PostConstruct
    public void initUiFragments() {
        for (UIFragment fragment : UIFragment.values()) {
            initFragment(fragment.id());
        }
    }

    @Override
    public WroModel create() {
        return model;
    }

    /**
     * Repeated calls are harmless: an existing group with this id is reused, so repeated
     * injections into one fragment all add to one group.
     */
    public void initFragment(String fragmentId) {
        synchronized (model) {
            validateFragment(fragmentId);
            Group group = this.getGroup(fragmentId);
            if (group == null) {
                group = new Group(fragmentId);
                model.addGroup(group);
            }
        }
    }

    public ScriptInjection inject(UIFragment fragment, Resource resource) {
        Assert.notNull(fragment, "Fragment must not be null");
        return this.inject(fragment.id(), resource);
    }

    public ScriptInjection inject(String fragmentId, Resource resource) {
        // Ensures the group exists, so the group looked up in Script.inject is present.
        initFragment(fragmentId);
        Script script = new Script(fragmentId, resource);
        script.inject();
        return script;
    }

    private void validateFragment(String fragmentId) {
        Assert.notNull(fragmentId, "[Assertion failed] - this argument is required; it must not be null");
        // Ids such as portal.header or admin/main pass, while Header or a name with a space fails,
        // because uppercase letters and spaces are outside the allowed set.
        if (!fragmentRegexp.matcher(fragmentId).matches()) {
            throw new IllegalArgumentException("Fragment identifier is not valid (allowed characters: a-z 0-9 - _ . /)");
        }
    }

    private Group getGroup(String name) {
        return new WroModelInspector(model).getGroupByName(name);
    }

    /**
     * Resources are registered by their URL string, typed as JS and marked for minimizing; remove
     * rebuilds the same URI to find the entry again.
     */
    private ro.isdc.wro.model.resource.Resource createWroResource(Resource resource) {
        URL url = getResourceUrl(resource);
        ro.isdc.wro.model.resource.Resource res = new ro.isdc.wro.model.resource.Resource();
        res.setUri(url.toExternalForm());
        res.setType(ResourceType.JS);
        res.setMinimize(true);
        return res;
    }

    private URL getResourceUrl(Resource resource) {
        try {
            return resource.getURL();
        } catch (IOException e) {
            // A resource with no URL makes the inject or remove call fail with this exception.
            throw new IllegalStateException("Injected resource [" + resource + "] could not be resolved to URL");
        }
    }

    private void invalidateCache(Group group) {
        // WRO cache invalidation
        CacheKey cacheKey = new CacheKey(group.getName(), ResourceType.JS, true);
        this.cache.invalidate(cacheKey);
        // URL's cache invalidation
        WebScripts.UrlCacheParameter.get().invalidate(group.getName());
    }

    @Override
    public void destroy() {
        // nothing to do
    }

    /**
     * Handle returned to callers; it holds the fragment id and the resource so the script can be
     * taken out again.
     */
    private class Script implements ScriptInjection {
        final String groupName;
        final Resource resource;

        Script(String groupName, Resource resource) {
            Assert.notNull(resource, "[Assertion failed] - this argument is required; it must not be null");
            this.groupName = groupName;
            this.resource = resource;
        }

        void inject() {
            synchronized (WebScriptsRegistry.this.model) {
                Group group = getGroup(groupName);
                group.addResource(createWroResource(resource));
                invalidateCache(group);
            }
        }

        @Override
        public void remove() {
            synchronized (WebScriptsRegistry.this.model) {
                Group group = getGroup(groupName);
                if (group != null) {
                    ro.isdc.wro.model.resource.Resource res = createWroResource(resource);
                    // Only a URI that is present gets removed, so a second remove call has no
                    // effect; replacing with an empty list drops the entry.
                    if (group.hasResource(res.getUri())) {
                        group.replace(createWroResource(resource), Collections.emptyList());
                        invalidateCache(group);
                    }
                }
            }
        }

        @Override
        public Resource getResource() {
            return resource;
        }

        @Override
        public String getFragmentId() {
            return this.groupName;
        }
    }
}
