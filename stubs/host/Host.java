/*
 * Stand-in for Liferay Portal 7.0, the host that loads this module and can't
 * run here. It hands the kernel utilities the module calls to served
 * implementations (portal-impl, dom4j, Tika, Spring's portlet and servlet
 * mocks) or to the small stand-ins below, starts a Felix framework whose
 * registry the *LocalServiceUtil trackers reach, and serves OpenDataPortlet's
 * resource requests, read one a line from standard input:
 *
 *   resourceID name=value ...
 *
 * Usage: Host siteFile [preference=value ...]
 */

package host;

import as.asac.opendata.portlet.OpenDataPortlet;

import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.portal.bean.BeanPropertiesImpl;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.captcha.CaptchaUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FastDateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.kernel.xml.UnsecureSAXReaderUtil;
import com.liferay.portal.util.DateFormatFactoryImpl;
import com.liferay.portal.util.FastDateFormatFactoryImpl;
import com.liferay.portal.util.FileImpl;
import com.liferay.portal.util.HtmlImpl;
import com.liferay.portal.xml.SAXReaderImpl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.tika.Tika;
import org.dom4j.io.SAXReader;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

public class Host {

	public static void main(String[] args) throws Exception {
		Host host = new Host(args[0], Arrays.copyOfRange(args, 1, args.length));

		BufferedReader reader = new BufferedReader(
			new InputStreamReader(System.in));

		for (String line; (line = reader.readLine()) != null;) {
			if (!line.trim().isEmpty()) {
				try {
					System.out.println(host.save(host.serve(line)));
				}
				catch (Exception e) {
					System.out.println(e);
				}
			}
		}

		framework.stop();
	}

