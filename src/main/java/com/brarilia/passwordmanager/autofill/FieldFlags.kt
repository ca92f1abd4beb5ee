package com.brarilia.passwordmanager.autofill

import android.annotation.TargetApi
import android.os.Build

@TargetApi(Build.VERSION_CODES.O)
object FieldFlags {
  val NONE = 0

  /**
   * Each flag is one distinct bit, so values combine with or and are tested with and.
   */
  val FLAG_ONE         = 0x0001
  val FLAG_TWO         = 0x0002
  val FLAG_FOUR        = 0x0004
  val FLAG_EIGHT       = 0x0008
  val FLAG_SIXTEEN     = 0x0010
  val FLAG_THIRTY_TWO  = 0x0020
  val FLAG_SIXTY_FOUR  = 0x0040
  val FLAG_ONE_TWENTY_EIGHT = 0x0080

  /**
   * The password, address, credit card, username and email bits equal SaveInfo's
   * SAVE_DATA_TYPE_* values, so a form's save mask picks its save fields by these bits too.
   */
  fun passwordFlags() = FLAG_ONE
  fun postalAddressFlags() = FLAG_TWO
  fun creditCardFlags() = FLAG_FOUR
  fun usernameFlags() = FLAG_EIGHT
  fun emailFlags() = FLAG_SIXTEEN
  fun otpFlags() = FLAG_THIRTY_TWO
  fun nameFlags() = FLAG_SIXTY_FOUR
  fun phoneFlags() = FLAG_ONE_TWENTY_EIGHT

  fun password() = passwordFlags()
  fun username() = usernameFlags()
  fun email() = emailFlags()
  fun otp() = otpFlags()
  fun usernameOrEmail() = usernameFlags() or emailFlags()
}
