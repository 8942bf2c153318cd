// Stand-in for Play Games' achievements API (reached as e_2.g), which no registry serves here.
// The achievements a game has are set up on the Play console; here define() sets them up. The
// load lists them; unlock and step calls change them and are recorded in e_2.log, whether the
// id is defined or not.
package com.google.android.gms.games.a;

import com.google.android.gms.b.f;
import com.google.android.gms.games.e_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class c {
    private final LinkedHashMap<String, a_2> defined = new LinkedHashMap<>();

    /** Sets up an achievement; totalSteps 0 makes one that is unlocked at once. */
    public synchronized void define(String id, int totalSteps) {
        defined.put(id, new a_2(id, totalSteps));
    }

    /** Loads the achievements. */
    public synchronized f<com.google.android.gms.games.b_2> a(Object client) {
        return f.done(new com.google.android.gms.games.b_2(new b_2(new ArrayList<>(defined.values()))));
    }

    /** Sets the steps reached; steps never go down, and all steps unlock it. */
    public synchronized void a(Object client, String id, int steps) {
        e_2.log.add("steps " + id + " " + steps);
        a_2 achievement = defined.get(id);
        if (achievement != null && steps > achievement.steps) {
            achievement.steps = Math.min(steps, achievement.totalSteps);
            achievement.unlocked |= achievement.steps == achievement.totalSteps;
        }
    }

    /** Unlocks an achievement. */
    public synchronized void a(Object client, String id) {
        e_2.log.add("unlock " + id);
        a_2 achievement = defined.get(id);
        if (achievement != null) {
            achievement.unlocked = true;
        }
    }
}
