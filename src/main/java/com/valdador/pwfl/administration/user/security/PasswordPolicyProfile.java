/*
 * Moves password policy profiles between the stored UserPasswordPolicyProfile entity and this
 * client-facing object, and builds audit parameters. create copies an entity in. toNewEntity and
 * fillEntity copy it back after checking the key and the length bounds. getChangedAuditParams
 * compares this object with a stored entity through create and getAuditParams, and reports only
 * the settings that differ.
 */
package com.valdador.pwfl.administration.user.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.util.Assert;

/**
 * A password policy profile as clients see it.
 */
@Data
@NoArgsConstructor
public class PasswordPolicyProfile {

    private Long id;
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
     * Read by create but not written by fillEntity, so a client cannot change an existing
     * profile's priority through it.
     */
    private Long priority;
    /** The groups whose users it applies to; none for everyone. */
    private List<String> groupNames = new ArrayList<>();

    public static PasswordPolicyProfile create(UserPasswordPolicyProfile entity) {
        PasswordPolicyProfile profile = new PasswordPolicyProfile();
        profile.setId(entity.getId());
        profile.setPriority(entity.getPriority());
        profile.setProfileKey(entity.getProfileKey());
        profile.setName(entity.getName());
        profile.setChangePasswordTime(entity.getChangePasswordTime());
        profile.setMinPasswordLength(entity.getMinPasswordLength());
        profile.setMaxPasswordLength(entity.getMaxPasswordLength());
        profile.setRequireVariableLetterSize(entity.isRequireVariableLetterSize());
        profile.setRequireNumbers(entity.isRequireNumbers());
        profile.setRequireSpecialCharacters(entity.isRequireSpecialCharacters());
        profile.setNumberOfRememberedBackPasswords(entity.getNumberOfRememberedBackPasswords());
        profile.setBlockAfterLoginAttempts(entity.getBlockAfterLoginAttempts());
        profile.setUnblockAfter(entity.getUnblockAfter());
        profile.setSendUnblockingEmail(entity.isSendUnblockingEmail());
        profile.setForcePassChange(entity.isForcePassChange());
        profile.setAllowUniversalPasswordLogin(entity.isAllowUniversalPasswordLogin());
        profile.setCheckPasswordAgainstDictionary(entity.isCheckPasswordAgainstDictionary());
        // A new list, so editing this object's group names leaves the entity's collection alone.
        profile.setGroupNames(new ArrayList<>(entity.getGroupNames()));
        return profile;
    }

    /**
     * The key is set before fillEntity because fillEntity asserts that the entity already has one;
     * id and priority keep the entity's defaults.
     */
    public UserPasswordPolicyProfile toNewEntity() {
        UserPasswordPolicyProfile entity = new UserPasswordPolicyProfile();
        entity.setProfileKey(profileKey);
        fillEntity(entity);
        return entity;
    }

    /**
     * Copies the policy into the entity; its id, key and priority stay.
     */
    public void fillEntity(UserPasswordPolicyProfile entity) {
        // Spring's Assert throws IllegalArgumentException with the localised message; both checks
        // run before any field is copied, so a refused profile leaves the entity as it was.
        Assert.hasText(entity.getProfileKey(), MessageHelper.getMessage("password_policy_key_missing"));
        // Either bound may be absent; with both set, min 8 and max 6 fails while 8 and 8 passes.
        Assert.isTrue(minPasswordLength == null || maxPasswordLength == null || minPasswordLength <= maxPasswordLength,
                MessageHelper.getMessage("password_policy_lengths"));
        entity.setName(name);
        entity.setChangePasswordTime(changePasswordTime);
        entity.setMinPasswordLength(minPasswordLength);
        entity.setMaxPasswordLength(maxPasswordLength);
        entity.setRequireVariableLetterSize(requireVariableLetterSize);
        entity.setRequireNumbers(requireNumbers);
        entity.setRequireSpecialCharacters(requireSpecialCharacters);
        entity.setNumberOfRememberedBackPasswords(numberOfRememberedBackPasswords);
        entity.setBlockAfterLoginAttempts(blockAfterLoginAttempts);
        entity.setUnblockAfter(unblockAfter);
        entity.setSendUnblockingEmail(sendUnblockingEmail);
        entity.setForcePassChange(forcePassChange);
        entity.setAllowUniversalPasswordLogin(allowUniversalPasswordLogin);
        entity.setCheckPasswordAgainstDictionary(checkPasswordAgainstDictionary);
        // Replaces the contents in place rather than setting a new list, so the entity keeps its
        // own collection instance.
        entity.getGroupNames().clear();
        entity.getGroupNames().addAll(groupNames);
    }

    /**
     * The policy's settings, under the names that the audit formatter reads.
     */
    @JsonIgnore
    public Map<String, Object> getAuditParams() {
        // Insertion order fixes the order of audit entries; name, id, priority and group names are
        // left out, so changes to them never show in getChangedAuditParams.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("profileKey", profileKey);
        params.put("changePasswordTime", changePasswordTime);
        params.put("minPasswordLength", minPasswordLength);
        params.put("maxPasswordLength", maxPasswordLength);
        params.put("requireVariableLetterSize", requireVariableLetterSize);
        params.put("requireNumbers", requireNumbers);
        params.put("requireSpecialCharacters", requireSpecialCharacters);
        params.put("numberOfRememberedBackPasswords", numberOfRememberedBackPasswords);
        params.put("blockAfterLoginAttempts", blockAfterLoginAttempts);
        params.put("unblockAfter", unblockAfter);
        params.put("sendUnblockingEmail", sendUnblockingEmail);
        params.put("forcePassChange", forcePassChange);
        params.put("allowUniversalPasswordLogin", allowUniversalPasswordLogin);
        params.put("checkPasswordAgainstDictionary", checkPasswordAgainstDictionary);
        return params;
    }

    /**
     * The settings that this profile changes in the stored one, each as "old;new", with the
     * stored profile's key.
     */
    public Map<String, Object> getChangedAuditParams(UserPasswordPolicyProfile stored) {
        // Converting the stored entity through create gives both maps the same keys and value
        // types, so booleans and integers compare with Objects.equals.
        Map<String, Object> before = create(stored).getAuditParams();
        Map<String, Object> params = new LinkedHashMap<>();
        // The key comes first and from the stored profile, which is why the loop skips it.
        params.put("profileKey", stored.getProfileKey());
        getAuditParams().forEach((name, value) -> {
            if (!"profileKey".equals(name) && !Objects.equals(before.get(name), value)) {
                // Values are joined by string concatenation: a minimum length changed from 8 to 10
                // gives "8;10", and from unset to 10 gives "null;10".
                params.put(name, before.get(name) + ";" + value);
            }
        });
        return params;
    }
}
