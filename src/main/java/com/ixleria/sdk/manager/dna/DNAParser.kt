/*
 * Turns a DNA JSON string into a DNA model: it checks the required root properties and reads the
 * header values, checks the version, then extracts the categories, an optional Google Pay smart
 * form, the cards and the tokens. Cards are built in order: DEFAULT first from its own fields,
 * then cards whose copyFrom is DEFAULT, then cards copying another card, resolved against the
 * cards already added and falling back to DEFAULT. Tokens copy the fields of the card matching
 * their brand and then merge their own fields as read-only. Structural errors go through
 * sendToErrorTrackerMessageAndThrowException, which logs and throws LyraMobException with
 * INVALID_FORMTOKEN. Google Pay and token errors are only logged, so parsing still completes. The
 * shared dna property holds the root of the latest parse and is read when logging.
 */
package com.ixleria.sdk.manager.dna

import com.ixleria.sdk.Lyra
import com.ixleria.sdk.engine.paymentForm.rule.LyraCardHolderNameRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraExpirationDateRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraLuhnRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMailRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMaxLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMinLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraNonEmptyRule
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.manager.dna.DNAParserConstant.REQUIRED_CATEGORY_PROPERTY_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.REQUIRED_DEFAULT_FIELD_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.REQUIRED_FIELD_PROPERTY_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.REQUIRED_ROOT_PROPERTY_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.SUPPORTED_CATEGORY_NAMES_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.SUPPORTED_DEFAULT_FIELD_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.SUPPORTED_FIELD_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.VALIDATOR_LIST
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Card
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.GooglePayForm
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.model.enums.AppId
import com.ixleria.sdk.util.SdkLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parser for dna
 */
object DNAParser {
    /**
     * checkDnaVersionIsSupported throws for any version below this: for example, version 3 fails
     * while 4 and 5 pass.
     */
    const val MINIMUM_DNA_SUPPORTED_VERSION = 4
    /**
     * Set at the start of every convertToDNAObject call and shared by all callers of this
     * singleton. It is uninitialized until the first call, and isCopyFromExist reads it inside its
     * warning message.
     */
    lateinit var dna: JSONObject

