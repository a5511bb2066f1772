// Stand-in for Play Games Services v2's AchievementEntity (play-services-games-v2): one
// achievement of the local player, revealed until unlocked.
package com.google.android.gms.games.achievement;

public class AchievementEntity implements Achievement {
    private final String mId;
    private final String mName;
    private final String mDescription;
    private final int mType;
    private final int mTotalSteps;
    private final long mXpValue;
    private int mState = STATE_REVEALED;
    private int mCurrentSteps;

    public AchievementEntity(String id, String name, String description, int type, int totalSteps, long xpValue) {
        mId = id;
        mName = name;
        mDescription = description;
        mType = type;
        mTotalSteps = totalSteps;
        mXpValue = xpValue;
    }

    /**
     * The real library's entities have no unlock or increment methods. Here the client's immediate
     * calls change the entity in place.
     */
    public void unlock() {
        mState = STATE_UNLOCKED;
    }

    /** Adds steps up to the total; reaching it unlocks. Returns whether it is unlocked. */
    public boolean increment(int numSteps) {
        mCurrentSteps = Math.min(mTotalSteps, mCurrentSteps + numSteps);
        if (mCurrentSteps >= mTotalSteps) {
            unlock();
        }
        return mState == STATE_UNLOCKED;
    }

    @Override
    public String getAchievementId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public long getXpValue() {
        return mXpValue;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public int getTotalSteps() {
        return mTotalSteps;
    }

    @Override
    public int getCurrentSteps() {
        return mCurrentSteps;
    }
}
