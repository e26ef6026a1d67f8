/*
 * Caches the UserInfo of each user name for one minute after loading, reading the User through
 * UserService on a miss, so name changes show up within that minute.
 */
package com.valdador.pwfl.administration.user;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.pwfl.util.SpringContext;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Users' information, kept for a minute.
 */
@Component
public class UserInfoCache {

    private final LoadingCache<String, UserInfo> cache;

    public UserInfoCache(UserService userService) {
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(1))
                .build(CacheLoader.from(userName -> {
                    User user = userService.getUser(userName);
                    // Missing names become empty strings before trimming: first name A with no
                    // last name gives "A " and then "A"; both missing give an empty full name.
                    String fullName = StringUtils.defaultString(user.getFirstName()) + " " + StringUtils.defaultString(user.getLastName());
                    return new UserInfo(user.getUserName(), fullName.trim(), user.isAnonymous());
                }));
    }

    public static UserInfoCache get() {
        return SpringContext.getBean(UserInfoCache.class);
    }

    /**
     * The user's information, or null when no user is named.
     */
    public UserInfo get(String userName) {
        // Guava's loading cache rejects null keys, hence the check.
        return userName == null ? null : cache.getUnchecked(userName);
    }
}
