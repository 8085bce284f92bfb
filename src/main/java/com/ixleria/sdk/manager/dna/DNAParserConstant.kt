/*
 * Holds the string keys and marker values for reading a payment configuration, then groups them
 * into lists. These lists name the required root properties, the supported and required fields,
 * the per-field property keys, the card category names and the validator names. Every list is
 * built from the constants above it, so renaming a key's text changes both the single constant and
 * every list that holds it.
 */
package com.ixleria.sdk.manager.dna

object DNAParserConstant {
    const val AMOUNT = "amount"
    const val CURRENCY = "currency"
    const val ORDER_ID = "orderId"
    const val MODE = "mode"
    const val EFFECTIVE_AMOUNT = "effectiveAmount"
    const val EFFECTIVE_CURRENCY = "effectiveCurrency"
    const val SHOP_NAME = "shopName"
    const val BRAND = "brand"
    const val BRAND_PRIORITY = "brandPriority"
    const val VERSION = "version"
    const val CARDS = "cards"
    const val CATEGORIES = "categories"
    const val TOKENS = "tokens"
    const val SMART_FORM = "smartForm"
    const val COPY_FROM = "copyFrom"
    const val FIELDS = "fields"
    /**
     * This is uppercase, as are DYNAMIC, GOOGLEPAY and the validator names, so it differs in case
     * from the camelCase keys.
     */
    const val DEFAULT = "DEFAULT"

    //Properties
    const val REQUIRED = "required"
    const val PAN = "pan"
    const val EXPIRY_DATE = "expiryDate"
    const val SECURITY_CODE = "securityCode"
    const val DO_REGISTER = "doRegister"
    const val TOKEN = "token"
    /**
     * The key text is forced, not the constant's name, so look it up by this value.
     */
    const val FORCE_TOKEN = "forced"
    /**
     * This is a value marker rather than a property key, although it sits among the properties.
     */
    const val DYNAMIC_FIELD_VALUE = "DYNAMIC"
    const val INSTALLMENT_NUMBER = "installmentNumber"
    const val FIRST_INSTALLMENT_DELAY = "firstInstallmentDelay"
    const val FACILITY = "facility"
    const val HOLDER_NAME = "holderName"
    const val HOLDER_BIRTHDAY = "holderBirthday"
    /**
     * This holds the same text as FIRST_INSTALLMENT_DELAY, so both names refer to one key.
     */
    const val FIRST_INSTALLMENT_BIRTHDAY = "firstInstallmentDelay"
    const val IDENTITY_DOCUMENT_TYPE = "identityDocumentType"
    const val IDENTITY_DOCUMENT_NUMBER = "identityDocumentNumber"
    const val LOCAL_INTERNATIONAL = "localInternational"
    const val CARD_HOLDER_NAME = "cardHolderName"
    const val CARD_HOLDER_MAIL = "cardHolderMail"
    const val CLEAR_ON_ERROR = "clearOnError"
    const val HIDDEN = "hidden"
    const val SENSITIVE = "sensitive"
    const val MIN_LENGTH = "minLength"
    const val MAX_LENGTH = "maxLength"
    const val VALIDATORS = "validators"
    const val VALUES = "values"
    const val VALUE = "value"
    const val VISIBLE_WHEN = "visibleWhen"

    const val APPID = "appId"
    const val CATEGORY_PARAM = "param"
    const val CATEGORY_DEBIT_CREDIT_CARDS = "debitCreditCards"
    const val CATEGORY_DEBIT_CARDS = "debitCards"
    const val CATEGORY_CREDIT_CARDS = "creditCards"
    const val METADATA = "metadata"
    const val GATEWAY = "gateway"
    const val GATEWAY_MERCHANT_ID = "gatewayMerchantId"
    const val AGREEMENT_UUID = "agreementUuid"
    const val WALLET_SHIPPING_ADDRESS = "walletShippingAddress"

    //Values
    const val SMART_FORM_GOOGLE_PAY = "GOOGLEPAY"

    //Validators
    const val LUHN = "LUHN"
    const val NUMERIC = "NUMERIC"
    const val BOOLEAN = "BOOLEAN"
    const val MAIL = "MAIL"

    /**
     * Only these six root keys are in the required set. Keys such as orderId, effectiveAmount and
     * smartForm are not in it.
     */
    val REQUIRED_ROOT_PROPERTY_LIST = listOf(AMOUNT, CURRENCY, MODE, VERSION, CARDS, SHOP_NAME)
    /**
     * Of all the supported fields, only the pan is in the required set.
     */
    val REQUIRED_DEFAULT_FIELD_LIST = listOf(PAN)
    /**
     * Besides the card and identity fields, this includes the value and values keys. The
     * holderName and holderBirthday keys are not in it.
     */
    val SUPPORTED_DEFAULT_FIELD_LIST = listOf(
        PAN,
        EXPIRY_DATE,
        SECURITY_CODE,
        CARD_HOLDER_NAME,
        CARD_HOLDER_MAIL,
        IDENTITY_DOCUMENT_TYPE,
        IDENTITY_DOCUMENT_NUMBER,
        INSTALLMENT_NUMBER,
        FIRST_INSTALLMENT_DELAY,
        DO_REGISTER,
        VALUE,
        VALUES
    )
    /**
     * This refers to the same list object as SUPPORTED_DEFAULT_FIELD_LIST, not a copy, so the two
     * always hold identical entries.
     */
    val SUPPORTED_FIELD_LIST = SUPPORTED_DEFAULT_FIELD_LIST
    /**
     * These are the four per-field property keys grouped as required for each field.
     */
    val REQUIRED_FIELD_PROPERTY_LIST = listOf(
        CLEAR_ON_ERROR,
        HIDDEN,
        SENSITIVE,
        REQUIRED
    )
    val REQUIRED_CATEGORY_PROPERTY_LIST = listOf(
        APPID
    )
    /**
     * This lists the three card category names. The param key is a category property, not a name,
     * so it is absent.
     */
    val SUPPORTED_CATEGORY_NAMES_LIST = listOf(
        CATEGORY_DEBIT_CREDIT_CARDS,
        CATEGORY_DEBIT_CARDS,
        CATEGORY_CREDIT_CARDS
    )
    /**
     * This lists the four validator names, LUHN, NUMERIC, BOOLEAN and MAIL. The trailing comma
     * adds no entry.
     */
    val VALIDATOR_LIST = listOf(
        LUHN,
        NUMERIC,
        BOOLEAN,
        MAIL,

        )
}
