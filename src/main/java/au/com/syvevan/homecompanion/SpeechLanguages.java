/*
 * Normalises language tags and picks the speech language to request. fallback gives a tag before
 * any model list is known, and installed chooses from the tags the service reports as installed.
 * Both treat "auto" as "follow the device locale", but limited to English.
 */
package au.com.syvevan.homecompanion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Resolves speech-recognition language tags. */
final class SpeechLanguages {
    /**
     * Underscores become hyphens first so Android-style tags parse: "en_au" becomes "en-AU".
     */
    static String canonical(String tag) { return Locale.forLanguageTag(tag.replace('_', '-')).toLanguageTag(); }

    static String fallback(String selected, String device) {
        if (!"auto".equals(selected)) return canonical(selected);
        // With "auto", an English device locale is kept and anything else becomes en-US. A device
        // of "fr-FR" gives "en-US", while "en-AU" stays "en-AU".
        String dev = canonical(device);
        return dev.toLowerCase(Locale.ROOT).startsWith("en-") ? dev : "en-US";
    }

    /** Picks an installed offline model for the selected language, or null if none fits. */
    static String installed(String selected, String device, List<String> installedTags) {
        List<String> installed = new ArrayList<>();
        for (String tag : installedTags) installed.add(canonical(tag));
        if (!"auto".equals(selected)) {
            String wanted = canonical(selected);
            for (String tag : installed) if (tag.equalsIgnoreCase(wanted)) return tag;
            return null;  // explicit choice is never silently substituted
        }
        String dev = canonical(device);
        // The automatic order is the device tag (only if it is English), then en-AU, en-US and
        // en-GB. With device "de-DE" and installed [de-DE, en-IN, en-GB], this loop returns
        // "en-GB".
        for (String target : Arrays.asList(dev, "en-AU", "en-US", "en-GB")) {
            for (String tag : installed) {
                if (tag.toLowerCase(Locale.ROOT).startsWith("en-") && tag.equalsIgnoreCase(target)) {
                    return tag;
                }
            }
        }
        // If no preferred tag is installed, the first English tag in the service's order wins, so
        // [en-IN] yields "en-IN".
        for (String tag : installed) {
            if (tag.toLowerCase(Locale.ROOT).startsWith("en-")) return tag;
        }
        return null;
    }
}
