/*
 * Tests loading a built-ins fragment through ReactInteropUtils.loadBuiltInsProto. Each input is
 * written by hand as a big-endian version header followed by protobuf fields. The tests check that
 * the stream is closed and that name, storage and module pass through unchanged. They also check
 * which versions are accepted, how unknown, grouped and extension fields are treated, and that
 * malformed input throws ProtoParseException carrying the partly parsed message.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class BuiltInsTest {
    private val name = FragmentName("kotlin")
    private val storage = object : FragmentStorage {}
    private val module = object : FragmentModule {}

    /** A version header of the given numbers, then the message's bytes. */
    private fun stream(version: IntArray, build: ByteArrayOutputStream.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.writeInt(version.size)
        version.forEach { data.writeInt(it) }
        out.build()
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.varint(value: Int) {
        var rest = value
        // Seven bits per byte, lowest group first, with the high bit marking that more follow,
        // matching ProtoInput.readVarint: 300 writes AC 02.
        while (rest >= 0x80) {
            write(rest and 0x7F or 0x80)
            rest = rest ushr 7
        }
        write(rest)
    }

    private fun ByteArrayOutputStream.field(number: Int, bytes: ByteArray) {
        // Every field written this way is length-delimited: field(3, [1, 2]) writes 1A 02 01 02.
        varint(number shl 3 or 2)
        varint(bytes.size)
        write(bytes)
    }

    private fun load(bytes: ByteArray): BuiltInsFragment = ReactInteropUtils.loadBuiltInsProto(name, storage, module, ByteArrayInputStream(bytes))

    @Test
    fun loadsTheMessageAfterTheVersionHeader() {
        // Set by the overridden close, to prove the loader closes the stream it was given.
        var closed = false
        val bytes = stream(intArrayOf(1, 1, 0)) {
            field(1, "a".toByteArray())
            // Field 7 with wire type 0 and value 300 is a varint that the parser skips.
            varint(7 shl 3)
            varint(300)
            field(3, byteArrayOf(1, 2))
            field(1, "b".toByteArray())
            field(4, byteArrayOf(3))
            // A group for field 10 holding varint field 1 = 5, closed by the matching end tag 84,
            // is skipped as a whole.
            varint(10 shl 3 or 3)
            varint(1 shl 3)
            varint(5)
            varint(10 shl 3 or 4)
            // Field 150 is registered and kept; length-delimited field 9 is neither 1 to 4 nor
            // registered, so it is skipped.
            field(150, byteArrayOf(9))
            field(9, byteArrayOf(8))
        }
        val fragment = ReactInteropUtils.loadBuiltInsProto(name, storage, module, object : ByteArrayInputStream(bytes) {
            override fun close() {
                closed = true
            }
        })
        assertTrue(closed)
        assertSame(name, fragment.name)
        assertSame(storage, fragment.storage)
        assertSame(module, fragment.module)
        assertEquals("1.1.0", fragment.version.toString())
        // Repeated field 1 keeps both strings in order, even with other fields between them.
        assertEquals(listOf("a", "b"), fragment.proto.strings)
        assertArrayEquals(byteArrayOf(1, 2), fragment.proto.packageData)
        assertArrayEquals(byteArrayOf(3), fragment.proto.classes.single())
        assertEquals(setOf(150), fragment.proto.extensions.keys)
        assertArrayEquals(byteArrayOf(9), fragment.proto.extensions[150])
    }

    @Test
    fun onlyCompatibleVersionsAreRead() {
        // Version 1.0 loads, and 1.1 gets past the check in the other tests; 1.2, 2.1 and 0.1 are
        // rejected with a message naming 1.1.0 as expected.
        assertEquals("1.0", load(stream(intArrayOf(1, 0)) { field(3, byteArrayOf()) }).version.toString())
        for (version in listOf(intArrayOf(1, 2), intArrayOf(2, 1), intArrayOf(0, 1))) {
            val e = assertThrows(UnsupportedOperationException::class.java) { load(stream(version) { field(3, byteArrayOf()) }) }
            assertEquals(
                "Kotlin built-in definition format version is not supported: expected 1.1.0, actual ${version.joinToString(".")}. Please update Kotlin",
                e.message
            )
        }
    }

    @Test
    fun malformedMessagesThrowWithThePartialMessage() {
        // Only field 1 is present, so the required packageData is missing and the error carries
        // the strings parsed so far.
        val missing = assertThrows(ProtoParseException::class.java) { load(stream(intArrayOf(1, 1)) { field(1, "a".toByteArray()) }) }
        assertEquals("Message was missing required fields.", missing.message)
        assertEquals(listOf("a"), (missing.unfinishedMessage as BuiltInsPackageProto).strings)

        val endGroup = assertThrows(ProtoParseException::class.java) {
            load(stream(intArrayOf(1, 1)) {
                field(3, byteArrayOf(1))
                // A stray end-group tag for field 5 (5 shl 3 or 4 = 44) stops the message before
                // the later string. The load still fails, and the partial message has no strings.
                varint(5 shl 3 or 4)
                field(1, "after".toByteArray())
            })
        }
        assertEquals(listOf<String>(), (endGroup.unfinishedMessage as BuiltInsPackageProto).strings)

        assertThrows(ProtoParseException::class.java) {
            load(stream(intArrayOf(1, 1)) {
                // Field 3 claims five bytes but only two follow, so reading it runs out of input.
                varint(3 shl 3 or 2)
                varint(5)
                write(byteArrayOf(1, 2))
            })
        }
    }
}
