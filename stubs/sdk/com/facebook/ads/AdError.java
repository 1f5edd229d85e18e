// Stand-in for the Facebook Audience Network SDK's AdError: why an ad failed to load.
package com.facebook.ads;

public class AdError {
    private String message;

    /**
     * Carries only a message, unlike the real AdError, which has getErrorCode and getErrorMessage.
     */
    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
