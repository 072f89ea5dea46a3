/*
 * The single empty Option; typed as Option<Nothing>, it fits an Option of any type.
 */
package shortwave.result

object None : Option<Nothing>()