    /**
     *
     * Return DNA object from dna String Json
     *
     * @param jsonString
     *
     * @return DNA
     */
    fun convertToDNAObject(jsonString: String): DNA {
        // A malformed string makes the JSONObject constructor throw JSONException, which is not
        // caught here and leaves this method.
        dna = JSONObject(jsonString)
        // Must run before the getters below, so that a missing root key becomes a LyraMobException
        // instead of a JSONException. A value of the wrong type can still make getLong or getInt
        // throw.
        checkAllRequiredPropertiesExist(dna, REQUIRED_ROOT_PROPERTY_LIST)

        // optString returns "" for an absent key, so jSessionId and country default to "", and an
        // absent or empty orderId becomes null. apiRestVersion is always "V4".
        val dnaObj = DNA(
            amount = dna.getLong("amount"),
            currency = dna.getString("currency"),
            shopName = dna.getString("shopName"),
            mode = dna.getString("mode"),
            version = dna.getInt("version"),
            jSessionId = dna.optString("jSessionId"),
            country = dna.optString("country"),
            apiRestVersion = "V4",
            orderId = if (dna.optString("orderId") == "") null else dna.optString("orderId"),
            brandPriority = extractBrandPriority(dna.optJSONArray("brandPriority")),
            testCards = extractTestCards(dna.optJSONArray("testCards"))
        )

        // The version is checked only after the whole DNA header has been read.
        checkDnaVersionIsSupported(dnaObj.version)

        // getJSONObject throws JSONException if "categories" is absent or is not an object.
        val categories = dna.getJSONObject("categories")
        for (category in extractCategories(categories)) {
            dnaObj.addCategory(category)
        }

        if (dna.has("smartForm")) {
            val smartForms = dna.getJSONObject("smartForm")

            // Only a LyraMobException from extractGooglePayForm is caught. A malformed form is
            // logged and the DNA is built without it.
            if (smartForms.has("GOOGLEPAY")) {
                try {
                    val googlePayForm = extractGooglePayForm(smartForms)
                    dnaObj.addGooglePayForm(googlePayForm)
                } catch (exception: LyraMobException) {
                    SdkLogger.error(Lyra::class.java.toString(), exception.errorMessage, exception)
                }
            }
        }

        val cards = dna.getJSONObject("cards")
        // Fails unless DEFAULT and at least one other card are present.
        checkDefaultAndOneCardExist(cards)
        // parsing all DNA default fields
        val defaultFields = cards.getJSONObject("DEFAULT").getJSONObject("fields")
        checkAllRequiredPropertiesExist(
            defaultFields,
            REQUIRED_DEFAULT_FIELD_LIST
        )
        // The DEFAULT field list is built once and reused as the base for every card that copies
        // DEFAULT.
        val defaultFieldList = extractDefaultFields(defaultFields)
        // DEFAULT is added before any other card, so getReferenceCard's fallback to DEFAULT can
        // always find it.
        val defaultCard = Card(Brand.getBrand(BrandEnum.DEFAULT))

        for (field in defaultFieldList) {
            defaultCard.addField(fieldReference = field)
        }
        dnaObj.addCard(defaultCard)

        // Resolution takes two passes. With X having copyFrom "cards.DEFAULT" and Y having
        // copyFrom "cards.X", X is built in this first pass, while Y is deferred and then copies
        // the fields already built for X.
        val otherCardList: ArrayList<String> = ArrayList()
        // The names come from getCardNameList, which drops DEFAULT and throws on an empty key.
        for (cardName in getCardNameList(cards.keys())) {
            val cardJsonObject = cards.getJSONObject(cardName)

            // Cards without copyFrom are skipped
            if (isCopyFromExist(cardJsonObject, cardName)) {
                // A card without copyFrom is logged and left out of the DNA entirely.
                var card = Card(Brand(cardName))
                if (isCardInheritFromDefault(cardJsonObject)) {
                    for (field in defaultFieldList) {
                        card.addField(field)
                    }

                    // The card's own fields are merged after the copied ones, so they override
                    // inherited fields with the same name.
                    card = parseAndMergeOthersFields(
                        cardFields = cardJsonObject.optJSONObject("fields"),
                        card
                    )
                    dnaObj.addCard(card)
                } else {
                    // Stack other cards that inherits from another
                    otherCardList.add(cardName)
                }
            }
        }

        // Deferred cards are resolved in their stored order, so a card copying another deferred
        // card that comes later in the list will not find it, and getReferenceCard falls back to
        // DEFAULT.
        for (cardName in otherCardList) {
            val cardJsonObject = cards.getJSONObject(cardName)
            var card = Card(Brand(cardName))
            if (isCopyFromExist(cardJsonObject, cardName)) {
                // The lookup returns either the named card, if it is already in dnaObj, or
                // DEFAULT.
                val originCard =
                    getReferenceCard(dnaObj, getCopyFromName(cardJsonObject))
                // OriginCard could be default or the actual brand that child inherit
                for (cardOriginField in originCard.fieldList) {
                    card.addField(cardOriginField)
                }

                // If some field above exist, that must be added OR modify
                card =
                    parseAndMergeOthersFields(
                        cardFields = cardJsonObject.optJSONObject("fields"),
                        card
                    )
                dnaObj.addCard(card)
            }
        }

        // A JSONException in tokens is logged and the DNA is returned without the remaining token
        // data. forceToken may already be set when a later step fails.
        try {
            if (dna.has("tokens")) {
                val tokensJSONObject = dna.getJSONObject("tokens")
                if (tokensJSONObject.has("forced")) {
                    dnaObj.forceToken = tokensJSONObject.getBoolean("forced")
                }
                // extractTokenList handles each token on its own, so a single bad token does not
                // end up in this catch.
                dnaObj.tokenList = extractTokenList(tokensJSONObject, dnaObj)
            }
        } catch (ex: JSONException) {
            SdkLogger.error(DNAParser::class.java.toString(), "Error on tokens parsing")
        }

        return dnaObj
    }

