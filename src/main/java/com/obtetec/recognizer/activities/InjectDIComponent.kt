/*
 * Supplies a DIComponent on demand as a no-argument function. Each call resolves it from the Koin
 * scope of the given component callbacks, passing the qualifier and parameters through unchanged.
 */
package com.obtetec.recognizer.activities

import android.content.ComponentCallbacks
import com.obtetec.recognizer.Helpers.koin.DIComponent
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InjectDIComponent(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> DIComponent {
    override fun invoke(): DIComponent {
        return callbacks.getKoinScope().get(DIComponent::class, qualifier, parameters);
    }
}
