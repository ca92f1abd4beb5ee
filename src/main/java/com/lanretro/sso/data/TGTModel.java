/*
 * Plain holder pairing a tgt string with a clientID string, both public and mutable.
 */
package com.lanretro.sso.data;

public class TGTModel {

  public String tgt;
  public String clientID;

  public TGTModel() {

  }

  public TGTModel(String tgt,String clientID) {
    this.tgt = tgt;
    this.clientID = clientID;
  }
}
