package com.brarilia.common

/**
 * Marks a model class that is read from and written to JSON with Gson.
 */
interface GSONModel
