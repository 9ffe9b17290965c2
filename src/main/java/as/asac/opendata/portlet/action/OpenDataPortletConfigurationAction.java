/*
 * Links the default configuration handling to this portlet by its name, so its configuration
 * screen is processed by DefaultConfigurationAction with no custom logic.
 */
package as.asac.opendata.portlet.action;

import as.asac.opendata.constants.OpenDataPortletKeys;

import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;

import org.osgi.service.component.annotations.Component;

@Component(
	immediate = true, property = "javax.portlet.name=" + OpenDataPortletKeys.OPENDATA,
	service = ConfigurationAction.class
)
public class OpenDataPortletConfigurationAction extends DefaultConfigurationAction {

}
