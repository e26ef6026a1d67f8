/*
 * Holds a user-deactivation request as plain names and flags, plus a tree of processes,
 * participants and activities, and turns it into one of two forms. convertToDeactivation builds a
 * Deactivation domain object inside a Hibernate transaction, resolving every user and group name
 * to an entity. convertToDeactivationParamDto builds a DeactivationParamDto that keeps every name
 * as a string and needs no lookups. Both converters stream processes and extraTransfers, so those
 * lists must be set first. getActivity serves only convertToDeactivation, sharing its per-call
 * user and group caches across the whole tree.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationActivity;
import com.valdador.pwfl.administration.user.DeactivationParticipant;
import com.valdador.pwfl.administration.user.DeactivationProcess;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.deactivation.DeactivationParamDto;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.transaction.support.TransactionTemplate;

public class DeactivationDto {

    private String userName;

    private String delegationUser;

    private String viewUser;

    private String reportUser;

    private String notificationUser;

    private String otherAcitivitiesUser;

    private String favouriteSetsUser;

    private Boolean skipSubstitutions;

    private Boolean skipNotifications;

    /**
     * Starts as false rather than null, so a request that never sets it still passes false to both
     * converters.
     */
    private Boolean performConcurrently = false;

    /**
     * Each entry pairs an id with a user name; convertToDeactivation turns the name into a User
     * under the same id.
     */
    private List<ExtraTransferDto> extraTransfers;

    private List<ProcessTypeDto> processes;

    private Boolean runInBackground;

    /**
     * Starts as false like performConcurrently; neither converter reads it.
     */
    private Boolean runInScheduledTask = false;

    /**
     * Walks processes, then participants, then activities, resolving each name to an entity, then
     * sets the single-user targets and flags on the result of Deactivation.create.
     */
    public static Deactivation convertToDeactivation(final DeactivationDto deactivationDto) {
        // The lambda's return value becomes the method's result, so all finder and service lookups
        // run within one transaction.
        TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
        return template.execute(status -> {
            // Both caches live for this call only and are shared by every activity in the tree.
            // For example, three activities naming group "A" cause one finder query and two cache
            // hits.
            Map<String, User> cachedUsers = new HashMap<>();
            Map<String, UserGroup> cachedGroups = new HashMap<>();
            List<DeactivationProcess> processes = new ArrayList<>();
            List<ProcessTypeDto> processesDto = deactivationDto.getProcesses();
            // A null processes list or null children list at any level throws here, because the
            // loops do not check for null.
            for (ProcessTypeDto processDto : processesDto) {
                List<DeactivationParticipant> participants = new ArrayList<>();
                List<ParticipantDto> participantsDto = processDto.getChildren();
                for (ParticipantDto participantDto : participantsDto) {
                    List<DeactivationActivity> activities = new ArrayList<>();
                    List<ActivityTypeDto> activitiesDto = participantDto.getChildren();
                    for (ActivityTypeDto activityTypeDto : activitiesDto) {
                        activities.add(getActivity(activityTypeDto, cachedUsers, cachedGroups));
                    }
                    participants.add(new DeactivationParticipant(participantDto.getId(), participantDto.getName(), activities));
                }
                processes.add(new DeactivationProcess(processDto.getName(), processDto.getProcessDefId(), processDto.getDescription(), processDto.getPackageId(), participants));
            }

            // The named target users are resolved only after the process tree is built, each with
            // its own getUser call and no caching.
            UserService userService = ServiceFactory.getUserService();
            Deactivation deactivation = Deactivation.create(deactivationDto.getUserName(), processes);
            deactivation.setSubstitutionUser(userService.getUser(deactivationDto.getDelegationUser()));
            deactivation.setNotificationUser(userService.getUser(deactivationDto.getNotificationUser()));
            deactivation.setReportUser(userService.getUser(deactivationDto.getReportUser()));
            deactivation.setViewUser(userService.getUser(deactivationDto.getViewUser()));
            deactivation.setOtherAcitivitiesUser(userService.getUser(deactivationDto.getOtherAcitivitiesUser()));
            deactivation.setFavouriteSetsUser(userService.getUser(deactivationDto.getFavouriteSetsUser()));
            deactivation.setSkipSubstitutions(deactivationDto.getSkipSubstitutions());
            deactivation.setSkipNotifications(deactivationDto.getSkipNotifications());
            deactivation.setPerformConcurrently(deactivationDto.getPerformConcurrently());
            // Collectors.toMap throws IllegalStateException if two transfers share an id, so ids
            // must be distinct.
            deactivation.setExtraTransfers(deactivationDto.extraTransfers.stream().collect(Collectors.toMap(item -> item.getId(), item -> userService.getUser(item.getValue()))));
            deactivation.setRunInBackground(deactivationDto.getRunInBackground());

            return deactivation;
        });
    }

    /**
     * Copies the same request into parameter form without touching the database. The nested tree
     * is converted through each ProcessTypeDto's own toParamDto, and user names stay strings.
     */
    public static DeactivationParamDto convertToDeactivationParamDto(final DeactivationDto deactivationDto) {
        DeactivationParamDto deactivationParamDto = new DeactivationParamDto();
        deactivationParamDto.setUserName(deactivationDto.getUserName());
        deactivationParamDto.setProcesses(deactivationDto.getProcesses().stream().map(ProcessTypeDto::toParamDto).collect(Collectors.toList()));
        deactivationParamDto.setDelegationUser(deactivationDto.getDelegationUser());
        deactivationParamDto.setNotificationUser(deactivationDto.getNotificationUser());
        deactivationParamDto.setReportUser(deactivationDto.getReportUser());
        deactivationParamDto.setViewUser(deactivationDto.getViewUser());
        deactivationParamDto.setOtherActivitiesUser(deactivationDto.getOtherAcitivitiesUser());
        deactivationParamDto.setFavouriteSetsUser(deactivationDto.getFavouriteSetsUser());
        deactivationParamDto.setSkipSubstitutions(deactivationDto.getSkipSubstitutions());
        deactivationParamDto.setSkipNotifications(deactivationDto.getSkipNotifications());
        deactivationParamDto.setPerformConcurrently(deactivationDto.getPerformConcurrently());
        deactivationParamDto.setExtraTransfers(deactivationDto.getExtraTransfers().stream()
                .map(ExtraTransferDto::toParamDto)
                .collect(Collectors.toList()));
        return deactivationParamDto;
    }

    /**
     * Builds one activity and attaches the users or groups named in its assignments, checking the
     * caller's caches before querying.
     */
    private static DeactivationActivity getActivity(ActivityTypeDto activityTypeDto, Map<String, User> cachedUsers, Map<String, UserGroup> cachedGroups) {
        UserService userService = ServiceFactory.getUserService();
        UserGroupFinder userGroupFinder = FinderFactory.getUserGroupFinder();
        DeactivationActivity activity = new DeactivationActivity(activityTypeDto.getName(), activityTypeDto.getActivityDefId(), activityTypeDto.isAssigned());
        // The isGroup flag decides whether every assignment string is read as a group name or as a
        // user name; the two kinds are never mixed within one activity.
        if (activityTypeDto.isGroup()) {
            for (String groupName : activityTypeDto.getAssignments()) {
                UserGroup group = cachedGroups.get(groupName);
                if (group == null) {
                    // A cache miss triggers a query for a group whose "name" property equals the
                    // assignment string.
                    group = userGroupFinder.findOneByProperty("name", groupName);
                    if (group != null) {
                        // The entry is keyed by the name stored on the entity, which later lookups
                        // by the same assignment string will find.
                        cachedGroups.put(group.getName(), group);
                    } else {
                        // An unknown group name is skipped without error and is not cached, so
                        // each later occurrence queries again.
                        continue;
                    }
                }
                activity.addGroup(group);
            }
        } else {
            for (String username : activityTypeDto.getAssignments()) {
                User user = cachedUsers.get(username);
                if (user == null) {
                    user = userService.getUser(username);
                    if (user != null) {
                        // Users are cached the same way as groups, keyed by the user name stored
                        // on the entity.
                        cachedUsers.put(user.getUserName(), user);
                    } else {
                        // An unknown user name is dropped from the activity in the same way as an
                        // unknown group.
                        continue;
                    }
                }
                activity.addUser(user);
            }
        }
        return activity;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getDelegationUser() {
        return this.delegationUser;
    }

    public String getViewUser() {
        return this.viewUser;
    }

    public String getReportUser() {
        return this.reportUser;
    }

    public String getNotificationUser() {
        return this.notificationUser;
    }

    public String getOtherAcitivitiesUser() {
        return this.otherAcitivitiesUser;
    }

    public String getFavouriteSetsUser() {
        return this.favouriteSetsUser;
    }

    public Boolean getSkipSubstitutions() {
        return this.skipSubstitutions;
    }

    public Boolean getSkipNotifications() {
        return this.skipNotifications;
    }

    public Boolean getPerformConcurrently() {
        return this.performConcurrently;
    }

    public List<ExtraTransferDto> getExtraTransfers() {
        return this.extraTransfers;
    }

    public List<ProcessTypeDto> getProcesses() {
        return this.processes;
    }

    public Boolean getRunInBackground() {
        return this.runInBackground;
    }

    public Boolean getRunInScheduledTask() {
        return this.runInScheduledTask;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setDelegationUser(final String delegationUser) {
        this.delegationUser = delegationUser;
    }

    public void setViewUser(final String viewUser) {
        this.viewUser = viewUser;
    }

    public void setReportUser(final String reportUser) {
        this.reportUser = reportUser;
    }

    public void setNotificationUser(final String notificationUser) {
        this.notificationUser = notificationUser;
    }

    public void setOtherAcitivitiesUser(final String otherAcitivitiesUser) {
        this.otherAcitivitiesUser = otherAcitivitiesUser;
    }

    public void setFavouriteSetsUser(final String favouriteSetsUser) {
        this.favouriteSetsUser = favouriteSetsUser;
    }

    public void setSkipSubstitutions(final Boolean skipSubstitutions) {
        this.skipSubstitutions = skipSubstitutions;
    }

    public void setSkipNotifications(final Boolean skipNotifications) {
        this.skipNotifications = skipNotifications;
    }

    public void setPerformConcurrently(final Boolean performConcurrently) {
        this.performConcurrently = performConcurrently;
    }

    public void setExtraTransfers(final List<ExtraTransferDto> extraTransfers) {
        this.extraTransfers = extraTransfers;
    }

    public void setProcesses(final List<ProcessTypeDto> processes) {
        this.processes = processes;
    }

    public void setRunInBackground(final Boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    public void setRunInScheduledTask(final Boolean runInScheduledTask) {
        this.runInScheduledTask = runInScheduledTask;
    }

}
