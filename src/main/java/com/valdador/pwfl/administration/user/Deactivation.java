package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The plan of a user's deactivation: who takes over the user's parts in processes, substitutes,
 * notifications, views, reports, other activities, favourite sets and other things.
 */
@Getter
@Setter
public class Deactivation {

    private String userName;
    private List<DeactivationProcess> processes;
    private User substitutionUser;
    private User notificationUser;
    private User reportUser;
    private User viewUser;
    private User otherAcitivitiesUser;
    private User favouriteSetsUser;
    private Boolean skipSubstitutions;
    private Boolean skipNotifications;
    private Boolean performConcurrently;
    private Map<String, User> extraTransfers;
    private Boolean runInBackground;

    public static Deactivation create(String userName, List<DeactivationProcess> processes) {
        Deactivation deactivation = new Deactivation();
        deactivation.setUserName(userName);
        deactivation.setProcesses(processes);
        return deactivation;
    }
}
