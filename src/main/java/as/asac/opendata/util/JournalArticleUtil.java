/*
 * Collects a structure's web content across groups and turns article content XML into template
 * nodes. The lookup keeps one highest approved version per group and article id. The node builder
 * walks dynamic elements depth first, nesting inner fields as children and chaining a field's
 * repetitions as siblings, with getData picking each node's text.
 */
package as.asac.opendata.util;

import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.templateparser.TemplateNode;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.xml.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JournalArticleUtil {

	/**
	 * The articles of the groups with the given structure, each once, in its
	 * latest approved version.
	 */
	public static List<JournalArticle> getJournalArticlesByStructureId(
		long[] groupIds, long structureId) {

		// Articles are listed by structure key, so the structure is fetched first; an id with no
		// structure makes the fetch give null and this line throw.
		String structureKey = DDMStructureLocalServiceUtil.fetchDDMStructure(
			structureId).getStructureKey();

		Map<String, JournalArticle> latestArticles =
			new LinkedHashMap<String, JournalArticle>();

		for (long groupId : groupIds) {
			for (JournalArticle article :
					JournalArticleLocalServiceUtil.getStructureArticles(
						groupId, structureKey)) {

				// Pairing group and article id, as in 20143_40001, keeps equal article ids of two
				// groups apart.
				String key = groupId + "_" + article.getArticleId();
				JournalArticle latestArticle = latestArticles.get(key);

				// Approved versions 1.0 and 1.1 with an unapproved 1.2 leave 1.1; an article with
				// no approved version is left out.
				if (article.isApproved() &&
					((latestArticle == null) ||
					 (latestArticle.getVersion() < article.getVersion()))) {

					latestArticles.put(key, article);
				}
			}
		}

		return new ArrayList<JournalArticle>(latestArticles.values());
	}

	/**
	 * One template node per field of the element; the repetitions of a field
	 * are the siblings of its first node, itself first.
	 */
	public static List<TemplateNode> getTemplateNodes(
		Element rootElement, ThemeDisplay themeDisplay) {

		Map<String, TemplateNode> templateNodes =
			new LinkedHashMap<String, TemplateNode>();

		for (Element dynamicElement : rootElement.elements("dynamic-element")) {
			String name = dynamicElement.attributeValue("name");

			TemplateNode templateNode = new TemplateNode(
				themeDisplay, name, getData(dynamicElement, themeDisplay),
				dynamicElement.attributeValue("type"),
				new HashMap<String, String>());

			templateNode.appendChildren(
				getTemplateNodes(dynamicElement, themeDisplay));

			TemplateNode firstTemplateNode = templateNodes.get(name);

			if (firstTemplateNode == null) {
				templateNodes.put(name, templateNode);

				firstTemplateNode = templateNode;
			}

			// The first node of a name is also appended to itself, so for fields A, B, A the
			// result is [A1, B1] and A1's siblings are A1, A2.
			firstTemplateNode.appendSibling(templateNode);
		}

		return new ArrayList<TemplateNode>(templateNodes.values());
	}

	private static String getData(
		Element dynamicElement, ThemeDisplay themeDisplay) {

		List<Element> dynamicContents = dynamicElement.elements(
			"dynamic-content");

		for (Element dynamicContent : dynamicContents) {
			if (themeDisplay.getLanguageId().equals(
					dynamicContent.attributeValue("language-id"))) {

				return dynamicContent.getText();
			}
		}

		// No content gives an empty string; content only in other languages gives the first one's
		// text.
		if (dynamicContents.isEmpty()) {
			return "";
		}

		return dynamicContents.get(0).getText();
	}

}
