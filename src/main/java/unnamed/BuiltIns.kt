/*
 * Reads a built-ins package from one stream: first a version header of big-endian ints, then one
 * protobuf-encoded package message. BuiltInsVersionReader consumes the header and leaves the
 * stream just after it. ProtoInput then decodes tags and length-delimited fields from the same
 * stream. BuiltInsPackageProto.Parser keeps fields 1 to 4, plus any field number that
 * BuiltInsExtensions.registerAll put in ProtoExtensions. A parse ends at the end of the stream or
 * at an end-group tag. isInitialized then tells whether the required packageData arrived, and a
 * ProtoParseException can carry the partly filled message in unfinishedMessage.
 */
package unnamed

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class FragmentName(@JvmField val name: String)

interface FragmentStorage

interface FragmentModule

/**
 * Bundles the caller's name, storage and module with the parsed message and the version read
 * before it.
 */
class BuiltInsFragment(
    @JvmField val name: FragmentName,
    @JvmField val storage: FragmentStorage,
    @JvmField val module: FragmentModule,
    @JvmField val proto: BuiltInsPackageProto,
    @JvmField val version: BuiltInsVersion
)

/**
 * Major and minor are the first two numbers, -1 where missing.
 */
class BuiltInsVersion(vararg numbers: Int) {
    /**
     * Kept in full, so toString prints every number: BuiltInsVersion(1, 1, 0) prints 1.1.0, while
     * major and minor see only the first two.
     */
    @JvmField
    val numbers: IntArray = numbers
    @JvmField
    val major: Int = numbers.getOrElse(0) { -1 }
    /**
     * BuiltInsVersion(1) has major 1 and minor -1; BuiltInsVersion() has both at -1 and prints an
     * empty string.
     */
    @JvmField
    val minor: Int = numbers.getOrElse(1) { -1 }

    override fun toString(): String = numbers.joinToString(".")

    companion object {
        @JvmField
        val CURRENT = BuiltInsVersion(1, 1, 0)
    }
}

object BuiltInsVersionReader {
    /** A big-endian int count, then that many big-endian ints. */
    @JvmStatic
    fun readFrom(stream: InputStream): BuiltInsVersion {
        val data = DataInputStream(stream)
        // The count is read before the array is built, and each initializer call reads the next
        // int in index order, so 00 00 00 02 00 00 00 01 00 00 00 00 gives version 1.0; a stream
        // that ends early throws EOFException from DataInputStream.
        return BuiltInsVersion(*IntArray(data.readInt()) { data.readInt() })
    }
}

interface ProtoMessage {
    fun isInitialized(): Boolean
}

/**
 * unfinishedMessage lets a caller inspect the fields that were parsed before the failure.
 */
class ProtoParseException(message: String?) : IOException(message) {
    @JvmField
    var unfinishedMessage: ProtoMessage? = null
}

class UninitializedMessageError : RuntimeException("Message was missing required fields.")

/** The extension field numbers that a parse keeps. */
class ProtoExtensions {
    @JvmField
    val numbers: MutableSet<Int> = HashSet()
}

object BuiltInsExtensions {
    @JvmStatic
    fun registerAll(registry: ProtoExtensions) {
        // Only numbers added here are kept by the parser beyond fields 1 to 4; other higher
        // numbers are skipped.
        registry.numbers.add(150)
        registry.numbers.add(151)
    }
}

/**
 * Reads the protobuf wire format: varint tags whose low three bits are the wire type.
 */
class ProtoInput(private val stream: InputStream) {
    /**
     * The tag read most recently, or 0 after a clean end of stream; checkLastTag compares against
     * it after a group has been skipped.
     */
    private var lastTag = 0

    /** Returns 0 at the clean end of the stream. */
    fun readTag(): Int {
        // A -1 on the first byte of a tag is a clean end, unlike readByte, which turns -1 in
        // mid-field into a truncation error.
        val first = stream.read()
        if (first == -1) {
            lastTag = 0
            return 0
        }
        lastTag = readVarint(first).toInt()
        // Field number zero is rejected, so a returned 0 always means end of stream.
        if (lastTag ushr 3 == 0) {
            throw ProtoParseException("Protocol message contained an invalid tag (zero).")
        }
        return lastTag
    }

    fun checkLastTag(value: Int) {
        if (lastTag != value) {
            throw ProtoParseException("Protocol message end-group tag did not match expected tag.")
        }
    }

