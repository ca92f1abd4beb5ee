package com.brarilia.common.unifiedapi.Models;

import com.brarilia.common.GSONModel;
import com.gustavofao.jsonapi.Models.Resource;

import annotations.JsonType;

/**
 * Declares no fields; the JSON type name is its only addition.
 */
@JsonType("partners")
public class Partner extends Resource implements GSONModel
{

}
