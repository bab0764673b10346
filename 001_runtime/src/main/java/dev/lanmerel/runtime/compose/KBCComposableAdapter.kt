package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable

/**
 * Adapter wrapping a single @Composable function.
 *
 * Symmetric with [KBCConstructorAdapter]. The two are kept separate because the
 * invocation syntax differs (@Composable lambda vs plain lambda).
 */
public class KBCComposableAdapter(
    public val id: Short,
    public val fqName: String,
    public val paramCount: Int,
    private val invoke: @Composable (KBCParamSet) -> Unit,
) {
    @Composable
    public operator fun invoke(params: KBCParamSet) {
        // Calls the stored lambda through invoke because a bare invoke(params) would pick this
        // operator and recurse.
        invoke.invoke(params)
    }
}
