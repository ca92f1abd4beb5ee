/*
 * Partner is an empty JSON API resource of type partners, used as User's partner field.
 */
package com.brarilia.common.unifiedapi.Models;

import com.brarilia.common.GSONModel;
import com.gustavofao.jsonapi.Models.Resource;

import annotations.ResourceType;

@ResourceType("partners")
public class Partner extends Resource implements GSONModel
{

}
