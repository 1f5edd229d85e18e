package com.velvovia.vpn.config;

import java.io.Serializable;

/**
 * One page from the browser history.
 */
public class VisitedWebsite implements Serializable {
    public String url;
    public String title;
    public long lastVisit;
    /**
     * loadVisited asks only for rows with visits above zero, newest lastVisit first.
     */
    public int visits;
}
