/*
 * Plain holder pairing a guid string with integer flags, both fields public.
 */
package com.lanretro.sso.data;

public class AclItem {

  public String guid;
  public int flags;

  public AclItem() {

  }

  public AclItem(String guid, int flags) {
    this.guid = guid;
    this.flags = flags;
  }

}