    /**
     * Extract brandPriority DNA Object from DNA Json Object
     * @param jsonArray
     */
    private fun extractBrandPriority(jsonArray: JSONArray?): List<Brand> {
        // A missing array yields an empty list, and the order of the array is kept. A non-string
        // element makes the cast throw ClassCastException, which is not caught here.
        val brandPriorityList = mutableListOf<Brand>()
        if (jsonArray == null) {
            return brandPriorityList
        }
        for (index in 0 until jsonArray.length()) {
            val element = jsonArray[index] as String
            brandPriorityList.add(Brand(element))
        }

        return brandPriorityList
    }

    /**
     * Extract test cards from DNA Json Object
     * @param jsonArray
     */
    private fun extractTestCards(jsonArray: JSONArray?): List<String> {
        // Same contract as extractBrandPriority: null gives an empty list, the order is kept, and
        // non-string elements throw ClassCastException.
        val testCardList = mutableListOf<String>()
        if (jsonArray == null) {
            return testCardList
        }
        for (index in 0 until jsonArray.length()) {
            val element = jsonArray[index] as String
            testCardList.add(element)
        }
        return testCardList
    }

    /**
     * Return true if the card copies the DEFAULT card
     *
     * @param cardJsonObject
     */
    private fun isCardInheritFromDefault(cardJsonObject: JSONObject): Boolean {
        // Called only after isCopyFromExist, so getCopyFromName does not hit a missing copyFrom.
        val copyFrom = getCopyFromName(cardJsonObject)
        // The copyFrom value, with its "cards." prefix stripped, is compared with the DEFAULT
        // brand's toString.
        return copyFrom == Brand.getBrand(BrandEnum.DEFAULT).toString()
    }

    /**
     * Get the name of the card parsed from the Json object
     *
     * @param cardJsonObject
     * @return String CardName
     */
    private fun getCopyFromName(
        cardJsonObject:
        JSONObject
    ): String {
        // getString throws JSONException when copyFrom is absent, so callers check isCopyFromExist
        // first.
        val copyFrom = cardJsonObject.getString("copyFrom")
        // Every "cards." occurrence is removed, so "cards.X" becomes "X", and a value without the
        // prefix is returned unchanged.
        return copyFrom.replace("cards.", "")
    }

    /**
     * Get card name present on the JSON, return list of card name
     *
     * @return List<String>
     *
     * @param keys
     */
    private fun getCardNameList(keys: MutableIterator<String>): List<String> {
        val returnList: ArrayList<String> = ArrayList()
        for (name: String in keys) {
            // An empty card key aborts the whole parse with a LyraMobException.
            if (name == "") {
                sendToErrorTrackerMessageAndThrowException("Card name empty is not valid")
            }

            // Don't save DEFAULT card, already have it as property
            if (name != "DEFAULT") {
                returnList.add(name)
            }
        }
        return returnList
    }

    /**
     * This method get the referenced card from the given DNA, referencedCardName
     *
     * @param dna
     * @param referenceCardName
     *
     * @return card with referenceCardName value
     */
    private fun getReferenceCard(dna: DNA, referenceCardName: String): Card {
        val referenceCard: Card
        try {
            // first throws NoSuchElementException when no card matches, which triggers the
            // fallback below. Only cards already added to dna can be found.
            referenceCard = dna.cardList.first { it.brand.brandName == referenceCardName }
        } catch (exception: NoSuchElementException) {
            SdkLogger.warning(
                "Card is not heritable because referenceCardName '$referenceCardName' doesn't exist in parsed cards. " +
                        "Getting DEFAULT as parent card"
            )
            // The fallback returns DEFAULT's card instead, so an unknown copyFrom target inherits
            // the DEFAULT fields rather than failing.
            return dna.cardList.first { it.brand.brandName == "DEFAULT" }
        } catch (exception: IllegalArgumentException) {
            SdkLogger.warning(
                "Card is not heritable because referenceCardName '$referenceCardName' doesn't exist in parsed cards"
            )
            throw LyraMobException(
                errorType = LyraMobException.ErrorType.INVALID_FORMTOKEN,
                detailErrorType = LyraMobException.DetailErrorType.INVALID_JSON
            )
        }
        return referenceCard
    }

