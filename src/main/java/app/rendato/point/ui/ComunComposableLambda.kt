/*
 * Bundles fixed arguments for comunComposable into one object that can be called with a Composer
 * and an Int. Each call hands these same values back to that function, so every invocation sees
 * the state and callbacks captured when the object was built.
 */
package app.rendato.point.ui

import androidx.compose.runtime.Composer
import app.rendato.point.device.MedioDeCobro

/**
 * Lambda que reenvía a [comunComposable] los valores capturados junto con el
 * [Composer] y el entero recibidos.
 */
class ComunComposableLambda(
    private val cobrando: Boolean,
    private val pagoManual: Boolean,
    private val pagoEnCurso: Boolean,
    private val total: Double,
    private val recibido: Double,
    private val puntosPendientes: Boolean,
    private val medio: MedioDeCobro,
    private val cobrar: () -> Unit,
    private val devolviendo: Boolean,
    private val onMedio: (MedioDeCobro) -> Unit,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * The Int received here is passed after the stored changed and defaults, so each call supplies
     * its own value alongside the stored ones.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Argument order must match comunComposable's parameters exactly: several neighbours share
        // a type (Boolean, Double), so a swap would still compile.
        comunComposable(
            cobrando,
            pagoManual,
            pagoEnCurso,
            total,
            recibido,
            puntosPendientes,
            medio,
            cobrar,
            devolviendo,
            onMedio,
            changed,
            defaults,
            composer,
            force,
        )
    }
}
