package app.autofill.form

import android.view.accessibility.AccessibilityNodeInfo
import app.net.EditableFieldChecker

    /**
     * Scanning runs in the constructor. The root itself is never checked, only its descendants.
     */
    class FormScanner(private val root: AccessibilityNodeInfo){
        private val fields = mutableListOf<FormField>()

        init {
            scanChildren()
        }

        /**
         * OTP-only takes precedence over login. The result is null when neither kind of field is
         * present.
         */
        fun detectForm(): FormFields? {
            val loginForm = LoginForm(fields)
            var form: FormFields? = loginForm
            // Try OTP form
            val otpForm = OtpForm(fields)
            if(otpForm.isOtpForm()){
                form = otpForm
            }else if(!loginForm.isLoginForm()){
                form = null
            }
            return form
        }
        fun scanChildren(){
            val count = root.childCount
            for (i in 0 until count) {
                scanNode(root.getChild(i))
            }
        }
        fun scanNode(node: AccessibilityNodeInfo?) {
            if (node == null) return
            var recycleAfterScan = false
            if (EditableFieldChecker.isTextInput(node, false)) {
                // Editable fields that are not visible are ignored, but their children are still
                // scanned.
                if (node.isVisibleToUser) {
                    val field = FormField(node)
                    // Only keep fields that we recognize, recycle anonymous nodes
                    if (field.hasType()) {
                        fields.add(field)
                    }

                    // Recycling field.node is deferred until the final list is produced
                    if (!field.hasType()) {
                        // Untyped nodes are recycled once their children have been scanned.
                        // Typed ones stay alive for recycleNodes.
                        recycleAfterScan = true
                    }
                }
            }
            val count = node.childCount
            for (i in 0 until count) {
                scanNode(node.getChild(i))
                // Breaks after index 50, so at most 51 children of any node are visited.
                if (i == 50) // TODO: Make this value adaptable
                    break
            }
            if (recycleAfterScan) node.recycle()
        }
    }
