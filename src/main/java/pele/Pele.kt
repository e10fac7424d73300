/*
 * Holds compile-time string constants for the library version and an upstream commit hash.
 */
package pele

const val PELE_VERSION: String = "1.12.0"
const val PELE_UPSTREAM_COMMIT: String = "bdbad5df4dea13b9a14a83a92aed62c4769e49f5"
