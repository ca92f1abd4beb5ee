/*
 * Mutable pair of an optional value and exception; VaultManager's methods set one of the two.
 */
package com.lanretro.vault

class Result<T>(var result : T? = null, var exception : Exception? = null)
