/*
 * Persists one password policy profile: limits and switches for passwords and logins, a priority
 * that orders profiles, and the names of the groups it covers. The group names are kept in
 * pm_password_policy_group, joined by profile_id. PasswordPolicyService reads profiles sorted by
 * priority and hands them on as PasswordPolicyProfile objects.
 */
package com.valdador.pwfl.administration.user.security.domain;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A password policy profile. It applies to the users of its groups, or to everyone when it has
 * none; among those that apply, the lowest priority number wins.
 */
@Getter
@Setter
@Entity
@Table(name = "pm_password_policy_profile")
public class UserPasswordPolicyProfile {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * Must be unique. PasswordPolicyService.create counts existing profiles with this key and
     * refuses the new profile before it is persisted.
     */
    @Column(nullable = false, unique = true)
    private String profileKey;

    private String name;
    private Integer changePasswordTime;
    private Integer minPasswordLength;
    private Integer maxPasswordLength;
    private boolean requireVariableLetterSize;
    private boolean requireNumbers;
    private boolean requireSpecialCharacters;
    private Integer numberOfRememberedBackPasswords;
    private Integer blockAfterLoginAttempts;
    private Integer unblockAfter;
    private boolean sendUnblockingEmail;
    private boolean forcePassChange;
    private boolean allowUniversalPasswordLogin;
    private boolean checkPasswordAgainstDictionary;
    /**
     * PasswordPolicyService.create sets this to one more than the largest existing priority, or to
     * 0 for the first profile. getAllPolicies sorts ascending by it.
     */
    private Long priority;

    /**
     * Loaded eagerly, so the group names come with the profile itself. A new profile starts with
     * an empty set, not null, which the resolver reads as applying to every user.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pm_password_policy_group", joinColumns = @JoinColumn(name = "profile_id"))
    @Column(name = "group_name")
    private Set<String> groupNames = new HashSet<>();
}
