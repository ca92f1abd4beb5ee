package purchase

import com.brarilia.common.GSONModel

/**
 * The account a purchase was made for, as carried in the purchase's payload.
 */
class LicenseInfo : GSONModel {
    val email: String? = null
    val alternativeEmail: String? = null
}
