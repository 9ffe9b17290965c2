/*
 * Stand-in for the portal's database and for its DDMStructure, JournalArticle
 * and AssetEntry local services: one site's data, read from a plain XML site
 * file, served through the members the module calls.
 */

package host;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetCategoryWrapper;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.beans.Introspector;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Site implements InvocationHandler {

	public Site(String fileName) throws Exception {
		_root = new SAXReader().read(new File(fileName)).getRootElement();
	}

	public String get(String name) {
		return _root.attributeValue(name);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();

		if (name.equals("fetchDDMStructure")) {
			for (Element structure : _elements(_root, "structure")) {
				if (args[0].equals(_getLong(structure, "structureId"))) {
					return _model(DDMStructure.class, structure);
				}
			}

			return null;
		}

		if (name.equals("getStructureArticles")) {
			List<JournalArticle> articles = new ArrayList<>();

			for (Element article : _articles((Long)args[0], null)) {
				if (args[1].equals(
						article.getParent().attributeValue("structureKey"))) {

					articles.add(_model(JournalArticle.class, article));
				}
			}

			return articles;
		}

		if (name.equals("fetchArticle")) {

			// The latest approved version, else the latest version

			Element latest = _latest((Long)args[0], (String)args[1], true);

			if (latest == null) {
				latest = _latest((Long)args[0], (String)args[1], false);
			}

			return (latest == null) ? null :
				_model(JournalArticle.class, latest);
		}

		// The class name in the first argument is ignored and only the site's own group is
		// searched, unlike the portal, which looks the entry up by class name and primary key.
		if (name.equals("fetchEntry")) {
			for (Element article : _articles(_getLong(_root, "groupId"), null)) {
				if (args[1].equals(_getLong(article, "resourcePrimKey")) &&
					(article.element("asset") != null)) {

					return _model(AssetEntry.class, article.element("asset"));
				}
			}

			return null;
		}

		// Any other service method throws here, unlike the portal's services.
		throw new UnsupportedOperationException(name);
	}

	private static List<Element> _elements(Element element, String name) {
		return element.elements(name);
	}

	private static Long _getLong(Element element, String name) {
		return GetterUtil.getLong(element.attributeValue(name));
	}

	private static boolean _isApproved(Element article) {
		return "0".equals(article.attributeValue("status"));
	}

	private static <T> T _model(Class<T> type, Element element) {
		return Host.proxy(type, new Model(element));
	}

	private List<Element> _articles(long groupId, String articleId) {
		if (groupId != _getLong(_root, "groupId")) {
			return Collections.emptyList();
		}

		List<Element> articles = new ArrayList<>();

		for (Element structure : _elements(_root, "structure")) {
			for (Element article : _elements(structure, "article")) {
				if ((articleId == null) ||
					articleId.equals(article.attributeValue("articleId"))) {

					articles.add(article);
				}
			}
		}

		return articles;
	}

	private Element _latest(long groupId, String articleId, boolean approved) {
		Element latest = null;

		for (Element article : _articles(groupId, articleId)) {
			if ((!approved || _isApproved(article)) &&
				((latest == null) ||
				 (GetterUtil.getDouble(article.attributeValue("version")) >
					 GetterUtil.getDouble(latest.attributeValue("version"))))) {

				latest = article;
			}
		}

		return latest;
	}

	private final Element _root;

	/**
	 * A model whose getters answer the attributes of its element, in the types
	 * that they return; dates are in UTC, as the portal stores them.
	 */
	private static class Model implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
			throws Exception {

			String name = method.getName();

			// The language argument is ignored and the whole root XML with every language's
			// content is returned, unlike the portal, which gives the content for that language.
			if (name.equals("getContentByLocale")) {
				return _element.element("root").asXML();
			}

			if (name.equals("getDDMFormFields")) {
				List<DDMFormField> ddmFormFields = new ArrayList<>();

				for (Element field : _elements(_element, "field")) {
					DDMFormField ddmFormField = new DDMFormField(
						field.attributeValue("name"),
						field.attributeValue("type"));

					ddmFormField.setDataType(field.attributeValue("dataType"));

					ddmFormFields.add(ddmFormField);
				}

				return ddmFormFields;
			}

			if (name.equals("getCategories")) {
				List<AssetCategory> categories = new ArrayList<>();

				for (Element category : _elements(_element, "category")) {
					categories.add(
						new AssetCategoryWrapper(null) {

							@Override
							public String getName() {
								return category.attributeValue("name");
							}

						});
				}

				return categories;
			}

			if (name.equals("getGroupId")) {
				return _getLong(
					_element.getDocument().getRootElement(), "groupId");
			}

			if (name.equals("isApproved")) {
				return _isApproved(_element);
			}

			String value = _element.attributeValue(
				Introspector.decapitalize(name.replaceFirst("^(get|is)", "")));
			Class<?> type = method.getReturnType();

			if (type == String.class) {
				return GetterUtil.getString(value);
			}
			else if (type == String[].class) {
				return StringUtil.split(value);
			}
			else if (type == long.class) {
				return GetterUtil.getLong(value);
			}
			else if (type == double.class) {
				return GetterUtil.getDouble(value);
			}
			else if (type == boolean.class) {
				return GetterUtil.getBoolean(value);
			}
			else if (type == Date.class) {
				if (Validator.isNull(value)) {
					return null;
				}

				SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				return dateFormat.parse(value);
			}

			// Getters this model can't map throw here, unlike the portal's models.
			throw new UnsupportedOperationException(name);
		}

		private Model(Element element) {
			_element = element;
		}

		private final Element _element;

	}

}
