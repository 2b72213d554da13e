/*
 * Names arithmetic operations, each tied to the symbol string its toString returns.
 */
package calc2

enum class Operation(val value: String) {
    NONE(""),
    ADD("+"),
    MINUS("-"),
    MULTIPLY("\u00d7"),
    MULTIPLY_DOT("\u00b7"),
    DIVIDE("\u00f7");

    override fun toString(): String {
        return value
    }

    companion object

}
