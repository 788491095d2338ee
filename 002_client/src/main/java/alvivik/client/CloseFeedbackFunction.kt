/*
 * Wraps a GameScreen receiver as a no-argument function value whose call runs closeFeedback on it.
 */
package alvivik.client

import kotlin.jvm.internal.FunctionReferenceImpl

class CloseFeedbackFunction(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GameScreen::class.java,
    "closeFeedback",
    "closeFeedback()V",
    0
), Function0<Any?> {
    override fun invoke() =
        (receiver as GameScreen).closeFeedback()
}
