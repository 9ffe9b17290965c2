/*
 * Serves this portlet's resource requests: a captcha image, a captcha check that answers with an
 * export link, and the export itself, which is handed to ExportUtil.doExport. The expected captcha
 * text comes from a portlet session attribute whose name contains CAPTCHA_TEXT, so the image, the
 * check and the export must share one session. On a correct answer the check returns a resource
 * URL for "export" that carries the same parameters and answer. Following that URL passes the same
 * comparison again before the file is produced.
 */
package as.asac.opendata.portlet;

import as.asac.opendata.constants.OpenDataPortletKeys;
import as.asac.opendata.util.ExportUtil;

import com.liferay.portal.kernel.captcha.CaptchaUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceURL;

import org.osgi.service.component.annotations.Component;

/**
 * Registers as a portlet under the name from OpenDataPortletKeys, with view.jsp as the page and
 * config.jsp as the configuration screen, both resolved under the root template path.
 */
@Component(
	immediate = true,
	property = {
		"com.liferay.portlet.display-category=Asac",
		"com.liferay.portlet.instanceable=false",
		"com.liferay.portlet.header-portlet-css=/css/main.css",
		"com.liferay.portlet.instanceable=true",
		"javax.portlet.display-name=OpenData",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/opendata/view.jsp",
		"javax.portlet.init-param.config-template=/opendata/config.jsp",
		"javax.portlet.name=" + OpenDataPortletKeys.OPENDATA,
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)
public class OpenDataPortlet extends MVCPortlet {

	private Log _log = LogFactoryUtil.getLog(OpenDataPortlet.class);

	// A resource ID other than the three handled here writes nothing and leaves the response
	// empty.
	@Override
	public void serveResource(ResourceRequest request, ResourceResponse response)
		throws  PortletException, IOException
	{

		String resourceID = request.getResourceID();

		ThemeDisplay themeDisplay =
				(ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);

		PortletPreferences preferences = request.getPreferences();

		/* Robots
		 * Export and captcha check requests are only served
		 * when robots = nofollow.
		 * */
		String robots  = ParamUtil.getString(request,"robots");

		if(_log.isDebugEnabled())
		{
			_log.debug("robots: " + robots);
			_log.debug("resourceID: " + resourceID);
		}

		// The captcha image is served whatever robots holds, and a failure while serving it is
		// only logged.
		if(Validator.equals(resourceID, "captchaURL")){

			try {
				CaptchaUtil.serveImage(request, response);
			} catch (Exception e) {
				_log.error(e);
			}

		}

		// Both the export and the captcha check require robots=nofollow; without it neither writes
		// any output.
		if(Validator.isNotNull(robots) && Validator.equals(robots, "nofollow")) {

			// On export, a wrong or missing answer writes nothing at all rather than an error.
			if (Validator.equals(resourceID, "export") && checkCaptcha(request)) {

				long groupid = ParamUtil.getLong(request, "groupId");

				String type = ParamUtil.getString(request, "type");

				long structureId = ParamUtil.getLong(request, "structureId");

				boolean showLabels = GetterUtil.getBoolean(preferences.getValue("showLabelsField","true"));

				if (_log.isDebugEnabled()) {
					_log.debug("export");
					_log.debug("groupId: " + groupid);
					_log.debug("type: " + type);
					_log.debug("structureId: " + structureId);
				}

				ExportUtil.doExport(request, response, themeDisplay, type, false);

			} else if(Validator.equals(resourceID, "checkCaptchaUrl")) {

				// Replies with plain text: either the export URL or the string "0" when the check
				// fails.
				PrintWriter printout = response.getWriter();

				boolean check = checkCaptcha(request);

				if(check) {

					long groupid = ParamUtil.getLong(request, "groupId");

					String type = ParamUtil.getString(request, "type");

					long structureId = ParamUtil.getLong(request, "structureId");

					boolean showLabels = GetterUtil.getBoolean(preferences.getValue("showLabelsField","true"));

					if (_log.isDebugEnabled()) {
						_log.debug("export");
						_log.debug("groupId: " + groupid);
						_log.debug("type2: " + type);
						_log.debug("structureId: " + structureId);
					}

					// Builds the export link from this request's values and copies the answer, so
					// the export request can pass checkCaptcha itself. Missing numbers arrive as
					// 0: with no structureId sent, the link carries structureId=0.
					ResourceURL myResourceURL = response.createResourceURL();

					myResourceURL.setResourceID("export");
					myResourceURL.setParameter("groupId", String.valueOf(groupid));
					myResourceURL.setParameter("structureId", String.valueOf(structureId));
					myResourceURL.setParameter("type", type);
					myResourceURL.setParameter("robots", robots);
					myResourceURL.setParameter("captchaText", ParamUtil.getString(request, "captchaText"));

					printout.print(myResourceURL);

				} else {

					printout.print("0");
				}
			}
		}

	}

	// Returns true only when the session holds captcha text equal to the entered text exactly,
	// case included. If no text is found in the session, or the entered value differs (an absent
	// parameter reads as an empty string), the result is false.
	private boolean checkCaptcha(PortletRequest request)
		throws PortletException {

		/*
		 * Compare the entered text with the captcha text kept in the session
		 */
		String enteredCaptchaText = ParamUtil.getString(request, "captchaText");
		boolean isValid = true;

		PortletSession session = request.getPortletSession();

		String captchaText = getCaptchaValueFromSession(session);

		if (Validator.isNull(captchaText)) {

			_log.debug("Internal Error! Captcha text not found in session");

			isValid = false;
		}
		else if (!captchaText.equals(enteredCaptchaText)) {
			_log.debug("Invalid captcha text. Please reenter.");

			isValid = false;
		}
		return isValid;
	}

	// Returns the first attribute whose name contains CAPTCHA_TEXT anywhere, so any prefix or
	// suffix on the key still matches. With several such attributes, the winner depends on the
	// session's enumeration order. A non-String value fails the cast with ClassCastException.
	private String getCaptchaValueFromSession(PortletSession session) {
		Enumeration<String> atNames = session.getAttributeNames();

		while (atNames.hasMoreElements()) {
			String name = atNames.nextElement();

			if (name.contains("CAPTCHA_TEXT")) {
				return (String) session.getAttribute(name);
			}
		}

		return null;
	}
}
