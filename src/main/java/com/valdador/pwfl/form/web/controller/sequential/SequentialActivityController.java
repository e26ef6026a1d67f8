/*
 * Serves AJAX endpoints that move a user forward or backward through a sequence of workflow
 * activities, clear the cached sequence, and report whether the feature is on. Each of the next,
 * previous and invalidate handlers turns the acceptanceSource parameter into a
 * SequentialCacheSourceType. It then builds a cache key from the HTTP session id, adding the view
 * id for VIEW sources, and passes it to SequentialActivityService or
 * SequentialActivityCacheService. All three handlers repeat the same key-building logic, so a
 * change to it must be made in each.
 */
package com.valdador.pwfl.form.web.controller.sequential;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.workflow.activity.sequential.SequentialActivityCacheService;
import com.valdador.pwfl.workflow.activity.sequential.SequentialActivityService;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialCacheKeyUserActivities;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialCacheKeyViewId;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("form/sequential")
public class SequentialActivityController {

    @Autowired
    private SequentialActivityService sequentialActivityService;

    @Autowired
    private SequentialActivityCacheService sequentialActivityCacheService;

    @ResponseBody
    @RequestMapping("next")
    public SequentialActivityResponse getNext(@RequestParam String processId,
                                              @RequestParam String activityId,
                                              @RequestParam(required = false) Long viewId,
                                              @RequestParam String acceptanceSource,
                                              HttpSession session) {

        // The user name is taken from UserContext, not from the request parameters.
        String username = UserContext.current().getUser().getUserName();
        // Matching ignores case because the value is upper-cased first, so "view" becomes VIEW. A
        // value that names no constant makes Enum.valueOf throw IllegalArgumentException before
        // any service call.
        SequentialCacheSourceType sequentialCacheSourceType = SequentialCacheSourceType.valueOf(acceptanceSource.toUpperCase());

        // The key stays null in two cases: the source is VIEW but no viewId was sent, or the
        // source is any type other than VIEW and USER_ACTIVITIES. The service then receives a null
        // key.
        SequentialCacheKeyId sequentialCacheKeyId = null;
        String sessionId = session.getId();
        if (sequentialCacheSourceType == SequentialCacheSourceType.VIEW && viewId != null) {
            sequentialCacheKeyId = new SequentialCacheKeyViewId(sessionId, viewId);
        } else if (sequentialCacheSourceType == SequentialCacheSourceType.USER_ACTIVITIES) {
            sequentialCacheKeyId = new SequentialCacheKeyUserActivities(sessionId);
        }

        // The current position is passed as a new SequentialActivity built from the request's
        // process and activity ids. The service answers with an Optional holding the activity to
        // show.
        Optional<SequentialActivity> optionalActivity = sequentialActivityService.next(sequentialCacheKeyId, sequentialCacheSourceType, new SequentialActivity(processId, activityId), username);
        // An empty Optional becomes a response with success false and no activity, rather than an
        // error status.
        return optionalActivity
                .map(activity -> new SequentialActivityResponse(true, activity))
                .orElseGet(() -> new SequentialActivityResponse(false));
    }

    /**
     * Mirror of getNext that asks the service for the preceding activity; parameters, key building
     * and response mapping are the same.
     */
    @ResponseBody
    @RequestMapping("previous")
    public SequentialActivityResponse getPrevious(@RequestParam String processId,
                                                  @RequestParam String activityId,
                                                  @RequestParam(required = false) Long viewId,
                                                  @RequestParam String acceptanceSource,
                                                  HttpSession session) {

        String username = UserContext.current().getUser().getUserName();
        SequentialCacheSourceType sequentialCacheSourceType = SequentialCacheSourceType.valueOf(acceptanceSource.toUpperCase());

        SequentialCacheKeyId sequentialCacheKeyId = null;
        String sessionId = session.getId();
        if (sequentialCacheSourceType == SequentialCacheSourceType.VIEW && viewId != null) {
            sequentialCacheKeyId = new SequentialCacheKeyViewId(sessionId, viewId);
        } else if (sequentialCacheSourceType == SequentialCacheSourceType.USER_ACTIVITIES) {
            sequentialCacheKeyId = new SequentialCacheKeyUserActivities(sessionId);
        }

        Optional<SequentialActivity> optionalActivity = sequentialActivityService.previous(sequentialCacheKeyId, sequentialCacheSourceType, new SequentialActivity(processId, activityId), username);
        return optionalActivity
                .map(activity -> new SequentialActivityResponse(true, activity))
                .orElseGet(() -> new SequentialActivityResponse(false));
    }

    /**
     * Drops the cached sequence for the key built from this session and view. It accepts PATCH
     * only and answers success once the cache call returns.
     */
    @ResponseBody
    @RequestMapping(value = "view/{viewId}/invalidate", method = RequestMethod.PATCH)
    public RestResult invalidate(HttpServletRequest request,
                                 @PathVariable Long viewId,
                                 @RequestParam String acceptanceSource) {

        SequentialCacheSourceType sequentialCacheSourceType = SequentialCacheSourceType.valueOf(acceptanceSource.toUpperCase());

        SequentialCacheKeyId sequentialCacheKeyId = null;
        // getSession(false) never creates a session, so the key uses the id of the session the
        // client already holds.
        String sessionId = request.getSession(false).getId();
        if (sequentialCacheSourceType == SequentialCacheSourceType.VIEW && viewId != null) {
            sequentialCacheKeyId = new SequentialCacheKeyViewId(sessionId, viewId);
        } else if (sequentialCacheSourceType == SequentialCacheSourceType.USER_ACTIVITIES) {
            sequentialCacheKeyId = new SequentialCacheKeyUserActivities(sessionId);
        }
        sequentialActivityCacheService.invalidate(sequentialCacheKeyId, sequentialCacheSourceType);
        return new RestResult(true);
    }

    /**
     * Reports whether the sequential feature is available as a bare boolean body, so clients can
     * check it before calling next or previous.
     */
    @ResponseBody
    @RequestMapping(value = "enabled", method = RequestMethod.GET)
    public Boolean isFeatureEnabled() {
        return sequentialActivityService.hasFeature();
    }


}
