package ag.leonardo.commons.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Intermediate object providing configurable resolution of a property value from
 * system properties, environment variables, and configuration files.
 * <p>
 * This object is returned by {@link ConfigLoader#resolve(String)} and allows
 * fluent configuration of resolution behavior before retrieving the value.
 * <p>
 * Example usage:
 * <pre>{@code
 * config.resolve("MY_PROP")
 *     .asString();
 * }</pre>
 * <p>
 * Example with custom options:
 * <pre>{@code
 * // Only check system/env, skip properties files
 * config.resolve("java.version")
 *     .fromSystemOnly()
 *     .asString();
 *
 * // Only check properties files, skip system/env
 * config.resolve("internal.setting")
 *     .fromFileOnly()
 *     .asBoolean();
 * }</pre>
 * <p>
 * Example with preferSystem strategy:
 * <pre>{@code
 * // A system property takes precedence over the files
 * # leonardo.properties
 * # leonardo.report.label=report
 *
 * System.setProperty("report.label", "provisional");
 * config.resolve("report.label")
 *     .preferSystem()
 *     .asString();
 * }</pre>
 *
 * @param key the property key (or environment-variable name) to resolve
 * @param fileProperties the configuration sources to search when not using system-only strategy
 * @param strategy the strategy that determines which sources are queried and in which order
 * @param caseSensitivity whether allowed or disallowed string values are compared ignoring case (default SENSITIVE)
 * @param trimming  whether to trim leading and trailing whitespaces from a value before parsing it (default PRESERVE)
 * @param variableExpansion whether to expand variables within a value before parsing it (default DISABLED)
 */
public record PropertyResolution(String key, List<Configuration.PropertiesWithSource> fileProperties,
                                 PropertyResolution.ResolutionStrategy strategy,
                                 PropertyResolution.CaseSensitivity caseSensitivity,
                                 PropertyResolution.Trimming trimming,
                                 PropertyResolution.VariableExpansion variableExpansion) {

    /**
     * Strategies for resolving property values that control the order in which
     * sources (system properties/environment variables vs configuration files)
     * are queried.
     */
    public enum ResolutionStrategy {
        /**
         * Search system properties and environment variables only.
         * Configuration files are ignored.
         */
        SYSTEM_ONLY,

        /**
         * Search all configuration files sequentially in the order they were provided
         * to the loader. System properties and environment variables are ignored.
         * Returns the first match found.
         */
        FILE_ONLY,

        /**
         * Search system properties and environment variables first.
         * If no match is found, fall back to searching configuration files sequentially.
         */
        PREFER_SYSTEM
    }

    /**
     * Options to handle case sensitivity when a string value is compared against a list
     * of allowed or disallowed values ({@link #asStringIn(String...)},
     * {@link #asStringNotIn(String...)}).
     */
    public enum CaseSensitivity {
        SENSITIVE,
        INSENSITIVE
    }

    /**
     * Options to handle trimming of values. It is often necessary to trim
     * whitespaces when fetching a value as it may hold surrounding whitespaces.
     */
    public enum Trimming {
        /**
         * Preserve all input formatting from the found value.
         */
        PRESERVE,

        /**
         * Remove leading and trailing whitespaces from the found value.
         */
        TRIM
    }

    /**
     * Options to handle variable expansion within property values. This is useful for
     * properties that reference other values dynamically, such as
     * {@code ${lop.base.dir}/logs}, then <code>${user.home}/daily.log</code>.
     */
    public enum VariableExpansion {
        /**
         * Return the value preserving all input formatting and variables.
         */
        DISABLED,

        /**
         * Expand variables within a found value based on the provided syntax.
         * Variables are searched for in system properties, then environment variables,
         * then other configuration files.
         */
        ENABLED
    }

    /**
     * Data types used to generate descriptive log statements.
     */
    public enum ValueType {
        STRING("String"),
        BOOLEAN("Boolean"),
        INTEGER("Integer"),
        DOUBLE("Double"),
        LONG("Long");

        private final String name;

        /**
         * Java default representation of a data type.
         *
         * @param typeName Default Java representation of the type.
         */
        ValueType(String typeName) {
            this.name = typeName;
        }
    }

    /**
     * A function that validates whether a parsed value is acceptable, using a list of
     * allowed or disallowed values.
     */
    @FunctionalInterface
    private interface Validator<T> {
        Optional<T> validate(T value, T[] list, boolean notIn);
    }

    /**
     * Convenience constructor for a list of file properties. Defaults
     * to SENSITIVE, PRESERVE, and DISABLED.
     *
     * @param key             The property key to resolve.
     * @param fileProperties  The file-based properties to search.
     * @param strategy         The resolution ordering as defined by the enum ResolutionStrategy in this class.
     */
    PropertyResolution(String key, List<Configuration.PropertiesWithSource> fileProperties, ResolutionStrategy strategy) {
        this(key, fileProperties, strategy, CaseSensitivity.SENSITIVE, Trimming.PRESERVE, VariableExpansion.DISABLED);
    }

    /**
     * Convenience constructor accepting a single Properties object. Wraps it
     * into the PropertiesWithSource structure with source "file".
     *
     * @param key            The property key to resolve.
     * @param fileProperties The configuration files to search.
     * @param strategy         The resolution ordering as defined by the enum ResolutionStrategy in this class.
     */
    public PropertyResolution(String key, Properties fileProperties, ResolutionStrategy strategy) {
        this(key, List.of(new Configuration.PropertiesWithSource(fileProperties, "file")), strategy, CaseSensitivity.SENSITIVE, Trimming.PRESERVE, VariableExpansion.DISABLED);
    }

    /**
     * Configure this resolution to search system properties and environment variables only.
     * Configuration files will not be consulted.
     *
     * @return a new PropertyResolution configured for system-only search
     */
    public PropertyResolution fromSystemOnly() {
        return new PropertyResolution(key, fileProperties, ResolutionStrategy.SYSTEM_ONLY, caseSensitivity, trimming, variableExpansion);
    }


    /**
     * Configure this resolution to search all configuration files sequentially
     * in the order they were provided to the loader. System properties and environment
     * variables will not be consulted by this instance.
     *
     * @return a new PropertyResolution configured for configuration file search
     */
    public PropertyResolution fromFileOnly() {
        return new PropertyResolution(key, fileProperties, ResolutionStrategy.FILE_ONLY, caseSensitivity, trimming, variableExpansion);
    }

    /**
     * Configure this resolution to search system properties and environment variables first,
     * and fall back to configuration files if nothing is found there.
     *
     * @return a new PropertyResolution configured with the PREFER_SYSTEM strategy
     */
    public PropertyResolution preferSystem() {
        return new PropertyResolution(key, fileProperties, ResolutionStrategy.PREFER_SYSTEM, caseSensitivity, trimming, variableExpansion);
    }

    /**
     * Case insensitive matching as defined by {@link CaseSensitivity#INSENSITIVE}.
     *
     * @return a new instance configured to ignore case
     */
    public PropertyResolution ignoreCase() {
        return new PropertyResolution(key, fileProperties, strategy, CaseSensitivity.INSENSITIVE, trimming, variableExpansion);
    }

    /**
     * Configure this resolution to trim leading and trailing whitespaces
     * from the value before processing.
     *
     * @return a new PropertyResolution configured to trim values
     */
    public PropertyResolution trim() {
        return new PropertyResolution(key, fileProperties, strategy, caseSensitivity, Trimming.TRIM, variableExpansion);
    }

    /**
     * Configure this resolution to expand variables within the value.
     * Variables can reference system properties, environment variables,
     * or configuration files.
     *
     * @return a new PropertyResolution configured to expand variables
     */
    public PropertyResolution expandVariables() {
        return new PropertyResolution(key, fileProperties, strategy, caseSensitivity, trimming, VariableExpansion.ENABLED);
    }

    /**
     * Resolves the property value as a String.
     *
     * @return an Optional containing the resolved String, or empty if not found
     */
    public Optional<String> asString() {
        return parseValue(String::valueOf, ValueType.STRING.name);
    }

    /**
     * Resolves the property value as a String only if it is found within the given list.
     *
     * @param list the array of allowed values
     * @return an Optional containing the matching String if found, or empty otherwise
     */
    public Optional<String> asStringIn(final String... list) {
        return parseAndValidate(String::valueOf, ValueType.STRING.name, list, this::validateString, false);
    }

    /**
     * Resolves the property value as a String only if it is NOT found within the given list.
     *
     * @param list the array of values to exclude
     * @return an Optional containing the String if it differs from all list items, or empty otherwise
     */
    public Optional<String> asStringNotIn(final String... list) {
        return parseAndValidate(String::valueOf, ValueType.STRING.name, list, this::validateString, true);
    }

    /**
     * Resolves the property value as a Boolean.
     *
     * @return an Optional containing the resolved Boolean, or empty if not found
     */
    public Optional<Boolean> asBoolean() {
        return parseValue(Boolean::parseBoolean, ValueType.BOOLEAN.name);
    }

    /**
     * Resolves the property value as a Boolean only if it is found within the given list.
     *
     * @param list the array of allowed values
     * @return an Optional containing the matching Boolean if found, or empty otherwise
     */
    public Optional<Boolean> asBooleanIn(final Boolean... list) {
        return parseAndValidate(Boolean::parseBoolean, ValueType.BOOLEAN.name, list, PropertyResolution::validateList, false);
    }

    /**
     * Resolves the property value as a Boolean only if it is NOT found within the given list.
     *
     * @param list the array of values to exclude
     * @return an Optional containing the Boolean if it differs from all list items, or empty otherwise
     */
    public Optional<Boolean> asBooleanNotIn(final Boolean... list) {
        return parseAndValidate(Boolean::parseBoolean, ValueType.BOOLEAN.name, list, PropertyResolution::validateList, true);
    }

    /**
     * Resolves the property value as an Integer.
     *
     * @return an Optional containing the resolved Integer, or empty if not found or invalid
     */
    public Optional<Integer> asInt() {
        return parseValue(Integer::parseInt, ValueType.INTEGER.name);
    }

    /**
     * Resolves the property value as an Integer only if it is found within the given list.
     *
     * @param list the array of allowed values
     * @return an Optional containing the matching Integer if found, or empty otherwise
     */
    public Optional<Integer> asIntIn(final Integer... list) {
        return parseAndValidate(Integer::parseInt, ValueType.INTEGER.name, list, PropertyResolution::validateList, false);
    }

    /**
     * Resolves the property value as an Integer only if it is NOT found within the given list.
     *
     * @param list the array of values to exclude
     * @return an Optional containing the Integer if it differs from all list items, or empty otherwise
     */
    public Optional<Integer> asIntNotIn(final Integer... list) {
        return parseAndValidate(Integer::parseInt, ValueType.INTEGER.name, list, PropertyResolution::validateList, true);
    }

    /**
     * Resolves the property value as a Double.
     *
     * @return an Optional containing the resolved Double, or empty if not found or invalid
     */
    public Optional<Double> asDouble() {
        return parseValue(Double::parseDouble, ValueType.DOUBLE.name);
    }

    /**
     * Resolves the property value as a Double only if it is found within the given list.
     *
     * @param list the array of allowed values
     * @return an Optional containing the matching Double if found, or empty otherwise
     */
    public Optional<Double> asDoubleIn(final Double... list) {
        return parseAndValidate(Double::parseDouble, ValueType.DOUBLE.name, list, PropertyResolution::validateList, false);
    }

    /**
     * Resolves the property value as a Double only if it is NOT found within the given list.
     *
     * @param list the array of values to exclude
     * @return an Optional containing the Double if it differs from all list items, or empty otherwise
     */
    public Optional<Double> asDoubleNotIn(final Double... list) {
        return parseAndValidate(Double::parseDouble, ValueType.DOUBLE.name, list, PropertyResolution::validateList, true);
    }

    /**
     * Resolves the property value as a Long.
     *
     * @return an Optional containing the resolved Long, or empty if not found or invalid
     */
    public Optional<Long> asLong() {
        return parseValue(Long::parseLong, ValueType.LONG.name);
    }

    /**
     * Resolves the property value as a Long only if it is found within the given list.
     *
     * @param list the array of allowed values
     * @return an Optional containing the matching Long if found, or empty otherwise
     */
    public Optional<Long> asLongIn(final Long... list) {
        return parseAndValidate(Long::parseLong, ValueType.LONG.name, list, PropertyResolution::validateList, false);
    }

    /**
     * Resolves the property value as a Long only if it is NOT found within the given list.
     *
     * @param list the array of values to exclude
     * @return an Optional containing the Long if it differs from all list items, or empty otherwise
     */
    public Optional<Long> asLongNotIn(final Long... list) {
        return parseAndValidate(Long::parseLong, ValueType.LONG.name, list, PropertyResolution::validateList, true);
    }

    /**
     * Parses resolved value using a parser function.
     *
     * @param parser   function to parse string to type T
     * @param typeName name of the type for log messages
     * @param <T>      the target type
     * @return Optional with parsed value, or empty if not found or unparseable
     */
    private <T> Optional<T> parseValue(Function<String, T> parser, String typeName) {
        return resolveValue().flatMap(resolved -> resolved.map((value, sourceType, sourceName) -> {
            try {
                String processedValue = value;

                // Apply variable expansion if enabled
                if (variableExpansion == VariableExpansion.ENABLED) {
                    // Expansion runs before trimming, so whitespace brought in by a substituted
                    // value is also removed when TRIM is set.
                    processedValue = expandVariablesInValue(processedValue, 0);
                }

                // Apply trimming if enabled
                if (trimming == Trimming.TRIM) {
                    processedValue = processedValue.trim();
                }

                // Final value after all transformations
                String finalValue = processedValue;

                T result = parser.apply(processedValue);
                // Only file sources name their origin. A system value logs simply as SYSTEM.
                String sourceDetail = sourceType == ResolutionSource.FILE && sourceName != null
                        ? sourceType.name() + "[" + sourceName + "]"
                        : sourceType.name();
                LOGGER.debug("Resolved {} [{}={}] from {}", ()-> typeName, () -> key, () -> ConfigCommon.safelyLogItem(key,finalValue), () -> sourceDetail);
                return Optional.of(result);
            } catch (NumberFormatException e) {
                LOGGER.debug("[{}] failed to parse as {}: {}", ()-> key, ()-> typeName, ()-> ConfigCommon.safelyLogItem(key,value));
                return Optional.empty();
            }
        }));
    }

    /**
     * Parses a value and tests it against a list of allowed or disallowed values.
     *
     * @param parser   function to parse string to type T
     * @param typeName name of the type for log messages
     * @param list     array of values to check
     * @param tester   the validator implementation
     * @param notIn    true to apply logical NOT to list items
     * @param <T>      the target type
     * @return Optional with the matching parsed value, or empty if not found
     */
    private <T> Optional<T> parseAndValidate(Function<String, T> parser, String typeName, T[] list, Validator<T> tester, boolean notIn) {
        Optional<T> parsed = parseValue(parser, typeName);
        // An empty allow or deny list disables validation and returns the parsed value unchanged.
        if (parsed.isEmpty() || list.length == 0) {
            return parsed;
        }

        T value = parsed.get();
        // or() runs only when the validator rejects the value, so the warning is logged just for a
        // rejection.
        return tester.validate(value, list, notIn).or(() -> {
            String message = notIn
                    ? "[{}] resolved to value '{}' but is contained in disallowed list ({}), returning empty Optional."
                    : "[{}] resolved to value '{}' but is not contained in allowed list ({}), returning empty Optional.";

            LOGGER.warn(message, () -> key, () -> value, () -> String.join(", ", Arrays.stream(list).map(String::valueOf).toList()));
            return Optional.empty();
        });
    }

    /**
     * Specialized for String as it supports case insensitivity and trimming of the
     * list items, following {@link PropertyResolution#caseSensitivity} and
     * {@link PropertyResolution#trimming}.
     */
    private Optional<String> validateString(String value, String[] list, boolean notIn) {
        // Handle trimming
        String effectiveValue = trimming == Trimming.TRIM ? value.trim() : value;

        for (String item : list) {
            // Handle trimming for list items as well
            String effectiveItem = trimming == Trimming.TRIM ? item.trim() : item;

            // Handle case insensitivity
            boolean matches = (caseSensitivity == CaseSensitivity.INSENSITIVE)
                    ? effectiveItem.equalsIgnoreCase(effectiveValue)
                    : effectiveItem.equals(effectiveValue);

            if (matches) {
                // Match found.
                // If notIn is true, we are a failure (return empty).
                // If notIn is false, we are a success (return the item).
                return notIn ? Optional.empty() : Optional.of(item);
            }
        }

        // --- No Match Found ---
        // If notIn is true, we have successfully excluded a list, so return the *original* value.
        // If notIn is false, we failed to find a match, so return empty.
        return notIn ? Optional.of(value) : Optional.empty();
    }

    /**
     * Generic validator for any type that implements {@code equals}.
     *
     * @param value   the resolved value
     * @param list    array of comparison items
     * @param notIn   true to apply logical NOT to list items
     * @param <T>     the type
     * @return Optional with the matching value, or empty
     */
    private static <T> Optional<T> validateList(T value, T[] list, boolean notIn) {
        for (T item : list) {
            // Calls equals on the list item, so a null element in the list throws
            // NullPointerException.
            if (item.equals(value)) {
                // Match found.
                // If notIn is true, we are a failure (return empty).
                // If notIn is false, we are a success (return the value).
                return notIn ? Optional.empty() : Optional.of(value);
            }
        }

        // --- No Match Found ---
        // If notIn is true, we have successfully excluded the list, so return the value.
        // If notIn is false, we failed to find a match, so return empty.
        return notIn ? Optional.of(value) : Optional.empty();
    }

    /**
     * Logger instance for this class.
     */
    private static final Logger LOGGER = LogManager.getLogger(PropertyResolution.class);

    /**
     * Cache of system property/environment variable keys already converted to their
     * uppercase underscore-separated environment variable name.
     */
    private static final Map<String, String> ENV_VARIABLE_NAMES = new ConcurrentHashMap<>();

    /**
     * Pattern to match variable references in property values.
     * Supports:
     * - ${variable.name} syntax (generic)
     * Note that system %environment% variables are also supported.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]+)}|%([^%]+)%");

    /** Boundary between a lowercase character and the uppercase character that follows it. */
    private static final Pattern LOWER_UPPER = Pattern.compile("([a-z])([A-Z])");

    /** Boundary between an uppercase character and an uppercase character followed by a lowercase one. */
    private static final Pattern UPPER_UPPER_LOWER = Pattern.compile("([A-Z])([A-Z][a-z])");

    /** Boundary between a letter and a digit. */
    private static final Pattern LETTER_DIGIT = Pattern.compile("([A-Za-z])([0-9])");

    /** Boundary between a digit and a letter. */
    private static final Pattern DIGIT_LETTER = Pattern.compile("([0-9])([A-Za-z])");


    /**
     * Represents the source from which a value was resolved.
     */
    private enum ResolutionSource {
        SYSTEM,
        FILE
    }

    /**
     * Internal record to hold the resolved value and its source.
     *
     * @param value            the resolved property value
     * @param sourceType       whether it came from system or file
     * @param sourceName       optional source name (e.g., config filename) when from file
     */
    private record ResolveResult(String value, ResolutionSource sourceType, String sourceName) {
        /**
         * Maps the result using a TriFunction receiving value, source type, and source name.
         */
        <R> R map(TriFunction<String, ResolutionSource, String, R> mapper) {
            return mapper.apply(value, sourceType, sourceName);
        }
    }

    /**
     * Functional interface for TriFunction.
     */
    @FunctionalInterface
    private interface TriFunction<T, U, V, R> {
        R apply(T t, U u, V v);
    }

    /**
     * Expands variable references in the given value.
     * Supports ${variable.name} and %VARIABLE_NAME% syntax.
     * Looks up variables in this order:
     * 1. System properties and environment variables
     * 2. Configuration files
     * Recursion stops when all variables are resolved or max depth is reached.
     *
     * @param value the value potentially containing variable references
     * @param depth current recursion depth (to prevent infinite loops)
     * @return the value with variables expanded
     */
    private String expandVariablesInValue(String value, int depth) {
        // Depth counts nesting, not the number of variables. Levels 0 to 10 expand, and beyond
        // that the raw text is returned, which stops self-references such as a=${a}.
        if (depth > 10) { // Prevent infinite recursion
            LOGGER.warn("Variable expansion depth limit reached for key [{}], stopping recursion", key);
            return value;
        }

        // Group 1 holds ${name} and group 2 holds %name%. Exactly one group is set for each match.
        Matcher matcher = VARIABLE_PATTERN.matcher(value);
        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            String varName;
            String fallback;

            // Determine fallback and variable name based on which group matched
            if (matcher.group(1) == null) {
                varName = matcher.group(2);
                // An unresolved variable is put back in its original syntax, so the text stays
                // readable and later expansion passes see it again.
                fallback = "%" + varName + "%";
            } else {
                varName = matcher.group(1);
                fallback = "${" + varName + "}";
            }

            // Resolve from system properties, environment variables, then configuration files
            String replacement = resolveVariable(varName, fallback);
            // A fallback that is put back is matched again one level deeper. An unresolved
            // variable therefore recurses until the depth limit, which logs a warning.
            String expandedReplacement = expandVariablesInValue(replacement, depth + 1);
            // quoteReplacement stops '$' and '\' in the replacement value from being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(expandedReplacement));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Variable resolution for $ and % syntax
     *
     * @param varName the variable name to look up
     * @param fallback the fallback value if variable cannot be resolved
     * @return the resolved value or fallback
     */
    private String resolveVariable(String varName, String fallback) {
        String systemValue = resolveSystemPropertyOrEnv(varName);
        if (systemValue != null) {
            return systemValue;
        }

        // File lookup uses the raw variable name only, with no environment-style conversion, and
        // takes the first file that defines it.
        return fileProperties.stream()
                .map(pws -> pws.properties().getProperty(varName))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(fallback);
    }

    /**
     * Resolves the property value based on the configured strategy, without
     * applying any post-processing (such as trimming or variable expansion).
     *
     * @return an Optional containing the resolved string value, or empty if not found
     */
    private Optional<ResolveResult> resolveValue() {
        return switch (strategy) {
            case SYSTEM_ONLY -> resolveFromSystem();
            case FILE_ONLY -> resolveFromFile();
            // Stops at the first strategy that finds a value: a system property or environment
            // variable hides every file value, even an empty string.
            case PREFER_SYSTEM -> resolveFromSystem().or(this::resolveFromFile);
        };
    }

    /**
     * Resolves from system properties and environment variables only.
     */
    private Optional<ResolveResult> resolveFromSystem() {
        // A value found in the system never carries a source name. The null marks SYSTEM in the
        // debug log.
        return Optional.ofNullable(resolveSystemPropertyOrEnv(key))
                .map(value -> new ResolveResult(value, ResolutionSource.SYSTEM, null));
    }

    /**
     * Resolves from configuration files only (sequentially in provided order).
     */
    private Optional<ResolveResult> resolveFromFile() {
        // Files are searched in the order given to the loader, so the first source holding the key
        // wins.
        return fileProperties.stream()
                .filter(pws -> pws.properties().getProperty(key) != null)
                .findFirst()
                .map(pws -> new ResolveResult(
                        pws.properties().getProperty(key),
                        ResolutionSource.FILE,
                        pws.sourceName()
                ));
    }

    /**
     * Resolves a property value from system properties or environment variables.
     * <p>
     * This method first looks up the given {@code key} as a system property, then as an
     * environment variable. If no value is found, the key is converted into its environment
     * variable format and looked up the same way, unless it only differs from the key by case.
     * If still nothing is found, {@code null} is returned.
     *
     * @param key the property or environment variable key to resolve
     * @return the resolved value if found in system properties or environment variables,
     *         or {@code null} if no value exists in the environment
     */
    private String resolveSystemPropertyOrEnv(final String key) {
        // The exact key is tried first, then its derived name, for example "avatar.rules.relax" as
        // AVATAR_RULES_RELAX. Each name is checked as a system property before the environment.
        return lookupSystemPropertyOrEnv(key)
                .or(() -> {
                    String envKey = toEnvVariableName(key);
                    // Skip the second lookup when the derived name equals the key ignoring case.
                    return envKey.equalsIgnoreCase(key) ? Optional.empty() : lookupSystemPropertyOrEnv(envKey);
                })
                .orElse(null);
    }

    /**
     * Looks up a key first as a system property, then as an environment variable.
     *
     * @param key the key to look up
     * @return an Optional containing the value if found in system properties or environment
     */
    private static Optional<String> lookupSystemPropertyOrEnv(final String key) {
        return Optional.ofNullable(System.getProperty(key))
                .or(() -> Optional.ofNullable(System.getenv(key)));
    }

    /**
     * Converts a configuration key into its associated environment variable name, by
     * replacing dots and dashes with underscores, inserting underscores at camel case and
     * letter/digit boundaries, and converting it to uppercase.
     *
     * @param key the key to transform
     * @return the environment variable name derived from the given key, e.g.
     *         avatar.rules.relax => AVATAR_RULES_RELAX
     */
    static String toEnvVariableName(final String key) {
        // Memoizes the conversion per key. The map only grows, by one entry for each distinct key
        // or variable name resolved.
        return ENV_VARIABLE_NAMES.computeIfAbsent(key, PropertyResolution::buildEnvVariableName);
    }

    /**
     * The order of steps matters: separators are replaced first, then the camel-case splits, then
     * the letter/digit splits. For example, "maxHTTPRetries2x" becomes "max_HTTP_Retries_2_x" and
     * then "MAX_HTTP_RETRIES_2_X".
     */
    private static String buildEnvVariableName(final String key) {
        String result = key.replace('.', '_').replace('-', '_');
        result = LOWER_UPPER.matcher(result).replaceAll("$1_$2");
        // Splits an acronym from the following word: "HTTPServer" becomes "HTTP_Server".
        result = UPPER_UPPER_LOWER.matcher(result).replaceAll("$1_$2");
        result = LETTER_DIGIT.matcher(result).replaceAll("$1_$2");
        result = DIGIT_LETTER.matcher(result).replaceAll("$1_$2");
        return result.toUpperCase();
    }

}
