package com.lanretro.sso.data;

/**
 * JSON reply of /accounts/exists.
 */
public class BooleanModel {

  public boolean exists;
}
