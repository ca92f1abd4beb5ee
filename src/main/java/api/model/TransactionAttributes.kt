/*
 * Attributes of a payment or activation transaction, mapped to snake_case JSON keys through Gson
 * and extending BaseAttributes. It is serialized by TransactionAttributesSerializer and read in
 * arrays by TransactionAttributesDeserializer.
 */
package api.model

import com.google.gson.annotations.SerializedName

/**
 * Properties declared with val are fixed once built, while those from paymentGateway onward are
 * var and can be set after construction. Every property has a default, so a Kotlin caller can
 * build an instance with only the values it has.
 */
data class TransactionAttributes(

    @SerializedName("activation_code")
    val activationCode: String? = null,

    @SerializedName("activation_code_status")
    val activationCodeStatus: String? = null,

    @SerializedName("country")
    val country: String? = null,

    @SerializedName("date_create")
    val dateCreate: String? = null,

    @SerializedName("date_expire")
    val dateExpire: String? = null,

    @SerializedName("language")
    val language: String? = null,

    @SerializedName("max_activations")
    val maxActivations: Int? = 0,

    @SerializedName("operation")
    val operation: String? = null,

    @SerializedName("payment_source")
    val paymentSource: String? = null,

    @SerializedName("payment_transaction_id")
    val paymentTransactionId: String? = null,

    @SerializedName("payment_type")
    val paymentType: String? = null,

    @SerializedName("runtime_unit")
    val runtimeUnit: String? = null,

    @SerializedName("subscription_ctl")
    val subscriptionCtl: Int? = 0,

    @SerializedName("payment_gateway")
    var paymentGateway: String? = null,

    @SerializedName("order_id")
    var orderId: String? = null,

    @SerializedName("price")
    var price: String? = null,

    @SerializedName("users")
    var users: String? = null,

    @SerializedName("currency")
    var currency: String? = null,

    @SerializedName("runtime")
    var runtime: Int? = 0,

    @SerializedName("subscription_type")
    var subscriptionType: String? = null,

    @SerializedName("subscription")
    var subscription: Int? = 0,

    @SerializedName("purchase_type")
    var purchaseType: String? = null,

    @SerializedName("transaction_date")
    var transactionDate: String? = null

) : BaseAttributes()
