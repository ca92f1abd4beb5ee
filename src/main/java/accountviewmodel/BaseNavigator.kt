/*
 * Navigator base type that adds nothing beyond TagsCallback.
 */
package accountviewmodel

import app.tags.TagsCallback

interface BaseNavigator : TagsCallback