    /**
     * A varint length followed by that many raw bytes: a length byte of 3 reads three more bytes.
     */
    fun readBytes(): ByteArray = readRaw(readVarint(readByte()).toInt())

    /** Skips the field of tag; returns false for an end-group tag, which ends a message. */
    fun skipField(tag: Int): Boolean {
        // Standard protobuf wire types: 0 varint, 1 fixed 64-bit, 2 length-delimited, 3 start
        // group, 4 end group, 5 fixed 32-bit.
        when (tag and 7) {
            0 -> readVarint(readByte())
            1 -> readRaw(8)
            2 -> readBytes()
            3 -> {
                // Skips nested fields until skipField meets an end-group tag, then requires that
                // tag to carry this group's number with wire type 4: start tag 10 shl 3 or 3 = 83
                // expects 84.
                while (skipField(readTag())) {
                }
                checkLastTag((tag and 7.inv()) or 4)
            }
            4 -> return false
            5 -> readRaw(4)
            else -> throw ProtoParseException("Protocol message tag had invalid wire type.")
        }
        return true
    }

    private fun readVarint(first: Int): Long {
        // Seven-bit groups, lowest first, continuing while the high bit is set: bytes AC 02 give
        // 0x2C or (2 shl 7) = 300.
        var result = (first and 0x7F).toLong()
        var current = first
        var shift = 7
        while (current and 0x80 != 0) {
            current = readByte()
            result = result or ((current and 0x7F).toLong() shl shift)
            shift += 7
        }
        return result
    }

    private fun readByte(): Int {
        val b = stream.read()
        if (b == -1) {
            throw truncated()
        }
        return b
    }

    private fun readRaw(length: Int): ByteArray {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            // read may return fewer bytes than asked for, so the loop repeats until the buffer is
            // full or the stream ends.
            val read = stream.read(bytes, offset, length - offset)
            if (read == -1) {
                throw truncated()
            }
            offset += read
        }
        return bytes
    }

    private fun truncated(): ProtoParseException = ProtoParseException(
        "While parsing a protocol message, the input ended unexpectedly in the middle of a field."
    )
}

/**
 * Fields: 1 strings, 2 qualifiedNames, 3 packageData (required), 4 classes, and registered
 * extensions; all are length-delimited. Other fields are skipped.
 */
class BuiltInsPackageProto : ProtoMessage {
    @JvmField
    val strings: MutableList<String> = ArrayList()
    @JvmField
    var qualifiedNames: ByteArray? = null
    @JvmField
    var packageData: ByteArray? = null
    @JvmField
    val classes: MutableList<ByteArray> = ArrayList()
    @JvmField
    val extensions: MutableMap<Int, ByteArray> = HashMap()

    /**
     * Only packageData is required; the lists and extensions may stay empty.
     */
    override fun isInitialized(): Boolean = packageData != null

    class Parser {
        /**
         * Reads until the end of the stream or an end-group tag, and returns the message even
         * when a required field is missing.
         */
        fun parsePartial(input: ProtoInput, registry: ProtoExtensions): BuiltInsPackageProto {
            val message = BuiltInsPackageProto()
            while (true) {
                val tag = input.readTag()
                val number = tag ushr 3
                // Only length-delimited fields numbered 1 to 4, or registered, are decoded. Any
                // other wire type, or an unregistered number above 4, is skipped.
                if (tag and 7 != 2 || (number > 4 && number !in registry.numbers)) {
                    // A 0 tag (end of stream), or an end-group tag that skipField reports with
                    // false, ends this message and returns what was collected so far.
                    if (tag == 0 || !input.skipField(tag)) {
                        return message
                    }
                    continue
                }
                val bytes = input.readBytes()
                // Repeated fields 1 and 4 accumulate in order. A repeated 2 or 3 keeps the last
                // occurrence, and a repeated extension number replaces the earlier bytes.
                when (number) {
                    1 -> message.strings.add(String(bytes, Charsets.UTF_8))
                    2 -> message.qualifiedNames = bytes
                    3 -> message.packageData = bytes
                    4 -> message.classes.add(bytes)
                    else -> message.extensions.put(number, bytes)
                }
            }
        }
    }

    companion object {
        @JvmField
        val PARSER = Parser()
    }
}
