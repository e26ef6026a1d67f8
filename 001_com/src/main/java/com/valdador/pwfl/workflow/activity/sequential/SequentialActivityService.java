package com.valdador.pwfl.workflow.activity.sequential;

import com.talrarex.database.workflow.activities.ActivityMisc;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Moves through a list of activities one after another: the user's work list, newest first. A
 * view's results are not kept here, so its list is empty.
 */
@Service
@RequiredArgsConstructor
public class SequentialActivityService {

    private final SequentialActivityCache cache;
    private final Experimental experimental;

    public Optional<SequentialActivity> next(SequentialCacheKeyId key, SequentialCacheSourceType sourceType,
                                             SequentialActivity current, String userName) {
        return neighbour(key, sourceType, current, userName, 1);
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId key, SequentialCacheSourceType sourceType,
                                                 SequentialActivity current, String userName) {
        return neighbour(key, sourceType, current, userName, -1);
    }

    public boolean hasFeature() {
        return experimental.hasFeature(ExperimentalFeature.SEQUENTIAL_ACTIVITIES);
    }

    private Optional<SequentialActivity> neighbour(SequentialCacheKeyId key, SequentialCacheSourceType sourceType,
                                                   SequentialActivity current, String userName, int step) {
        if (key == null) {
            return Optional.empty();
        }
        List<SequentialActivity> activities = cache.get(key, () -> load(sourceType, userName));
        int index = activities.indexOf(current);
        int neighbour = index + step;
        return index < 0 || neighbour < 0 || neighbour >= activities.size() ? Optional.empty() : Optional.of(activities.get(neighbour));
    }

    private static List<SequentialActivity> load(SequentialCacheSourceType sourceType, String userName) throws Exception {
        if (sourceType != SequentialCacheSourceType.USER_ACTIVITIES) {
            return List.of();
        }
        int count = ActivityMisc.countActivitiesAssignedToUser(userName, 0, null, null);
        return ActivityMisc.getActivitiesAssignedToUser(userName, " ORDER BY actstarttime DESC, activid ", 0, count, 0, null, null)
                .stream()
                .map(row -> new SequentialActivity((String) row.get("procid"), (String) row.get("activid")))
                .toList();
    }
}
