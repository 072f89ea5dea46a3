package shortwave.util

/** Applies this mutation to the given set.
 * The additions are combined with the set, then all removals are taken out of the result.
 */
fun <SubType: SuperType, SuperType> SetMutation<SubType>.applyTo(set: Set<SuperType>): Set<SuperType> =
	toAdd.plus(set).minus(toRemove)

/** Compose this mutation with another to produce a combined mutation.
 * The other mutation takes precedence: its removals cancel this mutation's additions and vice versa.
 */
fun <SubType: SuperType, SuperType> SetMutation<SubType>.compose(other: SetMutation<SuperType>): SetMutation<SuperType> =
	SetMutation(toAdd.plus(other.toAdd).minus(other.toRemove), toRemove.plus(other.toRemove).minus(other.toAdd))

/** Filters the given SetMutation to contain only elements of the given type, [SubType]. */
inline fun <reified SubType> SetMutation<*>.filterIsInstance() = SetMutation(toAdd.filterIsInstance<SubType>().toSet(), toRemove.filterIsInstance<SubType>().toSet())
