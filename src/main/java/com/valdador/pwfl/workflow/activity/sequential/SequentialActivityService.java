/*
 * Finds the neighbour of an activity in a list that each key loads once and then takes from
 * SequentialActivityCache. The list holds the user's assigned activities, newest start first; for
 * a view key it keeps only those whose process the view finds through ProcessService. next and
 * previous share one lookup and differ only in a step of +1 or -1.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.talrarex.database.workflow.activities.ActivityMisc;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialCacheKeyViewId;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Moves through a list of activities one after another: the user's work list, newest first, or
 * for a view the activities of that list in the processes that the view finds.
 */
@Service
@RequiredArgsConstructor
public class SequentialActivityService {

    private final SequentialActivityCache cache;
    private final Experimental experimental;
    private final ProcessService processService;

    public Optional<SequentialActivity> next(SequentialCacheKeyId key, SequentialCacheSourceType sourceType,
                                             SequentialActivity current, String userName) {
        return neighbour(key, current, userName, 1);
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId key, SequentialCacheSourceType sourceType,
                                                 SequentialActivity current, String userName) {
        return neighbour(key, current, userName, -1);
    }

    public boolean hasFeature() {
        return experimental.hasFeature(ExperimentalFeature.SEQUENTIAL_ACTIVITIES);
    }

    private Optional<SequentialActivity> neighbour(SequentialCacheKeyId key, SequentialActivity current, String userName, int step) {
        if (key == null) {
            return Optional.empty();
        }
        // The loader runs only when the key has no cached list; otherwise the stored list is used
        // unchanged.
        List<SequentialActivity> activities = cache.get(key, () -> load(key, userName));
        // Matching relies on SequentialActivity value equality over process id and activity id.
        int index = activities.indexOf(current);
        int neighbour = index + step;
        // The index < 0 test matters: an activity not in the list gives -1, and -1 + 1 = 0 would
        // otherwise return the first entry. With three entries, next from index 2 gives 3, which
        // is past the end, and previous from index 0 gives -1; both are empty.
        return index < 0 || neighbour < 0 || neighbour >= activities.size() ? Optional.empty() : Optional.of(activities.get(neighbour));
    }

    private List<SequentialActivity> load(SequentialCacheKeyId key, String userName) throws Exception {
        // null here means no view, so the filter below keeps every row.
        Set<String> viewProcesses = key instanceof SequentialCacheKeyViewId view
                ? processService.getProcessesOfView(view.getViewId()).stream().map(ProcessEntity::getProcessId).collect(Collectors.toSet())
                : null;
        int count = ActivityMisc.countActivitiesAssignedToUser(userName, 0, null, null);
        // Rows are maps read by "procid" and "activid"; the activity id breaks ties between equal
        // start times so that the order is the same on every load.
        return ActivityMisc.getActivitiesAssignedToUser(userName, " ORDER BY actstarttime DESC, activid ", 0, count, 0, null, null)
                .stream()
                .filter(row -> viewProcesses == null || viewProcesses.contains(row.get("procid")))
                .map(row -> new SequentialActivity((String) row.get("procid"), (String) row.get("activid")))
                .toList();
    }
}
