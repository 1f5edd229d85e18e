// Stand-in for the DU ad SDK's AdError: why an ad failed to load.
package com.duapps.ad;

public class AdError {
    private String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
