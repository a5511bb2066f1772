package com.tencent.imsdk.android.tools;

import java.util.UUID;

/** Sequence id that ties the event reports of one SDK session together. */
public class SeqIdGenerator {
    private static final SeqIdGenerator sInstance = new SeqIdGenerator();
    private String mCurrentSeqId;

    public static SeqIdGenerator getInstance() {
        return sInstance;
    }

    public synchronized String getCurrentSeqId() {
        if (mCurrentSeqId == null) {
            mCurrentSeqId = UUID.randomUUID().toString();
        }
        return mCurrentSeqId;
    }
}
