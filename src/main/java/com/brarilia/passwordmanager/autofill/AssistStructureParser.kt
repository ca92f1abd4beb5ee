/*
 * Walks every window's view tree once, as soon as the parser is built, and collects the nodes that
 * carry field flags and the nodes with clickable texts. Each field is also grouped under the top
 * private domain taken from the nearest web domain on it or its ancestors. buildForm classifies
 * all collected fields together, and buildFormsByDomain classifies each domain group separately.
 * Both pair the fields with the same shared element list.
 */
package com.brarilia.passwordmanager.autofill

import android.app.assist.AssistStructure
import android.os.Build
import android.service.autofill.FillContext
import androidx.annotation.RequiresApi
import com.brarilia.passwordmanager.autofill.formElements.ClickableFormElement
import com.brarilia.passwordmanager.autofill.formElements.Field
import com.brarilia.passwordmanager.autofill.forms.Form
import com.brarilia.passwordmanager.autofill.forms.LoginForm
import com.brarilia.passwordmanager.autofill.forms.OtpForm
import app.net.DomainNormalizer

@RequiresApi(Build.VERSION_CODES.O)
class AssistStructureParser(private val structure: AssistStructure) {

  val fields = mutableListOf<Field>()
  val fieldsByDomain = mutableMapOf<String, MutableList<Field>>()
  val elements = mutableListOf<ClickableFormElement>()

  /**
   * This init block must stay below the three list initializers, because Kotlin runs initializers
   * and init blocks in declaration order; moved above them, parseWindows would add to lists that
   * are not yet created.
   */
  init {
    parseWindows()
  }

  constructor(fillContext: FillContext) : this(fillContext.structure)

  fun buildForm(): Form? {
    val otpForm = OtpForm(fields, elements)
    val loginForm = LoginForm(fields, elements)

    // OTP is tested first, so a field set that passes both checks is returned as an OtpForm.
    return when {
      otpForm.isOtpForm() -> otpForm
      loginForm.isLoginForm() -> loginForm
      else -> null
    }
  }

  fun buildFormsByDomain(): Map<String, Form> {
    val forms = mutableMapOf<String, Form>()
    fieldsByDomain.forEach { (domain, fields) ->
      val otpForm = OtpForm(fields, elements)
      val loginForm = LoginForm(fields, elements)
      // Domains whose fields match neither form type are left out of the returned map.
      when {
        otpForm.isOtpForm() -> forms[domain] = otpForm
        loginForm.isLoginForm() -> forms[domain] = loginForm
      }
    }

    return forms
  }

  private fun parseWindows() {
    for (i in 0 until structure.windowNodeCount) {
      val windowNode = structure.getWindowNodeAt(i)
      val viewNode = windowNode.rootViewNode
      parseNode(viewNode, null)
    }
  }

  private fun parseNode(node: AssistStructure.ViewNode, domain: String?) {
    // A node's own non-blank webDomain overrides the inherited one and is passed down to its
    // children; a blank one, such as "", keeps the parent's domain.
    val domainToApply = node.webDomain?.takeIf { it.isNotBlank() } ?: domain

    val field = Field(node)
    if (field.hasAnyFlags()) {
      fields.add(field)

      // A field with no domain, or whose domain normalizes to null or empty, is still kept in
      // fields but joins no domain group.
      val normalizedDomain = domainToApply?.let { DomainNormalizer.getTopPrivateDomain(it) } ?: ""
      if (normalizedDomain.isNotEmpty()) {
        fieldsByDomain.getOrPut(normalizedDomain) { mutableListOf() }.add(field)
      }
    }

    val element = ClickableFormElement(node)
    if (element.hasTexts()) elements.add(element)

    // The traversal is depth-first pre-order, so fields and elements are appended in on-screen
    // tree order.
    for (i in 0 until node.childCount) {
      parseNode(node.getChildAt(i), domainToApply)
    }
  }

  companion object {
    private const val TAG = "StructureParser"
  }
}