    /**
     * Card need to define copyFrom property
     *
     * @param jsonObject
     * @param cardName
     *
     * @return Boolean: if card is valid return true, otherwise false
     */
    private fun isCopyFromExist(jsonObject: JSONObject, cardName: String): Boolean {
        // A card lacking copyFrom gets false, and the warning logs the whole root JSON held in
        // dna.
        if (!jsonObject.has("copyFrom")) {
            SdkLogger.warning("Property COPY_FROM doesn't exist for $cardName. DNA = $dna.toString()")
            return false
        }
        return true
    }

    /**
     * Generate a Field
     *
     * @param fieldChild
     * @param fieldName
     */
    private fun constructField(
        fieldChild: JSONObject,
        fieldName: String
    ): Field {
        // optBoolean defaults to false and optString to "", so absent hidden, clearOnError,
        // sensitive or name become false or "".
        val field = Field(
            hidden = fieldChild.optBoolean("hidden"),
            clearOnError = fieldChild.optBoolean("clearOnError"),
            sensitive = fieldChild.optBoolean("sensitive"),
            name = fieldChild.optString("name")
        )
        field.setName(fieldName)
        // An absent value gives "", which becomes the default value.
        val value = fieldChild.optString("value")
        field.defaultValue = value
        val values = fieldChild.optJSONObject("values")
        if (values != null) {
            // Each key of "values" becomes an Item pairing the key with its string value, in the
            // iterator's order. getString throws if a value is not a string or number.
            val iterator: Iterator<String?>? = values.keys()
            if (iterator != null) {
                for (key in iterator) {
                    field.addValue(Item(key!!, values.getString(key)))
                }
            }
        }
        // For BOOLEAN fields, the checked state comes from value: "true" in any case gives true,
        // and anything else, including "", gives false.
        if (field.type == Field.Type.BOOLEAN) {
            field.setChecked(value.toBoolean())
        }
        return field
    }

    /**
     * Extract the supported fields of the DEFAULT card, sorted as in SUPPORTED_FIELD_LIST
     *
     * @param defaultFields
     */
    private fun extractDefaultFields(defaultFields: JSONObject): MutableList<Field> {
        val defaultFieldList = mutableListOf<Field>()
        // Keys are sorted by their position in SUPPORTED_FIELD_LIST. Unknown keys get index -1 and
        // so come first, and the stable sort keeps ties in iteration order: with a list [a, b] and
        // keys {b, z, a}, the order is z, a, b.
        val defaultFieldsKeys = defaultFields.keys().asSequence().toList()
            .sortedBy { SUPPORTED_FIELD_LIST.indexOf(it) }
        for (fieldName in defaultFieldsKeys) {
            val fieldChild = defaultFields.getJSONObject(fieldName)
            // The required-property check runs before the support filter, so even an unsupported
            // field with missing properties aborts the parse.
            checkAllRequiredPropertiesExist(fieldChild, REQUIRED_FIELD_PROPERTY_LIST)
            val field = constructField(fieldChild, fieldName)
            // The support check runs before extractValidator, so isRequired reflects the Field's
            // state before any "required": false is applied. Unsupported fields get no rules and
            // are dropped.
            if (isFieldSdkSupported(field, SUPPORTED_DEFAULT_FIELD_LIST)) {
                extractValidator(
                    field = field,
                    fieldAttribute = fieldChild
                )
                defaultFieldList.add(field)
            }
        }
        return defaultFieldList
    }

    /**
     *
     * Throws if the cards Json Object doesn't have DEFAULT and at least one other card
     *
     * @param cardsJsonObject
     */
    private fun checkDefaultAndOneCardExist(cardsJsonObject: JSONObject) {
        val hasDefault = cardsJsonObject.has("DEFAULT")
        // length counts DEFAULT too, so { "DEFAULT": ... } alone has length 1 and throws.
        val cardsSize = cardsJsonObject.length()
        if (hasDefault.not() || cardsSize < 2) {
            sendToErrorTrackerMessageAndThrowException("Cards must contain at least DEFAULT and another card definition")
        }
    }

