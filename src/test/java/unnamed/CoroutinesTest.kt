/*
 * Checks the coroutine helpers in ReactInteropUtils with hand-built continuations. Recorder logs
 * every value it is resumed with, so a test can read back what reached a completion or a parent.
 * The tests cover three cases: unwrapping an interceptable continuation, building a coroutine from
 * either a BaseContinuation or a plain two-argument function, and running a block against a scoped
 * owner.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutinesTest {
    /** Records what it is resumed with. */
    open class Recorder(private val context: Any = EmptyContext.INSTANCE) : CoroutineContinuation {
        /**
         * Kept in call order, and a failure passed to resumeWith is stored as it is, which the
         * restricted case reads back.
         */
        val results = ArrayList<Any?>()

        override fun getContext(): Any = context

        override fun resumeWith(result: Any?) {
            results.add(result)
        }
    }

    @Test
    fun interceptedPrefersTheInterceptedForm() {
        val other = Recorder()
        // It extends Recorder, so it is itself a continuation; a null target models a continuation
        // with no intercepted form.
        class Interceptable(val target: CoroutineContinuation?) : Recorder(), InterceptableContinuation {
            override fun intercepted(): CoroutineContinuation? = target
        }
        // The intercepted form is expected when it is non-null, and the argument itself when
        // intercepted() gives null or the argument is not interceptable.
        assertSame(other, ReactInteropUtils.intercepted(Interceptable(other)))
        val withoutTarget = Interceptable(null)
        assertSame(withoutTarget, ReactInteropUtils.intercepted(withoutTarget))
        assertSame(other, ReactInteropUtils.intercepted(other))
    }

    @Test
    fun createCoroutineRunsTheFunctionOnFirstResume() {
        val value = Recorder()
        val made = Recorder()
        // It implements both BaseContinuation and Function2, and invoke throws, so the test fails
        // if createCoroutine calls the function instead of using create.
        val base = object : BaseContinuation, Function2<Any?, Any?, Any?> {
            override fun create(value: CoroutineContinuation, completion: CoroutineContinuation): CoroutineContinuation = made
            override fun invoke(p1: Any?, p2: Any?): Any? = throw AssertionError("not called")
        }
        assertSame(made, ReactInteropUtils.createCoroutine(value, Recorder(), base))

        val calls = ArrayList<Any?>()
        val function: (Any?, Any?) -> Any? = { receiver, completion -> calls.add(receiver); calls.add(completion); "done" }
        val completion = Recorder("context")
        // Along the plain-function path, the created continuation takes its context from the
        // completion, and the first resume calls the function with the value and the completion.
        val created = ReactInteropUtils.createCoroutine(value, completion, function)
        assertEquals("context", created.getContext())
        created.resumeWith(Unit)
        assertEquals(listOf<Any?>(value, completion), calls)
        assertEquals(listOf<Any?>("done"), completion.results)

        val restrictedCompletion = Recorder()
        // This differs from the earlier call only in the completion's context, the default
        // EmptyContext.INSTANCE, and is expected to give a RestrictedCreatedContinuation.
        val restricted = ReactInteropUtils.createCoroutine(value, restrictedCompletion, function)
        assertTrue(restricted is RestrictedCreatedContinuation)
        val failure = RuntimeException("boom")
        // A failure goes straight to the completion without calling the function, so calls stays
        // at two.
        restricted.resumeWith(failure)
        assertEquals(listOf<Any?>(failure), restrictedCompletion.results)
        assertEquals(2, calls.size)
    }

    @Test
    fun invokeWithScopeResumesTheOwnerAndItsParent() {
        // A named scope and EmptyContext.INSTANCE must behave the same.
        for (context in listOf<Any>("scope", EmptyContext.INSTANCE)) {
            val parent = Recorder()
            val owner = ScopedCoroutine(context, parent)
            val receiver = ScopedCoroutine("receiver", Recorder())
            // The block must receive the receiver unchanged and a continuation with the owner's
            // context. Resuming that continuation with 42 must reach the owner's parent, and the
            // block's return value is returned by the call.
            val result = ReactInteropUtils.invokeWithScope({ r, continuation ->
                assertSame(receiver, r)
                continuation as CoroutineContinuation
                assertSame(context, continuation.getContext())
                continuation.resumeWith(42)
                "returned"
            }, receiver, owner)
            assertEquals("returned", result)
            assertEquals(listOf<Any?>(42), parent.results)
        }
    }
}
