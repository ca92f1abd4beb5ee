package com.lanretro.vault.data;

import java.io.Serializable;

/**
 * Common base of the wallet records: credit cards, bank accounts and online payment services.
 */
public class Wallet extends IdscObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public Wallet() {
        super();
    }

    public Wallet(String key) {
        super(key);
    }
}
