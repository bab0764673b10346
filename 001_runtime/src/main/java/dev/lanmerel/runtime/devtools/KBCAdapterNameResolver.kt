package dev.lanmerel.runtime.devtools

/**
 * Interface for resolving KBC bundle IDs to human-readable names for DevTools display.
 */
public interface KBCAdapterNameResolver {
    /**
     * Each ID kind has its own method, so equal IDs may resolve differently.
     */
    public fun resolveAdapterName(id: Short): String
    public fun resolveConstructorName(id: Short): String
    public fun resolveCapabilityName(id: Short): String
}
