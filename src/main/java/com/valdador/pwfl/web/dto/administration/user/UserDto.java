/*
 * Turns a User from the user service into a flat web-layer copy and keeps recent copies in a
 * static cache keyed by user id. get reads through that cache, whose loader asks ServiceFactory's
 * user service for the user and yields null for ids with no user. from builds a fresh, uncached
 * copy with the same fields. Neither path fills positions or groups, so those stay null unless a
 * caller sets them.
 */
package com.valdador.pwfl.web.dto.administration.user;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.dto.administration.GroupDto;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserDto {

    private Long objectId;

    private String userName;

    private String firstName;

    private String lastName;

    private String email;

    private String number;

    private Boolean active;

    private Boolean onlySsoLogin;

    private List<PositionDto> positions;

    private List<GroupDto> groups;

    private boolean anonymous;

    /**
     * Shared by all callers and capped at 100 entries; an entry written more than 10 seconds ago
     * is reloaded from the user service on its next read.
     */
    private static LoadingCache<String, UserDto> loadingCache = CacheBuilder.newBuilder()
            .refreshAfterWrite(10, TimeUnit.SECONDS)
            .maximumSize(100)
            .build(
                new CacheLoader<String, UserDto>() {
                    @Override
                    public UserDto load(String userId) throws Exception {
                        UserService userService = ServiceFactory.getUserService();
                        User user = userService.getUser(userId);
                        if (user != null) {
                            return new UserDto(user);
                        }
                        return null;
                    }
                }
            );

    /**
     * Returns the cached instance itself, so callers asking for the same id share one mutable
     * object until it is refreshed or evicted; a checked exception thrown while loading also
     * yields null.
     */
    public static UserDto get(String userId) {
        try {
            return loadingCache.get(userId);
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
            // the loader returns null for unknown users, which the cache reports as InvalidCacheLoadException
            return null;
        }
    }

    /**
     * Called only by the cache loader; it copies the scalar fields one by one.
     */
    private UserDto(User user) {
        this.setObjectId(user.getObjectId());
        this.setUserName(user.getUserName());
        this.setFirstName(user.getFirstName());
        this.setLastName(user.getLastName());
        this.setEmail(user.getEmail());
        this.setNumber(user.getNumber());
        this.setActive(user.isActive());
        this.setOnlySsoLogin(user.isOnlySsoLogin());
        this.setAnonymous(user.isAnonymous());
    }

    public static UserDto from(User user) {
        return UserDto.builder()
                .objectId(user.getObjectId())
                .userName(user.getUserName())
                .firstName(user.getFirstName())
                .lastName(user.getLastName())
                .email(user.getEmail())
                .number(user.getNumber())
                .active(user.isActive())
                .onlySsoLogin(user.isOnlySsoLogin())
                .anonymous(user.isAnonymous())
                .build();
    }
}
