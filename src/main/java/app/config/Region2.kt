/*
 * Enumerates the two regions the code can distinguish: Global and China.
 */
package app.config

enum class Region2 {
    Global, China
}
