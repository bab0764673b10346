package dev.lanmerel.runtime.compose

/**
 * Adapter for a non-composable Kotlin constructor.
 *
 * Unlike [KBCComposableConstructorAdapter], [construct] is invoked outside of
 * composition.
 */
public class KBCConstructorAdapter(
    override val id: Short,
    override val fqName: String,
    override val paramCount: Int,
    private val construct: (KBCParamSet) -> Any?,
) : KBCConstructorAdapterBase() {

    /**
     * A plain call usable outside composition; the lambda's result, null included, is returned.
     */
    public fun construct(params: KBCParamSet): Any? = construct.invoke(params)
}
