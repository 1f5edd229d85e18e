/*
 * Holds one server's list data and ranks it by measured delay and load; compareTo sorts the
 * highest score first, and getDelayLevel maps the delay to a level from 0 to 4.
 */
package co.mellevel.lib.server;

import co.mellevel.lib.utils.AccountUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerInfo implements Serializable, Comparable {
    public static final int[] SIGNS = {-1, 1};

    public String host = "";
    public boolean vip;
    public int score = 0;
    public String iconUrl = "";
    public int load = 0;
    public String country = "us";
    public int priority = 1;    //优先级
    /**
     * -1 means no measurement: getScore then counts load only and getDelayLevel returns 0.
     */
    public int delay = -1;
    public boolean enabled;

    private List<ServerEntry> entries = new ArrayList<>();

    @Override
    public int compareTo(Object o) {
        return compareScore((ServerInfo) o);
    }

    public ServerInfo() {
    }

    public ServerInfo(String country) {
        this();
        setCountry(country);
    }

    @Override
    public String toString() {
        return host + "(" + country + "), vip:" + vip + ", load:" + load + ", delay:" + delay + ", score:" + getScore();
    }

    public List<ServerEntry> getEntries() {
        return entries;
    }

    public void addEntries(List<ServerEntry> entries) {
        this.entries.addAll(entries);
    }

    /**
     * Drops every entry whose ttl is zero or less, removing through the iterator so the list can
     * change mid-loop.
     */
    public void removeExpired() {
        if (entries == null || entries.size() == 0)
            return;

        for (Iterator<ServerEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
            if (iterator.next().ttl <= 0)
                iterator.remove();
        }
    }

    /**
     * Keeps iconUrl in step with the country; assigning the public field directly skips this.
     */
    public void setCountry(String country) {
        this.country = country;
        this.iconUrl = AccountUtils.getIconUrl(country);
    }

    //延迟在 0~2000 之间时，延迟越高，分数越低（延迟 0~2000， 分数 2000~0），再加上 load（最多 500）
    //否则分数只取决于 load，load 越高，分数越高（分数 0-500）
    public int getScore() {
        // Delay 300 with load 800 scores 1700 + 500 = 2200; a delay of exactly 0 fails the test,
        // so it scores like an untested server.
        if (delay > 0 && delay <= 2000) {
            return (2000 - delay + Math.min(500, load));
        } else {
            return Math.min(500, load);
        }
    }

    public int getDelayLevel() {
        if (delay < 0)
            return 0;
        else if (delay <= 300)
            return 4;
        else if (delay <= 500)
            return 3;
        else if (delay <= 1000)
            return 2;
        else
            return 1;
    }

    /**
     * The comparison is reversed: a higher score returns -1, so sorting puts the best server
     * first, e.g. 2200 before 500.
     */
    public int compareScore(ServerInfo server) {
        int s1 = getScore();
        int s2 = server.getScore();
        return s1 > s2 ? -1 : (s1 == s2 ? 0 : 1);
    }
}
