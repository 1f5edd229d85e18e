// Stand-in for the Facebook Audience Network SDK's Ad: the ad that a listener callback is about.
package com.facebook.ads;

public interface Ad {
}
