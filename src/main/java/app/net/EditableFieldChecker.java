/*
 * Decides whether an accessibility node is a text-entry field, using its editable and password
 * flags, input type bits and class-name substrings.
 */
package app.net;

import android.view.accessibility.AccessibilityNodeInfo;

public class EditableFieldChecker {
    public EditableFieldChecker() {
    }

    public static boolean hasInputType(AccessibilityNodeInfo node, int inputType) {
        // True only when every bit of inputType is set on the node; 1 and 2 are the text and
        // number input classes.
        return (node.getInputType() & inputType) == inputType;
    }

    public static String toSafeString(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    public static boolean isTextInput(AccessibilityNodeInfo node) {
        return EditableFieldChecker.isTextInput(node, true);
    }

    public static boolean isTextInput(AccessibilityNodeInfo node, boolean includeFallbackTests) {
        String className = EditableFieldChecker.toSafeString(node.getClassName());
        // Button class names count only when includeFallbackTests is false; the one-argument
        // overload passes true.
        return node.isEditable() || node.isPassword() || EditableFieldChecker.hasInputType(node,
                1) || EditableFieldChecker.hasInputType(node, 2) || className.contains("EditText")
                || className.contains("AutoCompleteTextView") || className.contains
                ("EmailTextView") || !includeFallbackTests && className.contains("Button");
    }
}
