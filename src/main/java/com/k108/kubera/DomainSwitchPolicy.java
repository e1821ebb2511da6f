/*
 * Sorts app route paths into two groups: busy routes such as game, recharge, withdraw and payment
 * pages, and a fixed list of routes that may be returned as they stand, with any other path
 * becoming "/".
 */
package com.k108.kubera;

import java.util.Locale;

public final class DomainSwitchPolicy {
    private DomainSwitchPolicy() {}

    public static boolean isBusyRoute(String path) {
        if (path == null) return false;
        // The check ignores case and the query, so "/Recharge/step?x=1" becomes "/recharge/step"
        // and counts as busy, while "/games" does not match "/game".
        String p = path.toLowerCase(Locale.ROOT).split("[?]", 2)[0];
        String[] busy = {"/game", "/jili-game", "/recharge", "/withdraw", "/payment"};
        for (String prefix : busy) {
            if (p.equals(prefix) || p.startsWith(prefix + "/")) return true;
        }
        return false;
    }

    public static String recoveryRoute(String path) {
        if (path == null || isBusyRoute(path)) return "/";
        // This comparison is case-sensitive, so "/VIP" falls through to "/".
        String p = path.split("[?]", 2)[0];
        String[] safe = {"/", "/profile", "/activity", "/referral", "/games", "/lucky-wheel", "/vip", "/bonus-conversion"};
        for (String route : safe) if (route.equals(p)) return route;
        return "/";
    }
}