    /**
     *
     * Return true if the fieldName is supported by Engine
     *
     * @param fieldName
     * @param supportedFields
     */
    private fun checkFieldNameIsSupported(fieldName: String, supportedFields: List<String>): Boolean {
        if (supportedFields.contains(fieldName).not()) {
            // An unsupported "categories" key still returns false, but without being logged.
            if ("categories" != fieldName) {
                SdkLogger.error(
                    DNAParser::class.java.toString(),
                    "Property name '" + fieldName + "' " +
                        "not recognized. " + "Property value attempt is " + supportedFields
                )
            }
            return false
        }
        return true
    }

    /**
     *
     * Check that all required properties are present in jsonObject
     *
     * @param jsonObject
     * @param requiredPropertiesList
     */
    private fun checkAllRequiredPropertiesExist(jsonObject: JSONObject, requiredPropertiesList: List<String>) {
        // Stops at the first missing property, since the helper always throws.
        for (requiredProperty: String in requiredPropertiesList) {
            if (jsonObject.has(requiredProperty).not()) {
                sendToErrorTrackerMessageAndThrowException("Required property $requiredProperty not exists in $jsonObject")
            }
        }
    }

    /**
     * Throws LyraMobException
     * @param errorMessage
     */
    @Throws(LyraMobException::class)
    private fun sendToErrorTrackerMessageAndThrowException(errorMessage: String): Throwable {
        // Always logs and then throws, so it never returns normally. Callers use it as a
        // statement.
        SdkLogger.error(DNAParser::class.java.toString(), errorMessage)
        throw LyraMobException(
            errorType = LyraMobException.ErrorType.INVALID_FORMTOKEN,
            detailErrorType = LyraMobException.DetailErrorType.INVALID_JSON
        )
    }

    /**
     * dna version should be currently supported
     *
     * @param dnaVersion
     */
    private fun checkDnaVersionIsSupported(dnaVersion: Int) {
        // Example: version 3 logs an error and throws INVALID_FORMTOKEN_VERSION.
        if (MINIMUM_DNA_SUPPORTED_VERSION > dnaVersion) {
            SdkLogger.error(
                DNAParser::class.java.toString(),
                "Invalid DNA version. $dnaVersion must be greater than or equal to $MINIMUM_DNA_SUPPORTED_VERSION"
            )
            throw LyraMobException(
                errorType = LyraMobException.ErrorType.INVALID_FORMTOKEN_VERSION,
                detailErrorType = LyraMobException.DetailErrorType.INVALID_FORMTOKEN_VERSION
            )
        }
    }

    /**
     * Loop for each field at cardsFields Json Object
     * if the field already present, then override
     * else create field and parse it
     *
     * @param cardFields
     * @param card
     * If readOnlyMode is true, fields given a value are set read only
     */
    private fun parseAndMergeOthersFields(
        cardFields: JSONObject?,
        card: Card,
        readOnlyMode: Boolean = false
    ): Card {
        // Merge other fields, if have
        if (cardFields != null) {
            // Same ordering as extractDefaultFields: unknown names first, then names in
            // SUPPORTED_FIELD_LIST order.
            val cardFieldKeys = cardFields.keys().asSequence().toList()
                .sortedBy { SUPPORTED_FIELD_LIST.indexOf(it) }
            for (fieldName in cardFieldKeys) {
                val fieldProperties = cardFields.getJSONObject(fieldName)

                // An inherited field is reused and changed in place. Otherwise a new field is
                // built from this JSON.
                var currentField = card.getField(fieldName)
                if (currentField == null) {
                    // optString turns both JSON booleans and strings into "true" or "false". The
                    // property check runs only when required is true and hidden is explicitly
                    // false, because an absent hidden gives "" and skips it.
                    if (fieldProperties.optString("required") == "true" &&
                        fieldProperties.optString("hidden") == "false"
                    ) {
                        // throw exception if required field attributes not exists
                        checkAllRequiredPropertiesExist(fieldProperties, REQUIRED_FIELD_PROPERTY_LIST)
                    }
                    currentField = constructField(fieldProperties, fieldName)
                }

                // always pass an validation
                extractValidator(currentField, fieldProperties)

                // Only the flags present in this JSON are changed, and inherited values are
                // otherwise kept.
                mergeRequiredProperties(currentField, fieldProperties)

                // readOnlyMode is true only for tokens, so a token field given a value, such as
                // pan, becomes read-only.
                if (fieldProperties.has("value")) {
                    currentField.defaultValue = fieldProperties.getString("value")
                    if (readOnlyMode) {
                        currentField.readOnly = true
                    }
                }

                // A "values" object replaces the whole inherited list rather than merging with it.
                if (fieldProperties.has("values")) {
                    // CurrentField has a value property
                    // We have to overriding it
                    currentField.values.clear()
                    val fieldPropertiesValues = fieldProperties.getJSONObject("values")
                    for (valuesKey: String in fieldPropertiesValues.keys()) {
                        currentField.values.add(Item(valuesKey, fieldPropertiesValues.getString(valuesKey)))
                    }
                }

                // An unsupported field that is not required is not added, but an inherited field
                // with the same name was already changed above and stays on the card. A required
                // unsupported field throws.
                if (isFieldSdkSupported(currentField, SUPPORTED_FIELD_LIST)) {
                    card.addField(currentField)
                }
            }
        }

        return card
    }

