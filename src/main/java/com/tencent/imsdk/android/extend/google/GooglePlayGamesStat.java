/*
 * Builder gathers one event's fields through chained setters, and report() writes them as a single
 * debug line through IMLogger. The cost covers the span from the builder's construction to
 * report().
 */
package com.tencent.imsdk.android.extend.google;

import android.content.Context;
import android.os.SystemClock;

import com.tencent.imsdk.android.tools.log.IMLogger;

/** Play Games events, reported to the same SDK log as the InnerStat events. */
public class GooglePlayGamesStat {

    public static class Builder {
        private final String mPackageName;
        /**
         * elapsedRealtime does not jump with wall-clock changes. Built at 1000 and reported at
         * 1350, the cost is 350ms.
         */
        private final long mStart = SystemClock.elapsedRealtime();
        private String mEventType;
        private boolean mResult;
        private int mErrorCode;
        private int mThirdCode;
        /**
         * -1 marks a status that was never set. Unset result is false, unset codes are 0, and an
         * unset player id prints as null.
         */
        private int mPlayGamesStatus = -1;
        private String mPlayerId;

        public Builder(Context context) {
            mPackageName = context.getPackageName();
        }

        public Builder setEventType(String eventType) {
            mEventType = eventType;
            return this;
        }

        public Builder setResult(boolean result) {
            mResult = result;
            return this;
        }

        /**
         * Both codes are always set together, so a thirdCode can't be logged without its SDK code.
         */
        public Builder setErrorCode(int imsdkCode, int thirdCode) {
            mErrorCode = imsdkCode;
            mThirdCode = thirdCode;
            return this;
        }

        /** 0: interactive sign-in, 1: restored from an earlier login. */
        public Builder setPlayGamesStatus(int status) {
            mPlayGamesStatus = status;
            return this;
        }

        public Builder setPlayerId(String playerId) {
            mPlayerId = playerId;
            return this;
        }

        public void report() {
            IMLogger.d("event " + mEventType + " result=" + mResult + " errorCode=" + mErrorCode
                    + " thirdCode=" + mThirdCode + " status=" + mPlayGamesStatus + " playerId=" + mPlayerId
                    + " cost=" + (SystemClock.elapsedRealtime() - mStart) + "ms app=" + mPackageName);
        }
    }
}
