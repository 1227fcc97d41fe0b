/*
 * Three region choices; Default is a separate value from Global.
 */
package p.niska.external

enum class Region {
    China,
    Global,
    Default
}