    /**
     *
     * @param currentField
     * @param fieldProperties
     */
    private fun mergeRequiredProperties(currentField: Field, fieldProperties: JSONObject) {
        // getBoolean accepts a JSON boolean or the strings "true"/"false", and throws
        // JSONException for anything else.
        if (fieldProperties.has("clearOnError")) {
            currentField.setClearOnError(fieldProperties.getBoolean("clearOnError"))
        }
        if (fieldProperties.has("sensitive")) {
            currentField.setSensitive(fieldProperties.getBoolean("sensitive"))
        }
        if (fieldProperties.has("hidden")) {
            currentField.setHidden(fieldProperties.getBoolean("hidden"))
        }
    }

    /**
     * Filter Inputs that will not be shown to end user
     *
     * @param currentField
     * @return Boolean true if the field is supported by the SDK
     */
    private fun isFieldSdkSupported(currentField: Field, fieldNameList: List<String>): Boolean {
        // Callers pass either SUPPORTED_DEFAULT_FIELD_LIST or SUPPORTED_FIELD_LIST, depending on
        // whether the field belongs to DEFAULT, a category or another card.
        val fieldNameIsSupported = checkFieldNameIsSupported(
            fieldName = currentField.getName(),
            supportedFields = fieldNameList
        )
        if (fieldNameIsSupported.not()) {
            // An unsupported field aborts parsing when required, and is only logged and reported
            // as false when optional.
            if (currentField.isRequired) {
                sendToErrorTrackerMessageAndThrowException("Field ${currentField}.fieldName is required and is not supported by the SDK")
            } else {
                SdkLogger.error(
                    DNAParser::class.java.toString(),
                    "Field ${currentField}.fieldName is not required but is not supported by the SDK"
                )
                return false
            }
        }
        return true
    }

    /**
     * Add the validation rules of the field: lengths, required, expiry date, card holder name and validators
     */
    private fun extractValidator(
        field: Field,
        fieldAttribute: JSONObject
    ) {
        // getInt throws JSONException if the length cannot be read as a number.
        if (fieldAttribute.has("minLength")) {
            field.addRule(LyraMinLengthRule(fieldAttribute.getInt("minLength")))
        }
        if (fieldAttribute.has("maxLength")) {
            field.addRule(LyraMaxLengthRule(fieldAttribute.getInt("maxLength")))
        }
        // required true adds a non-empty rule, required false calls setNotRequired, and an absent
        // key leaves the field's required state untouched.
        if (fieldAttribute.has("required")) {
            if (fieldAttribute.getBoolean("required")) {
                field.addRule(LyraNonEmptyRule())
            } else {
                field.setNotRequired()
            }
        }

        // Expiry-date and cardHolderName rules depend only on the field and are added on every
        // call, whatever the JSON holds.
        if (field.type == Field.Type.EXPIRY_DATE) {
            field.addRule(LyraExpirationDateRule())
        }

        if (field.name == "cardHolderName") {
            field.addRule(LyraCardHolderNameRule())
        }

        // LUHN and MAIL add a rule. Other names found in VALIDATOR_LIST are accepted without
        // adding a rule, and any name outside it throws, after the earlier entries have already
        // added their rules.
        if (fieldAttribute.has("validators")) {
            val validators = fieldAttribute.getJSONArray("validators")
            for (index in 0 until validators.length()) {
                val validatorValue = validators.getString(index)

                if (validatorValue == "LUHN") {
                    field.addRule(LyraLuhnRule())
                }

                if (validatorValue == "MAIL") {
                    field.addRule(LyraMailRule())
                }

                if (VALIDATOR_LIST.contains(validatorValue).not()) {
                    sendToErrorTrackerMessageAndThrowException("Validator $validatorValue doesn't exist")
                }
            }
        }
    }

