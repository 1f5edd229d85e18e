package co.mellevel.lib.utils;

import java.io.Serializable;

/**
 * The account handed out by activation. Remaining times arrive in seconds and are kept as the
 * wall-clock ms at which they run out.
 */
public class VpnConnection implements Serializable {
    public long id;
    public String uid;
    public String token;
    public long userId;
    public long remainBytes;
    public long vipExpireTime;
    public long trialExpireTime;

    public void updateQuota(long remainBytes, long remainTime) {
        this.remainBytes = remainBytes;
        // Seconds to ms: remainTime 3600 gives now + 3,600,000. A remainTime of 0 expires at once.
        vipExpireTime = System.currentTimeMillis() + remainTime * 1000;
    }

    public void updateTrialQuota(long remainBytes, long remainTime) {
        this.remainBytes = remainBytes;
        // Same conversion as updateQuota, kept apart so trial time never overwrites paid time.
        trialExpireTime = System.currentTimeMillis() + remainTime * 1000;
    }
}
