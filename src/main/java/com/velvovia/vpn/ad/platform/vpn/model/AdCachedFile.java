/*
 * Serializable holder for an ad's file on disk, whose existence the ad screen checks before
 * counting an install click.
 */
package com.velvovia.vpn.ad.platform.vpn.model;

import java.io.File;
import java.io.Serializable;

public class AdCachedFile implements Serializable {
    public File file;
}
