package com.brarilia.common.unifiedapi.Models;

import com.brarilia.common.GSONModel;
import com.gustavofao.jsonapi.Models.b_2;

import annotations.JsonType;

/**
 * Declares no fields; the JSON type name is its only addition.
 */
@JsonType("partners")
public class Partner extends b_2 implements GSONModel
{

}
