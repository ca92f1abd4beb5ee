/*
 * Filled once by the constructor; its two public fields hold the user name and client id sent in
 * the request.
 */
package com.lanretro.sso.data;

/**
 * JSON request of /accounts/exists.
 */
public class AccountExistModel {

  public String userName;
  public String clientID;

  public AccountExistModel(String userName, String clientID) {
    this.userName = userName;
    this.clientID = clientID;
  }
}