	public static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(
			Proxy.newProxyInstance(
				type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) ->
					(method.getDeclaringClass() == Object.class) ?
						method.invoke(handler, args) :
						handler.invoke(proxy, method, args)));
	}

	public Host(String siteFile, String... preferences) throws Exception {
		_site = new Site(siteFile);

		_start();

		for (String preference : preferences) {
			String[] pair = preference.split("=", 2);

			_preferences.setValue(pair[0], pair[1]);
		}

		_themeDisplay.setLocale(
			LocaleUtil.fromLanguageId(_site.get("languageId"), false));
		_themeDisplay.setLanguageId(_site.get("languageId"));
		_themeDisplay.setTimeZone(TimeZone.getTimeZone(_site.get("timeZone")));
		// Every PermissionChecker method answers the site's companyAdmin flag whatever permission
		// is asked, unlike the portal, which checks each permission for the user and resource.
		_themeDisplay.setPermissionChecker(
			proxy(
				PermissionChecker.class,
				(proxy, method, args) -> GetterUtil.getBoolean(
					_site.get("companyAdmin"))));
	}

	public MockPortletSession getSession() {
		return _session;
	}

	/**
	 * Serves one request line through OpenDataPortlet.serveResource. The
	 * answer is what the portlet sent through the portal's response, else
	 * what it wrote to its own.
	 */
	public MockHttpServletResponse serve(String line) throws Exception {
		String[] words = line.trim().split("\\s+");

		MockResourceRequest request = new MockResourceRequest(words[0]);

		for (int i = 1; i < words.length; i++) {
			String[] pair = words[i].split("=", 2);

			request.addParameter(pair[0], pair[1]);
		}

		request.setAttribute(WebKeys.THEME_DISPLAY, _themeDisplay);
		request.setPreferences(_preferences);
		request.setSession(_session);

		MockResourceResponse response = new MockResourceResponse();

		_httpResponse = new MockHttpServletResponse();

		_portlet.serveResource(request, response);

		if (_httpResponse.getContentAsByteArray().length == 0) {
			_httpResponse.setContentType(response.getContentType());
			_httpResponse.getOutputStream().write(
				response.getContentAsByteArray());
		}

		return _httpResponse;
	}

	/**
	 * Writes a download or the captcha image to a file and tells its name,
	 * content type and size; tells any other answer as it is.
	 */
	public String save(MockHttpServletResponse response) throws Exception {
		byte[] bytes = response.getContentAsByteArray();
		String contentType = response.getContentType();

		Matcher matcher = _fileNamePattern.matcher(
			String.valueOf(response.getHeader("Content-Disposition")));

		String fileName = null;

		if (matcher.find()) {
			fileName = matcher.group(1);
		}
		else if ("image/png".equals(contentType)) {
			fileName = "captcha.png";
		}
		else {
			return new String(bytes, StandardCharsets.UTF_8);
		}

		Files.write(Paths.get(fileName), bytes);

		return fileName + " " + contentType + " " + bytes.length + " bytes";
	}

	static Framework framework;

	/**
	 * Draws a random text into a PNG and keeps it in the portlet session.
	 */
	private static void _serveCaptcha(
			ResourceRequest request, ResourceResponse response)
		throws Exception {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < 5; i++) {
			sb.append(
				_CAPTCHA_CHARS.charAt(
					_random.nextInt(_CAPTCHA_CHARS.length())));
		}

		BufferedImage image = new BufferedImage(
			160, 50, BufferedImage.TYPE_INT_RGB);

		Graphics2D graphics = image.createGraphics();

		graphics.fillRect(0, 0, 160, 50);
		graphics.setColor(Color.DARK_GRAY);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
		graphics.drawString(sb.toString(), 18, 37);

		request.getPortletSession().setAttribute(
			WebKeys.CAPTCHA_TEXT, sb.toString());

		response.setContentType("image/png");

		ImageIO.write(image, "png", response.getPortletOutputStream());
	}

	private static void _start() throws Exception {
		if (framework != null) {
			return;
		}

		// portal-impl names image readers that it doesn't carry: let ImageIO
		// register its own only

		Thread thread = Thread.currentThread();

		ClassLoader classLoader = thread.getContextClassLoader();

		thread.setContextClassLoader(classLoader.getParent());

		ImageIO.scanForPlugins();

		thread.setContextClassLoader(classLoader);

		// Every property reads as null here, unlike the portal, which reads its configured
		// properties.
		PropsUtil.setProps(proxy(Props.class, (proxy, method, args) -> null));

		SAXReaderImpl saxReader = new SAXReaderImpl() {

			@Override
			protected SAXReader getSAXReader(boolean validate) {
				// The validate argument is ignored and a plain dom4j reader returned, where the
				// portal's reader is set up by that flag.
				return new SAXReader();
			}

		};

		new SAXReaderUtil().setSAXReader(saxReader);
		new UnsecureSAXReaderUtil().setSAXReader(saxReader);

		new BeanPropertiesUtil().setBeanProperties(new BeanPropertiesImpl());
		new DateFormatFactoryUtil().setDateFormatFactory(
			new DateFormatFactoryImpl());
		new FastDateFormatFactoryUtil().setFastDateFormatFactory(
			new FastDateFormatFactoryImpl());
		new FileUtil().setFile(FileImpl.getInstance());
		new HtmlUtil().setHtml(new HtmlImpl());

		// Any Captcha method draws and serves a new image and returns null, unlike the portal's
		// captcha, whose check methods verify the text sent with a request.
		new CaptchaUtil().setCaptcha(
			proxy(
				Captcha.class,
				(proxy, method, args) -> {
					_serveCaptcha(
						(ResourceRequest)args[0], (ResourceResponse)args[1]);

					return null;
				}));
		// Every Language method answers the language id of its first argument, where the portal
		// looks up translated text.
		new LanguageUtil().setLanguage(
			proxy(
				Language.class,
				(proxy, method, args) -> LocaleUtil.toLanguageId(
					(Locale)args[0])));
		new MimeTypesUtil().setMimeTypes(
			proxy(
				MimeTypes.class,
				(proxy, method, args) -> new Tika().detect((String)args[0])));
		// getHttpServletRequest gives a new empty request, not the one behind the portlet request
		// as in the portal, and every other Portal method, getHttpServletResponse among them,
		// gives the shared response that serve returns.
		new PortalUtil().setPortal(
			proxy(
				Portal.class,
				(proxy, method, args) -> method.getName().equals(
					"getHttpServletRequest") ?
						new MockHttpServletRequest() : _httpResponse));

		Map<String, String> configuration = new HashMap<>();

		configuration.put(
			Constants.FRAMEWORK_STORAGE,
			Files.createTempDirectory("felix").toString());

		framework = new FrameworkFactory().newFramework(configuration);

		framework.start();

		BundleContext bundleContext = framework.getBundleContext();

		bundleContext.registerService(
			DDMStructureLocalService.class,
			proxy(DDMStructureLocalService.class, Host::_invokeSite), null);
		bundleContext.registerService(
			JournalArticleLocalService.class,
			proxy(JournalArticleLocalService.class, Host::_invokeSite), null);

		// locate answers the asset entry service whatever bean is named, unlike the portal, which
		// looks beans up by name.
		PortalBeanLocatorUtil.setBeanLocator(
			proxy(
				BeanLocator.class,
				(proxy, method, args) -> method.getName().equals("locate") ?
					proxy(AssetEntryLocalService.class, Host::_invokeSite) :
					Host.class.getClassLoader()));

		_portlet = new OpenDataPortlet();
	}

	private static Object _invokeSite(
		Object proxy, Method method, Object[] args) {

		return _site.invoke(proxy, method, args);
	}

	private static final String _CAPTCHA_CHARS =
		"ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private static final Pattern _fileNamePattern = Pattern.compile(
		"filename=\"([^\"]+)\"");
	private static MockHttpServletResponse _httpResponse;
	private static OpenDataPortlet _portlet;
	private static final SecureRandom _random = new SecureRandom();
	private static Site _site;

	private final MockPortletPreferences _preferences =
		new MockPortletPreferences();
	private final MockPortletSession _session = new MockPortletSession();
	private final ThemeDisplay _themeDisplay = new ThemeDisplay() {

		@Override
		public long getCompanyId() {
			return GetterUtil.getLong(_site.get("companyId"));
		}

		@Override
		public long getScopeGroupId() {
			return GetterUtil.getLong(
				_site.get("scopeGroupId"),
				GetterUtil.getLong(_site.get("groupId")));
		}

	};

}
