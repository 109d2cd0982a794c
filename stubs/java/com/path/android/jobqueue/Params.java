/*
 * Stand-in for the priority job queue's Params (only 1.1.2 of that library is served, and it lacks
 * members the app calls): a job's priority (JobManager runs jobs in the order they came) and its
 * tags.
 */
package com.path.android.jobqueue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Params {
    final int priority;
    private final Set<String> tags = new HashSet<>();

    public Params(int priority) {
        this.priority = priority;
    }

    public Params addTags(String... newTags) {
        Collections.addAll(tags, newTags);
        return this;
    }

    Set<String> getTags() {
        return tags;
    }
}
