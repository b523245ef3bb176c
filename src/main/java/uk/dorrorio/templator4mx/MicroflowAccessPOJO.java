/*
 * Holds a microflow name and a set of user role names, and compares and hashes by both, so two
 * instances built from equal names and equal sets are equal and hash alike.
 */
package uk.dorrorio.templator4mx;

import java.util.Objects;
import java.util.Set;

public class MicroflowAccessPOJO {
	private final String microflowName;
	private final Set<String> userRoleNames;

	public MicroflowAccessPOJO(String microflowName, Set<String> userRoleNames) {
		this.microflowName = microflowName;
		this.userRoleNames = userRoleNames;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof MicroflowAccessPOJO)) {
			return false;
		}
		MicroflowAccessPOJO other = (MicroflowAccessPOJO) o;
		return Objects.equals(microflowName, other.microflowName) && Objects.equals(userRoleNames, other.userRoleNames);
	}

	@Override
	public int hashCode() {
		return Objects.hash(microflowName, userRoleNames);
	}
}
