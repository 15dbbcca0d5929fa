/*
 * Minimal continuation types: each continuation is resumed with either a value or a Throwable, and
 * the wrappers forward that result to the continuation they hold. CreatedContinuation runs its
 * function only on the first resume. ScopedCoroutine passes results up to its parent, and
 * ScopeContinuation passes them to its owning ScopedCoroutine, which forms a chain to the
 * outermost continuation. The Restricted variants fix the context to EmptyContext.INSTANCE.
 */
package unnamed

/**
 * A Throwable passed as result means failure; anything else is the value.
 */
interface CoroutineContinuation {
    fun getContext(): Any
    fun resumeWith(result: Any?)
}

interface InterceptableContinuation : CoroutineContinuation {
    fun intercepted(): CoroutineContinuation?
}

interface BaseContinuation {
    fun create(value: CoroutineContinuation, completion: CoroutineContinuation): CoroutineContinuation
}

/**
 * One shared instance; the private constructor prevents any others.
 */
class EmptyContext private constructor() {
    companion object {
        @JvmField
        val INSTANCE = EmptyContext()
    }
}

/**
 * The first resume runs function(value, completion) and resumes completion with what it
 * returned. A Throwable goes straight to completion and the function does not run.
 */
open class CreatedContinuation(
    private val completion: CoroutineContinuation,
    private val context: Any,
    private val function: Function2<Any?, Any?, Any?>,
    private val value: CoroutineContinuation
) : CoroutineContinuation {
    /**
     * Set before the function runs, so a second resume throws "Already resumed" even if the first
     * call threw.
     */
    private var resumed = false

    override fun getContext(): Any = context

    override fun resumeWith(result: Any?) {
        if (resumed) {
            StateErrors.illegalState("Already resumed")
        }
        resumed = true
        // The function receives value and completion, and whatever it returns is forwarded as the
        // result.
        completion.resumeWith(if (result is Throwable) result else function.invoke(value, completion))
    }
}

class RestrictedCreatedContinuation(completion: CoroutineContinuation, value: CoroutineContinuation, function: Function2<Any?, Any?, Any?>) :
    CreatedContinuation(completion, EmptyContext.INSTANCE, function, value)

/**
 * Forwards every result, value or Throwable, to parent unchanged.
 */
open class ScopedCoroutine(@JvmField val context: Any, @JvmField val parent: CoroutineContinuation) : CoroutineContinuation {
    override fun getContext(): Any = context

    override fun resumeWith(result: Any?) {
        parent.resumeWith(result)
    }
}

open class ScopeContinuation(private val owner: ScopedCoroutine, private val context: Any) : CoroutineContinuation {
    override fun getContext(): Any = context

    override fun resumeWith(result: Any?) {
        owner.resumeWith(result)
    }
}

class RestrictedScopeContinuation(owner: ScopedCoroutine) : ScopeContinuation(owner, EmptyContext.INSTANCE)
