package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * The password policy of a user: the first profile, by priority, that has none of the groups or
 * one of the user's.
 */
@Service
@RequiredArgsConstructor
public class PasswordPolicyResolverService {

    private final PasswordPolicyService passwordPolicyService;

    public Optional<PasswordPolicyProfile> getForUser(User user) {
        Set<String> groups = user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet());
        return passwordPolicyService.getAllPolicies().stream()
                .filter(profile -> profile.getGroupNames().isEmpty() || !Collections.disjoint(profile.getGroupNames(), groups))
                .findFirst();
    }
}
