/*
 * Holds the inputs for loading a font through a font provider, and reads the signing certificates
 * of an installed package. SignatureHelperApi28 reads these through signing info rather than the
 * deprecated signatures flag. FontProviderRequest carries the provider's authority, package, query
 * and expected certificates. FontProviderConfig wraps a loader built from a Context and that
 * request.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature

/**
 * Reads a package's signatures; a missing package throws NameNotFoundException.
 */
open class SignatureHelper(@JvmField val id: Int) {
    @Suppress("DEPRECATION")
    open fun getSignatures(pm: PackageManager, packageName: String): Array<Signature> {
        // The !! turns an absent signatures array into a NullPointerException.
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures!!
    }
}

/** From API 28 on, the signers come from the package's signing info. */
class SignatureHelperApi28(id: Int) : SignatureHelper(id) {
    override fun getSignatures(pm: PackageManager, packageName: String): Array<Signature> {
        // The !! makes a package without signing info throw a NullPointerException.
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!.apkContentsSigners
    }
}

class FontProviderRequest(
    @JvmField val authority: String,
    @JvmField val packageName: String,
    @JvmField val query: String,
    @JvmField val certificates: List<List<ByteArray>>,
    @JvmField val certificatesArray: Int?,
    @JvmField val identifier: String?
)

class FontProviderLoader(@JvmField val context: Context, @JvmField val request: FontProviderRequest)

class FontProviderConfig(@JvmField val loader: FontProviderLoader)
