/*
 * Holds the portlet name under which the portlet and its configuration action register.
 */
package as.asac.opendata.constants;

public class OpenDataPortletKeys {

	public static final String OPENDATA =
		"as_asac_opendata_OpenDataPortlet";

}
