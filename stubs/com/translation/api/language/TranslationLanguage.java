/*
 * Stand-in for the online translation service's language list (the service itself can't be had
 * here). AUTO_DETECT is the "no language" entry; the others name the languages a deck can be
 * translated between.
 */
package com.translation.api.language;

public enum TranslationLanguage {
    AUTO_DETECT,
    ARABIC,
    BULGARIAN,
    CHINESE,
    CZECH,
    DANISH,
    DUTCH,
    ENGLISH,
    ESTONIAN,
    FINNISH,
    FRENCH,
    GERMAN,
    GREEK,
    HINDI,
    ITALIAN,
    JAPANESE,
    KOREAN,
    NORWEGIAN,
    POLISH,
    PORTUGUESE,
    RUSSIAN,
    SLOVAK,
    SPANISH,
    SWEDISH,
    THAI,
    TURKISH,
    UKRAINIAN,
    VIETNAMESE
}
