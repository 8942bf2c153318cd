// Stand-in for Play Games' achievement (obfuscated com.google.android.gms.games.a.a_2): b() id,
// c() type (1 = counted in steps), k() state (0 = unlocked, 1 = not yet), l() steps reached,
// h() steps needed.
package com.google.android.gms.games.a;

public final class a_2 {
    final String id;
    final int totalSteps;
    int steps;
    boolean unlocked;

    a_2(String id, int totalSteps) {
        this.id = id;
        this.totalSteps = totalSteps;
    }

    public String b() {
        return id;
    }

    public int c() {
        return totalSteps > 0 ? 1 : 0;
    }

    public int k() {
        return unlocked ? 0 : 1;
    }

    public int l() {
        return steps;
    }

    public int h() {
        return totalSteps;
    }
}
