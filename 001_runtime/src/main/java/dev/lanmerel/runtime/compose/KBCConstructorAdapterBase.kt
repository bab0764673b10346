package dev.lanmerel.runtime.compose

/**
 * Shared base for the non-composable [KBCConstructorAdapter] and the
 * `@Composable`-aware [KBCComposableConstructorAdapter].
 */
public sealed class KBCConstructorAdapterBase {
    /**
     * Sealed, so only the two constructor adapters here extend it, making a when over it
     * exhaustive.
     */
    public abstract val id: Short
    public abstract val fqName: String
    public abstract val paramCount: Int
}
