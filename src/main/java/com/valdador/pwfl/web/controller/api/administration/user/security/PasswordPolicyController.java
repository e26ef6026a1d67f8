/*
 * REST endpoints under "password/policy" that read password policy profiles and let full
 * administrators create, update, delete and reorder them. Each write endpoint first starts an
 * AuditBuilder, then checks full administration rights with a callback that builds a failure
 * audit, then performs the change. Success or failure is stored as the request attribute "audit".
 * An IllegalArgumentException or NotFullRightsException that escapes an endpoint is turned by the
 * handlers at the bottom into a RestResult with status 400 or 403.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.customform.ControllerResult;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("password/policy")
@Api(hidden = true)
public class PasswordPolicyController {

    private final static Logger log = LoggerFactory.getLogger(PasswordPolicyController.class);

    /**
     * Does the profile CRUD: get, create, update, remove and list.
     */
    private final PasswordPolicyService passwordPolicyService;
    /**
     * Works out which profile applies to a given user; used only by getProfileForUser.
     */
    private final PasswordPolicyResolverService resolverService;
    private final UserService userService;
    private final MessageHelperBean messageHelper;
    private final AuthorizationHelper authorizationHelper;

    @GetMapping("profile")
    public ResponseEntity<PasswordPolicyProfile> getProfileForUser(@RequestParam("username") String username) {
        // The user is loaded with its "groups", which the resolver below receives with the user. A
        // missing user makes Assert.notNull throw IllegalArgumentException, which
        // handleIllegalArgumentException turns into a 400 response.
        User user = userService.getUser(username, new String[]{"groups"});
        Assert.notNull(user, messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", new Object[]{username}));
        Optional<PasswordPolicyProfile> profile = resolverService.getForUser(user);
        // A user with no resolved profile still gets 200, but with an empty body instead of a
        // profile.
        return profile.map(passwordPolicyProfile -> new ResponseEntity<>(passwordPolicyProfile, HttpStatus.OK))
                .orElseGet(() -> new ResponseEntity<>(HttpStatus.OK));
    }

    @GetMapping("profiles")
    public List<PasswordPolicyProfile> getAllProfiles() {
        // The empty callback means a failed check on this read-only endpoint builds no failure
        // audit.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        return passwordPolicyService.getAllPolicies();
    }

    @PostMapping("profile/create")
    public ResponseEntity<ControllerResult> createProfile(HttpServletRequest request, @RequestBody PasswordPolicyProfile passwordProfileDto) {
        // Audit parameters come from the submitted DTO before the rights check, so a failure audit
        // also records what was attempted.
        AuditBuilder profileCreatedAudit = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILE_CREATED)
                .params(passwordProfileDto.getAuditParams());
        authorizationHelper.assertFullAdministrationRights(() -> profileCreatedAudit.buildFailure(request));
        try {
            UserPasswordPolicyProfile profile = passwordProfileDto.toNewEntity();
            passwordPolicyService.create(profile);
            request.setAttribute("audit", profileCreatedAudit.success(true).build());
            return new ResponseEntity<>(new ControllerResult(true), HttpStatus.CREATED);
        } catch (IllegalArgumentException ex) {
            log.error(ex.getMessage(), ex);
            request.setAttribute("audit", profileCreatedAudit.success(false).build());
            return new ResponseEntity<>(new ControllerResult(false, ex.getMessage()), HttpStatus.NOT_ACCEPTABLE);
        }
    }

    @PostMapping("profile/update")
    public ResponseEntity<ControllerResult> updateProfile(HttpServletRequest request, @RequestBody PasswordPolicyProfile passwordProfileDto) {
        AuditBuilder profileChangedAudit = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILE_CHANGED);
        authorizationHelper.assertFullAdministrationRights(() -> profileChangedAudit.buildFailure(request));
        try {
            // For an unknown id, Assert.notNull throws IllegalArgumentException into the catch
            // below. At that point no params have been added, so the failure audit has only its
            // type.
            UserPasswordPolicyProfile profile = passwordPolicyService.get(passwordProfileDto.getId());
            Assert.notNull(profile, "Profile " + passwordProfileDto.getId() + " does not exist");
            // Called before fillEntity overwrites the entity, so the changed params can compare
            // the stored values with the submitted ones.
            profileChangedAudit.params(passwordProfileDto.getChangedAuditParams(profile));
            passwordProfileDto.fillEntity(profile);
            passwordPolicyService.update(profile);
            request.setAttribute("audit", profileChangedAudit.success(true).build());
            return new ResponseEntity<>(new ControllerResult(true), HttpStatus.OK);
        } catch (IllegalArgumentException ex) {
            log.error(ex.getMessage(), ex);
            request.setAttribute("audit", profileChangedAudit.success(false).build());
            return new ResponseEntity<>(new ControllerResult(false, ex.getMessage()), HttpStatus.NOT_ACCEPTABLE);
        }
    }

    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping("profile/{profileId}")
    public void deleteProfile(HttpServletRequest request, @PathVariable("profileId") Long profileId) {
        // Starts with only the id, because the profile has not been loaded yet when a failure
        // audit may be needed.
        AuditBuilder profileChangedAudit = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILE_REMOVED)
                .params(Map.of("passwordProfileId", profileId));
        authorizationHelper.assertFullAdministrationRights(() -> profileChangedAudit.buildFailure(request));
        try {
            // Copies the entity into a PasswordPolicyProfile before removal, so its audit params
            // can still be read after the entity is deleted.
            PasswordPolicyProfile toRemove = PasswordPolicyProfile.create(passwordPolicyService.get(profileId));
            passwordPolicyService.remove(toRemove.getId());
            request.setAttribute("audit", profileChangedAudit
                    .params(toRemove.getAuditParams())
                    .success(true).build());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            request.setAttribute("audit", profileChangedAudit.success(false).build());
            // Rethrown after the failure audit is set. An IllegalArgumentException then reaches
            // the 400 handler, and other exceptions propagate unchanged.
            throw ex;
        }
    }

    @ResponseStatus(HttpStatus.OK)
    @PostMapping("profiles/priorities/update")
    public void updateProfilesPriority(HttpServletRequest request, @RequestBody List<Long> profileIds) {
        AuditBuilder prioritiesUpdatedAudit = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILE_PRIORITY_CHANGED);
        authorizationHelper.assertFullAdministrationRights(() -> prioritiesUpdatedAudit.buildFailure(request));
        try {
            // Loading and updating run in one Hibernate transaction, so all priority changes are
            // written in a single unit.
            TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
            List<UserPasswordPolicyProfile> updated = template.execute(transactionStatus -> {
                List<UserPasswordPolicyProfile> profilesList = profileIds.stream()
                        .map(passwordPolicyService::get)
                        .toList();
                List<UserPasswordPolicyProfile> toUpdate = new LinkedList<>();
                // the position in the submitted list becomes the new priority
                for (int i = 0; i < profilesList.size(); i++) {
                    UserPasswordPolicyProfile profile = profilesList.get(i);
                    // Only profiles whose priority differs from their index are saved. Example:
                    // ids [7,3,5] with current priorities 0,2,1 keep 7 at 0, set 3 to 1 and 5 to
                    // 2, and update only 3 and 5.
                    if (profile.getPriority().intValue() != i) {
                        profile.setPriority((long) i);
                        toUpdate.add(profile);
                    }
                }
                toUpdate.forEach(passwordPolicyService::update);
                return toUpdate;
            });
            // Builds one audit string such as "keyA->1</br>keyB->2". An empty or unchanged list
            // gives an empty string.
            String prioritiesParam = updated.stream()
                    .map(profile -> profile.getProfileKey() + "->" + profile.getPriority())
                    .collect(Collectors.joining("</br>"));
            request.setAttribute("audit", prioritiesUpdatedAudit.params(Map.of("changedPriorities", prioritiesParam)).success(true).build());
        } catch (Exception ex) {
            request.setAttribute("audit", prioritiesUpdatedAudit.success(false).build());
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleIllegalArgumentException(IllegalArgumentException e) {
        // Logged at info without the stack trace, since these are expected request errors.
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        // The exception's own message is ignored; the client always gets the localized text for
        // this key.
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

    /**
     * The names listed match the constructor parameter order and the fields they set.
     */
    @ConstructorProperties({"passwordPolicyService", "resolverService", "userService", "messageHelper", "authorizationHelper"})
    @Autowired
    public PasswordPolicyController(final PasswordPolicyService passwordPolicyService, final PasswordPolicyResolverService resolverService, final UserService userService, final MessageHelperBean messageHelper, final AuthorizationHelper authorizationHelper) {
        this.passwordPolicyService = passwordPolicyService;
        this.resolverService = resolverService;
        this.userService = userService;
        this.messageHelper = messageHelper;
        this.authorizationHelper = authorizationHelper;
    }
}
