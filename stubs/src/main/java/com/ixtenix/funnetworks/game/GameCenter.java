// Stand-in for the game-services connector (Play Games achievements, a sign-in service that is
// not rebuilt here): no player is signed in, so achievements are not available.
package com.ixtenix.funnetworks.game;

public class GameCenter {

    public boolean areAchievementsAvailable() {
        return false;
    }
}
