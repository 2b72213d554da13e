package com.ba.fractioncalculator.utils

object StringUtils {
    const val STRING_EMPTY: String = ""

    fun capitalize(input: String?): String {
        // If input is null, input is empty or the first character is capitalized, then return the input
        return if (isEmpty(input) || input?.get(0)?.isUpperCase() == true) {
            input.orEmpty()
        } else {
            input?.get(0)?.uppercaseChar().toString() + input?.substring(1)
        }
    }

    /**
     * Adds group separators to the integer part,
     * every three digits counted from the right
     */
    fun groupThousandsInNumber(value: String, groupSeparator: String, decimalSeparator: String): String {
        if (groupSeparator.isEmpty()) {
            return value
        }

        var intPartEndIndex =
            if (value.contains(decimalSeparator)) value.indexOf(decimalSeparator) else value.length
        var result = StringBuilder(value)
        var k = 1
        val signLength = if (value.startsWith("-")) 1 else 0
        // The sign is not counted as a digit, so "-123" gets no separator. Separators are inserted
        // right to left, so indices further left stay valid. For "1234567.891" the integer part
        // ends at 7, and separators go in at 4 and then 1, giving "1 234 567.891".
        while (k * 3 < intPartEndIndex - signLength) {
            result.insert(intPartEndIndex - 3 * k, groupSeparator)
            k++
        }
        return result.toString()
    }

    fun isBlank(input: String?): Boolean {
        return input.isNullOrBlank()
    }

    fun isEmpty(input: String?): Boolean {
        return input.isNullOrEmpty()
    }

    fun isNotEmpty(input: String?): Boolean {
        return !isEmpty(input)
    }

    fun strikethrough(value: String): String {
        var result = value
        // Each distinct character is replaced once, so a repeated character gets a single U+0336
        // stroke per occurrence, not one per repeat.
        value.toCharArray().distinct().forEach {
            result = result.replace(it.toString(), "$it\u0336", false)
        }

        return result
    }
}
