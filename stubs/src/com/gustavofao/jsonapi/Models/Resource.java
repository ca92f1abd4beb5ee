// Stand-in for gustavofao JSONApi (com.gustavofao.jsonapi.Models.Resource), which Maven Central
// doesn't serve: the base class of the app's JSON:API models. The app's own converter
// (serialization.JsonApiConverter) reads their fields; the app uses no member of this class.
package com.gustavofao.jsonapi.Models;

public class Resource {
}
