/*
 * Stand-in for the OSGi container that loads the module: classes outside any
 * bundle get the bundle of the stand-in host's Felix framework, so that the
 * service trackers of the *LocalServiceUtil classes reach its registry.
 */

package host;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class FrameworkHelper implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> clazz) {
		return Optional.ofNullable(Host.framework);
	}

}
