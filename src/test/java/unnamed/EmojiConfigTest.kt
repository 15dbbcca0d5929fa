/*
 * Checks createDefaultEmojiConfig under Robolectric, whose shadow package manager is given font
 * providers that answer the LOAD_EMOJI_FONT intent. The tests expect a provider to count only when
 * its application has FLAG_SYSTEM and its package is installed. The package's signing certificates
 * then go into the font request, together with the provider's authority and package.
 */
package unnamed

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmojiConfigTest {
    /**
     * Its packageManager is shadowed, so each test controls which providers and packages exist.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The bytes only need to come back unchanged inside the request's certificates.
     */
    private val signature = Signature(byteArrayOf(1, 2, 3))

    /** Offers a font provider from packageName, from a system app or not. */
    private fun offerProvider(packageName: String, system: Boolean) {
        val provider = ProviderInfo()
        // The authority is the package name plus ".fonts", so "com.example.fonts" gives the
        // asserted "com.example.fonts.fonts".
        provider.authority = "$packageName.fonts"
        provider.packageName = packageName
        provider.applicationInfo = ApplicationInfo()
        // This flag alone separates a system provider from a third-party one.
        provider.applicationInfo.flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        val resolveInfo = ResolveInfo()
        resolveInfo.providerInfo = provider
        // Each call adds another ResolveInfo for the same intent, so providers build up within a
        // test.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), resolveInfo)
    }

    @Test
    fun aSystemProviderGivesARequestWithItsSignatures() {
        // The third-party provider is offered first, so the test shows that it is skipped, not
        // merely that the first provider is taken.
        offerProvider("com.example.thirdparty", false)
        offerProvider("com.example.fonts", true)
        val packageInfo = PackageInfo()
        packageInfo.packageName = "com.example.fonts"
        packageInfo.signingInfo = SigningInfo()
        shadowOf(packageInfo.signingInfo).setSignatures(arrayOf(signature))
        // Without this install, the system provider's package is unknown and the result is null,
        // as the second test shows.
        shadowOf(context.packageManager).installPackage(packageInfo)

        val loader = ReactInteropUtils.createDefaultEmojiConfig(context)!!.loader
        assertSame(context, loader.context)
        assertEquals("com.example.fonts.fonts", loader.request.authority)
        assertEquals("com.example.fonts", loader.request.packageName)
        assertEquals("emojicompat-emoji-font", loader.request.query)
        // The certificates are a list of lists: one package with one signature gives one list
        // holding one byte array.
        assertArrayEquals(byteArrayOf(1, 2, 3), loader.request.certificates.single().single())
    }

    @Test
    fun noSystemProviderOrNoPackageGivesNull() {
        offerProvider("com.example.thirdparty", false)
        assertNull(ReactInteropUtils.createDefaultEmojiConfig(context))
        // A system provider whose package was never installed still gives null.
        offerProvider("com.example.missing", true)
        assertNull(ReactInteropUtils.createDefaultEmojiConfig(context))
    }
}
