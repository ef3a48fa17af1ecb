// Stand-in for Play Games (a sign-in service, not rebuilt): achievements are kept on the signed-in client.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class Games {
    public static final Object API = new Object();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private Games() {}

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static final class Achievements {
        private Achievements() {}

        /**
         * Only adds to the client's set here; Play Games records the unlock on its service.
         */
        public static void unlock(GoogleApiClient client, String id) {
            client.unlockedAchievements.add(id);
        }

        /** The achievements screen, carrying the unlocked ids. */
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                    .putStringArrayListExtra("unlocked", new ArrayList<>(client.unlockedAchievements));
        }
    }
}
