package net.dorrilin.common;

/**
 * The keys of the values kept by {@link SettingsManager}
 */
public enum Setting {
    /**
     * Each constant's name is its preference key, so renaming one loses the value already stored.
     */
    BatchLanguages,
    BatchPermissions,
    BatchDefaultLanguage,
    BatchPriorities,
    BatchTranslateEnabled,
    BatchIgnoreBlackoutEnabled,
    BatchBlackoutStartTime,
    BatchBlackoutDuration,
    PebClient
}