    /**
     *
     * @param categories
     */
    private fun extractCategories(categories: JSONObject): List<Category> {
        val categoryList = mutableListOf<Category>()

        val categoriesKeys = categories.keys()
        for (categoryKey: String in categoriesKeys) {
            // An unrecognized category name is only logged, and the category is still parsed and
            // added.
            if (SUPPORTED_CATEGORY_NAMES_LIST.contains(categoryKey).not()) {
                SdkLogger.error(DNAParser::class.java.toString(), "Category name $categoryKey not recognized ")
            }

            val categoryJsonObject = categories.getJSONObject(categoryKey)
            // Missing category properties abort the whole parse.
            checkRequiredCategoriesPropsExist(categoryJsonObject, REQUIRED_CATEGORY_PROPERTY_LIST)
            val category = constructCategory(categoryKey, categoryJsonObject)
            categoryList.add(category)
        }

        return categoryList
    }

    /**
     * @param smartForms
     */
    private fun extractGooglePayForm(smartForms: JSONObject): GooglePayForm {
        // The form is returned only when metadata holds non-empty gatewayMerchantId, gateway and
        // agreementUuid. An absent walletShippingAddress is treated as false.
        smartForms.optJSONObject("GOOGLEPAY")?.let { googlePaySmartForm ->
            googlePaySmartForm.optJSONObject("metadata")?.let { metaDataJsonObject ->
                val gatewayMerchantId = metaDataJsonObject.optString("gatewayMerchantId")
                val gateway = metaDataJsonObject.optString("gateway")
                val agreementUuid = metaDataJsonObject.optString("agreementUuid")
                val walletShippingAddress = metaDataJsonObject.optBoolean("walletShippingAddress")

                if (gatewayMerchantId != "" && gateway != "" && agreementUuid != "") {
                    return GooglePayForm(gateway, gatewayMerchantId, agreementUuid, walletShippingAddress)
                } else {
                    throw LyraMobException(
                        errorType = LyraMobException.ErrorType.GOOGLE_PAY_DNA_METADATA_MALFORMED
                    )
                }
            }
        }
        // Reached when GOOGLEPAY or its metadata is absent or not an object.
        throw LyraMobException(
            errorType = LyraMobException.ErrorType.GOOGLE_PAY_DNA_METADATA_MALFORMED
        )
    }

    /**
     *
     * Construct an category with all parameters
     *
     * @param categoryName  -> SUBSCRIPTION
     * @param categoryJsonObject
     *
     * @return Category
     */
    private fun constructCategory(
        categoryName: String,
        categoryJsonObject: JSONObject
    ): Category {
        val category = Category(
            name = categoryName,
            appId = AppId.fromCategoryJsonObject(categoryJsonObject)
        )
        // "param" must be an array of strings; each entry is added to the category as a card name,
        // and any other type makes the cast throw ClassCastException.
        if (categoryJsonObject.opt("param") != null) {
            val params = categoryJsonObject.get("param") as JSONArray
            for (i in 0 until params.length()) {
                category.addCard(params.get(i) as String)
            }
        }

        // Optional
        categoryJsonObject.optJSONObject("fields")?.let { fieldsJsonObject ->
            for (fieldKey: String in fieldsJsonObject.keys()) {
                // Category fields are not checked for required properties and get no validator
                // rules, unlike the card fields.
                val field = constructField(
                    fieldsJsonObject.get(fieldKey) as JSONObject,
                    fieldKey
                )
                // Filtered with the DEFAULT list, so an unsupported required category field aborts
                // the parse.
                if (isFieldSdkSupported(field, SUPPORTED_DEFAULT_FIELD_LIST)) {
                    category.addField(field)
                }
            }
        }
        return category
    }

