/*
 * Holds optional name, label and negative regex patterns with an optional data type.
 */
package totp

import java.util.regex.Pattern

class PatternRule(
    val namePattern: Pattern? = null,
    val labelPattern: Pattern? = null,
    val negativePattern: Pattern? = null,
    var dataType: String? = null
)
