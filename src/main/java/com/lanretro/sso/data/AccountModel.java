/*
 * Plain holder of a new account's details, set entirely by the constructor and left public and
 * mutable afterwards. The constructor takes clientID before userName, the reverse of
 * AccountExistModel's order.
 */
package com.lanretro.sso.data;

import java.util.List;

/**
 * JSON request of /accounts/create.
 */
public class AccountModel {

  public String clientID;
  public String userName;
  public String password;
  public String firstName;
  public String middleName;
  public String lastName;
  public String primaryEmail;
  public String countryCode;
  public String language;
  public String phone;
  public String birthDate;
  public List<AclItem> acl;
  public boolean acceptedTerms;

  /**
   * Eleven String parameters come in a row, so swapping two of them still compiles. Keep arguments
   * in the same order as the fields above.
   */
  public AccountModel(String clientID, String userName, String password, String firstName,
      String middleName, String lastName, String primaryEmail, String countryCode, String language,
      String phone, String birthDate, List<AclItem> acl, boolean acceptedTerms) {
    this.clientID = clientID;
    this.userName = userName;
    this.password = password;
    this.firstName = firstName;
    this.middleName = middleName;
    this.lastName = lastName;
    this.primaryEmail = primaryEmail;
    this.countryCode = countryCode;
    this.language = language;
    this.phone = phone;
    this.birthDate = birthDate;
    this.acl = acl;
    this.acceptedTerms = acceptedTerms;
  }
}
