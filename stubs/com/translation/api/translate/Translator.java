/*
 * Stand-in for the client of the online translation service, which can't be had here. It uses no
 * network: each word of the given texts comes back as one candidate marked with the target
 * language, e.g. "good morning" to GERMAN gives "good (german)" and "morning (german)".
 */
package com.translation.api.translate;

import com.translation.api.language.TranslationLanguage;

import java.util.ArrayList;
import java.util.List;

public class Translator {

    private static String key;

    /** Sets the service key; a translation asked for without one fails. */
    public static void setKey(String serviceKey) {
        key = serviceKey;
    }

    /** Returns at most max candidates for the texts, translated from one language to the other. */
    public static String[] translate(String[] texts, TranslationLanguage from, TranslationLanguage to, String max)
            throws Exception {
        if (key == null || from == null || to == null) {
            throw new IllegalArgumentException("translation needs a key and two languages");
        }
        int limit = Integer.parseInt(max);
        List<String> candidates = new ArrayList<String>();
        for (String text : texts) {
            for (String word : text.trim().split("\\s+")) {
                if (!word.isEmpty() && candidates.size() < limit) {
                    candidates.add(word + " (" + to.name().toLowerCase() + ")");
                }
            }
        }
        return candidates.toArray(new String[0]);
    }
}
