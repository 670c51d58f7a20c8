// Stand-in for the platform's BasedataItem: a base-data record named by its entity and number, the key of a converter's cache.
package kd.bos.entity.datamodel;

import java.util.Objects;

public class BasedataItem {

	private final String entityNumber;
	private final String number;

	public BasedataItem(String entityNumber, String number) {
		this.entityNumber = entityNumber;
		this.number = number;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BasedataItem && entityNumber.equals(((BasedataItem) other).entityNumber)
				&& number.equals(((BasedataItem) other).number);
	}

	@Override
	public int hashCode() {
		return Objects.hash(entityNumber, number);
	}
}
