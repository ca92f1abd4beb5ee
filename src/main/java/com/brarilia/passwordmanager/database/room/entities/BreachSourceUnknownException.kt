/*
 * Thrown for a breach source string that matches no known value.
 */
package com.brarilia.passwordmanager.database.room.entities

class BreachSourceUnknownException(source: String) : Exception("BreachSource - Unknown BreachSource $source when trying to get enum value from string")
