/*
 * Returns fixed HTML fragments as strings: opening and closing span, sup and sub tags with preset
 * CSS classes, plus a non-breaking space. The functions keep no state and check no nesting, so
 * callers must pair each open call with its matching close call in the right order.
 */
package com.ba.fractioncalculator.service

@Suppress("PropertyName", "SpellCheckingInspection")
open class HtmlBuilder {

    companion object {

        /**
         * For example, openSpan("note") returns <span class="note">.
         */
        fun openSpan(cssClass: String): String {
            return "<span class=\"$cssClass\">"
        }

        fun closeSpan(): String {
            return "</span>"
        }

        fun openTopSup(): String {
            return "<sup class=\"top\">"
        }

        fun openFracSup(): String {
            return "<sup class=\"frac\">"
        }

        fun closeSup(): String {
            return "</sup>"
        }

        fun openFracSub(): String {
            return "<sub class=\"frac\">"
        }


        fun closeSub(): String {
            return "</sub>"

        }

        fun openStrikeSpan(): String {
            return openSpan("strike")
        }

        fun openFracSpan(): String {
            return openSpan("frac")
        }

        fun openExpressionSpan(): String {
            return openSpan("expression")
        }

        fun openNoteSpan(): String {
            return openSpan("note")
        }

        fun openResultSpan(): String {
            return openSpan("result")
        }

        fun openMainNumberSpan(): String {
            return openSpan("mainNumber")
        }

        /**
         * Returns the HTML entity, not a literal space, so browsers neither collapse it nor break
         * a line there.
         */
        fun space(): String {
            return """&nbsp;"""
        }
    }
}