    /**
     * Requirements categories props
     *
     * @param category
     * @param requiredCategoryProperties
     */
    private fun checkRequiredCategoriesPropsExist(category: JSONObject, requiredCategoryProperties: List<String>) {
        // Same contract as checkAllRequiredPropertiesExist: the first missing property throws.
        for (requiredProperty: String in requiredCategoryProperties) {
            if (category.has(requiredProperty).not()) {
                sendToErrorTrackerMessageAndThrowException("Required property $requiredProperty not exists in $category ")
            }
        }
    }

    /**
     * Returns a list of token object
     * @param [dna] DNA to use on generating cards
     * @param [tokensJSONObject] Token JSONObject
     */
    private fun extractTokenList(tokensJSONObject: JSONObject, dna: DNA): MutableList<Token> {
        val tokenList = mutableListOf<Token>()
        // A missing "cards" array is logged and yields an empty token list.
        val cards = tokensJSONObject.optJSONArray("cards")
        if (cards == null) {
            SdkLogger.error(DNAParser::class.java.toString(), "Card key not founded in json token dictionary")
            return tokenList
        }
        for (i in 0 until cards.length()) {
            val tokenJsonObject = cards.getJSONObject(i)
            // Any Throwable from one token is logged and only that token is skipped. A null
            // result, such as a DEFAULT-brand token, is skipped silently.
            try {
                constructCardToken(tokenJsonObject, dna)?.let { token ->
                    tokenList.add(
                        token
                    )
                }
            } catch (ex: Throwable) {
                SdkLogger.error(DNAParser::class.java.toString(), "Error on token parsing")
            }
        }
        return tokenList
    }

    /**
     * Construct card with the incoming data and parse the token
     * @param [tokenJsonObject] An token json object
     * @param [dna] DNA to use on generating cards
     */
    private fun constructCardToken(tokenJsonObject: JSONObject, dna: DNA): Token? {
        // A missing token id throws JSONException, which extractTokenList catches.
        val tokenId = tokenJsonObject.getString("token")
        val tokenFieldsJsonObject = tokenJsonObject.optJSONObject("fields")

        // pan and expiry date values must be present
        val panJsonObject = tokenFieldsJsonObject!!.getJSONObject("pan")
        panJsonObject.getString("value")

        val expiryDateJsonObject = tokenFieldsJsonObject.getJSONObject("expiryDate")
        // The value is read only to require that it exists.
        expiryDateJsonObject.getString("value")
        val brandName = tokenJsonObject.getString("brand")
        var originCardName = brandName
        // A brand with no parsed card takes its base fields from DEFAULT instead.
        if (dna.cardList.firstOrNull { it.brand.brandName == brandName } == null) {
            originCardName = Brand.getBrand(BrandEnum.DEFAULT).brandName
        }

        val tokenBrand = Brand(brandName)
        // Tokens whose brand equals DEFAULT under Brand equality are skipped.
        if (tokenBrand == Brand.getBrand(BrandEnum.DEFAULT)) {
            // Tokens with the DEFAULT brand are ignored
            return null
        }

        var tokenCard = Card(tokenBrand)

        // originCardName always names a card present in dna or DEFAULT, so this lookup does not
        // need its fallback.
        val originCard = getReferenceCard(dna, originCardName)

        for (cardOriginField in originCard.fieldList) {
            tokenCard.addField(cardOriginField)
        }

        // The token's own fields, pan and expiryDate included, are merged in read-only mode, so
        // each field given a value becomes read-only on the token card.
        tokenCard = parseAndMergeOthersFields(
            cardFields = tokenFieldsJsonObject,
            card = tokenCard,
            readOnlyMode = true
        )
        return Token(
            tokenId = tokenId,
            card = tokenCard
        )
    }
}
