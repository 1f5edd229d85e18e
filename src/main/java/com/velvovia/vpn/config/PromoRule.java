/*
 * Represents a named on/off rule and looks rules up by key in PromoManager.promoRules. hasRule
 * reports whether any rule has the key. isRuleEnabled returns the first matching rule's flag, or
 * false when the key is absent or the list is null, so callers need hasRule to tell an absent rule
 * from a disabled one.
 */
package com.velvovia.vpn.config;

import java.io.Serializable;

public class PromoRule implements Serializable {
    public String key;
    public boolean enabled;

    public static boolean hasRule(String key) {
        if(PromoManager.promoRules != null) {
            for(int i=0; i<PromoManager.promoRules.size(); i++) {
                if(key.equals(PromoManager.promoRules.get(i).key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRuleEnabled(String key) {
        if(PromoManager.promoRules != null) {
            for(int i =0; i<PromoManager.promoRules.size(); i++) {
                PromoRule rule = PromoManager.promoRules.get(i);
                if(key.equals(rule.key)) {
                    return rule.enabled;
                }
            }
        }
        return false;
    }
}
