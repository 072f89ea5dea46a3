/*
 * Base for string wrappers whose text form and ordering come only from raw.
 */
package shortwave.util

abstract class TypeSafeString : Comparable<TypeSafeString> {
  abstract val raw: String

  final override fun toString() = raw

  final override fun compareTo(other: TypeSafeString): Int {
    return raw.compareTo(other.raw)
  }
}
