package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable

/**
 * Adapter wrapping a constructor whose construction must run in a composable
 * context.
 *
 * The [construct] call runs inside composition, keeping the non-Compose
 * [KBCConstructorAdapter] path separate.
 */
public class KBCComposableConstructorAdapter(
    override val id: Short,
    override val fqName: String,
    override val paramCount: Int,
    private val construct: @Composable (KBCParamSet) -> Any?,
) : KBCConstructorAdapterBase() {

    /**
     * Must run inside composition; the explicit invoke picks the stored lambda, not this function.
     */
    @Composable
    public fun construct(params: KBCParamSet): Any? = construct.invoke(params)
}
