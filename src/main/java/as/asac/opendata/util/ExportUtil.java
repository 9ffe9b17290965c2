/*
 * Exports the journal articles of one web content structure in one group as a downloadable CSV,
 * Excel, XML or JSON file. doExport reads the group and structure from the request, loads the
 * articles and the structure's form fields, and hands them to one builder per format. The Excel
 * path builds the CSV first, and doExportExcell then turns that text into a workbook. The CSV
 * builder flattens each article's content through getArticlesFieldsValues, getArticle,
 * getArticleContent and addValue, which write into the static article map that getArticle resets.
 * Company administrators get twelve extra metadata columns filled by getArticleAgreements.
 */
package as.asac.opendata.util;

import as.asac.opendata.constants.Agreements;
import as.asac.opendata.model.ExportType;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.templateparser.TemplateNode;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.portlet.PortletPreferences;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.json.JSONObject;
import org.json.XML;

public class ExportUtil {

	private static Log log = LogFactoryUtil.getLog(ExportUtil.class);

	/**
	 * Field data types that doExportCsv puts into columns; a field whose data type is not listed
	 * gets no header and no cell.
	 */
	private static final String[] types = { "string", "html", "number", "image",
			"document-library", "boolean", "list", "multi-list",
			"link-to-page", "date" };

	/**
	 * Separates columns when doExportCsv builds the CSV and when doExportExcell splits it again,
	 * so both sides must use the same character.
	 */
	public static final char FILE_DELIMITER = ';';

	public static final String FILE_EXTN = ".xlsx";

	public static final String FILE_NAME = "EXCEL_DATA";

	// Field values of the article currently being collected
	private static Map<String, List<String>> article;

	/**
	 * Builds the file for exportType and streams it to the client. Nothing is sent if the
	 * structure has no articles in the group or no form fields; those cases, and the caught
	 * service, I/O and parser exceptions, are only logged.
	 */
	public static void doExport(ResourceRequest request,
			ResourceResponse response, ThemeDisplay themeDisplay,
			String exportType, boolean allArticles) {

		HttpServletRequest httpRequest = PortalUtil
				.getHttpServletRequest(request);
		HttpServletResponse httpResponse = PortalUtil
				.getHttpServletResponse(response);

		Locale locale = themeDisplay.getLocale();
		long companyId = themeDisplay.getCompanyId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyGroupId = themeDisplay.getCompanyGroupId();

		PortletPreferences preferences = request.getPreferences();
		boolean showStructureDescription = GetterUtil.getBoolean(preferences
				.getValue("showStructureDescription", "false"));

		// The group and structure come from request parameters, not from the theme display, so the
		// export can target a group other than the current scope.
		long groupIdPage = ParamUtil.getLong(request, "groupId");
		long structureId = ParamUtil.getLong(request, "structureId");

		List<DDMFormField> ddmFormFields = null;

		try {
			DDMStructure ddmStructure = DDMStructureLocalServiceUtil
					.fetchDDMStructure(structureId);

			List<JournalArticle> articles = JournalArticleUtil
					.getJournalArticlesByStructureId(
							new long[] { groupIdPage },
							ddmStructure.getStructureId());

			if (Validator.isNotNull(articles) && articles.size() > 0) {

				// Passing false asks for the structure's fields without their nested fields, so
				// only those fields drive the CSV columns and the JSON filter.
				ddmFormFields = ddmStructure.getDDMFormFields(false);

				if (Validator.isNotNull(ddmFormFields)
						&& ddmFormFields.size() > 0) {

					byte[] bytes = null;
					String fileName = "";

					log.debug("-------- Generate FILE -------------");

					// exportType must match an ExportType constant name exactly, because valueOf
					// does the lookup.
					switch (ExportType.valueOf(exportType)) {
					case excel:

						bytes = doExportCsv(ddmStructure.getName(locale),
								articles, ddmFormFields, themeDisplay);
						// doExportExcell reads from a file, so the CSV bytes go through a temp
						// file that is deleted once the workbook bytes exist.
						File csvFile = FileUtil.createTempFile(bytes);

						bytes = doExportExcell(csvFile);
						FileUtil.delete(csvFile);
						// With showStructureDescription set, the description with file-name
						// characters stripped names the file; otherwise the structure name is used
						// unchanged.
						fileName = (showStructureDescription ? cleanFileName(ddmStructure
								.getDescription(locale)) : ddmStructure
								.getName(locale)) + FILE_EXTN;

						break;
					case xml:
						bytes = doExportXml(ddmStructure.getName(locale),
								articles, ddmFormFields, themeDisplay);
						fileName = (showStructureDescription ? cleanFileName(ddmStructure
								.getDescription(locale)) : ddmStructure
								.getName(locale)) + ".xml";

						break;
					case json:
						bytes = doExportJson(ddmStructure.getName(locale),
								articles, ddmFormFields, themeDisplay);
						fileName = (showStructureDescription ? cleanFileName(ddmStructure
								.getDescription(locale)) : ddmStructure
								.getName(locale)) + ".json";
						break;
					case csv:
						bytes = doExportCsv(ddmStructure.getName(locale),
								articles, ddmFormFields, themeDisplay);
						fileName = (showStructureDescription ? cleanFileName(ddmStructure
								.getDescription(locale)) : ddmStructure
								.getName(locale)) + ".csv";

						break;

					default:
						break;
					}

					// The content type is derived from the file name's extension, so each case
					// must set a name with the right extension before this point.
					InputStream is = new ByteArrayInputStream(bytes);

					String contentType = MimeTypesUtil
							.getContentType(fileName);

					ServletResponseUtil.sendFile(httpRequest, httpResponse,
							fileName, is, contentType);

				} else {
					log.debug("DDMFormFields size: "
							+ (Validator.isNotNull(ddmFormFields) ? ddmFormFields
									.size() : 0));
				}

			} else {
				log.debug("Articles size: "
						+ (Validator.isNotNull(articles) ? articles.size() : 0));
			}

		} catch (SystemException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		} catch (ParserConfigurationException e) {
			log.error(e);
		}
	}

	/**
	 * Rebuilds the CSV as a single-sheet streaming workbook, one row per line and one text cell
	 * per column, with the first row styled as the header. On any exception it logs and returns
	 * null.
	 */
	public static byte[] doExportExcell(File csvFile) {
		log.debug("doExportExcell");
		log.debug("csvFile: " + csvFile.length());

		byte[] bytes = null;

		SXSSFSheet sheet = null;
		Workbook workBook = null;
		ByteArrayOutputStream baos = null;
		try {

			workBook = new SXSSFWorkbook();
			sheet = (SXSSFSheet) workBook.createSheet("Sheet");
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(csvFile), "UTF-8"));
			CellStyle styleBold = workBook.createCellStyle(), styleBoldItalic = workBook
					.createCellStyle();
			Font boldFont = workBook.createFont(), boldItalicFont = workBook
					.createFont();
			boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
			boldItalicFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
			boldItalicFont.setItalic(true);
			boldItalicFont.setUnderline(Font.U_SINGLE);
			boldItalicFont.setColor(IndexedColors.DARK_BLUE.getIndex());
			styleBold.setFont(boldFont);
			styleBoldItalic.setFont(boldItalicFont);

			try {
				String line;
				int rowNum = 0;

				for (line = br.readLine(); line != null; line = br.readLine()) {

					boolean isHeader = Validator.equals(rowNum, 0);

					Row currentRow = sheet.createRow(rowNum++);
					// The lookbehind keeps the ';' inside the escape "&#59;" written by
					// cleanCsvValue from splitting, so a value x&#59;y stays one cell. The limit
					// of -1 keeps trailing empty columns as empty cells.
					String[] values = line.split("(?<!&#59)" + FILE_DELIMITER, -1);
					for (int i = 0; i < values.length; i++) {

						Cell cell = currentRow.createCell(i);
						String value = values[i];

						if (isHeader) {
							log.debug("header: " + value);
							cell.setCellStyle(styleBold);

							// Header names listed in Agreements.agreements get the bold, italic,
							// underlined dark-blue style instead of plain bold.
							if (ArrayUtil.contains(Agreements.agreements, value)) {
								cell.setCellStyle(styleBoldItalic);
							}
						}
						// Every cell holds a string, so numbers and dates appear as text, and
						// escaped delimiters stay as "&#59;" in the cell.
						cell.setCellValue(value);
					}
				}
			} finally {
				br.close();
			}

			baos = new ByteArrayOutputStream();
			workBook.write(baos);
			bytes = baos.toByteArray();

		} catch (Exception exObj) {
			log.error("Exception In convertCsvToXls() Method?=  " + exObj);
		} finally {
			try {
				if (workBook != null) {
					workBook.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (IOException ioExObj) {
				log.error("Exception While Closing I/O Objects In convertCsvToXls() Method?=  "
						+ ioExObj);
			}
		}

		return bytes;
	}

	/**
	 * Produces UTF-8 CSV text: a header line of column names, then one line per article in the map
	 * from getArticlesFieldsValues. The header and the rows apply the same type filter in the same
	 * field order, so the cells stay aligned under their headers.
	 */
	private static byte[] doExportCsv(String structureName,
			List<JournalArticle> articles,
			List<DDMFormField> structureFields, ThemeDisplay themeDisplay)
			throws IOException, ParserConfigurationException {

		log.debug("doExportCsv");

		Map<String, Map<String, List<String>>> entries = getArticlesFieldsValues(
				articles, themeDisplay);

		StringBundler sb = new StringBundler();

		// The twelve metadata columns appear only for company administrators, and the row loop
		// checks the same condition, so the header and the rows agree.
		if (themeDisplay.getPermissionChecker().isCompanyAdmin()) {

			log.debug("Cols Agreements");

			sb.append("ArticleId");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("Title");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("Description");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("UrlTitle");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("Image");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("Priority");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("ScreenName");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("CreateDate");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("ModifiedDate");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("ExpirationDate");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("Tags");// Agreement
			sb.append(FILE_DELIMITER);

			sb.append("Categories");// Agreement
			sb.append(FILE_DELIMITER);
		}

		// cols

		for (DDMFormField structureField : structureFields) {
			String name = structureField.getName();

			boolean exportable = true;

			String type = structureField.getDataType();

			// The check uses getDataType, so a field whose data type is not in types is left out
			// of both the header and the rows.
			if (!ArrayUtil.contains(types, type) || !exportable) {
				continue;
			}

			sb.append(name);
			sb.append(FILE_DELIMITER);
		}

		// Each delimiter is its own StringBundler entry, so dropping the last entry removes the
		// trailing ';' after the final column.
		sb.setIndex(sb.index() - 1);

		sb.append("\n");

		// rows
		for (Map.Entry<String, Map<String, List<String>>> entry : entries
				.entrySet()) {

			// The entries come from a HashMap keyed by article id, so rows follow the map's order,
			// not the order of the article list.
			String articleId = entry.getKey();
			Map<String, List<String>> line = entry.getValue();

			if (themeDisplay.getPermissionChecker().isCompanyAdmin()) {

				log.debug("Feidls Agreements");

				// Looks each article up in the first article's group by its id; the metadata is
				// taken from whatever article this fetch returns.
				JournalArticle journalArticle = JournalArticleLocalServiceUtil
						.fetchArticle(articles.get(0).getGroupId(), articleId);

				log.debug("journalArticle: " + journalArticle.getUrlTitle());

				Map<String, String> articleAgreements = getArticleAgreements(
						journalArticle, themeDisplay.getLocale(),
						themeDisplay.getTimeZone());

				sb.append(articleAgreements.get("ArticleId"));// Agreement
				sb.append(FILE_DELIMITER);

				// Only Title and Description go through cleanCsvValue here; the other metadata
				// values are appended as returned.
				sb.append(cleanCsvValue(articleAgreements.get("Title")));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(cleanCsvValue(articleAgreements.get("Description")));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(articleAgreements.get("UrlTitle"));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(articleAgreements.get("Image"));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(articleAgreements.get("Priority"));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(articleAgreements.get("ScreenName"));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(articleAgreements.get("CreateDate"));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(articleAgreements.get("ModifiedDate"));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(articleAgreements.get("ExpirationDate"));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(articleAgreements.get("Tags"));// Agreement
				sb.append(FILE_DELIMITER);

				sb.append(articleAgreements.get("Categories"));// Agreement
				sb.append(FILE_DELIMITER);

				log.debug("END Fields Agreements");
			}

			for (DDMFormField structureField : structureFields) {

				String field = structureField.getName();

				List<String> values = line.get(field);

				boolean exportable = true;

				String type = structureField.getDataType();

				if (!ArrayUtil.contains(types, type) || !exportable) {
					continue;
				}

				String text = "";

				// Repeated values of one field are merged into one cell, for example ["a","b"]
				// becomes "a,b", then markup is stripped and ';' escaped. A field the article
				// lacks gives an empty cell.
				if (!Validator.isNull(values) && values.size() != 0) {
					text = cleanCsvValue(StringUtil.merge(values));
				}

				sb.append(text);
				sb.append(FILE_DELIMITER);
			}

			// Same trailing-delimiter trim as for the header line.
			sb.setIndex(sb.index() - 1);

			sb.append("\n");
		}

		String csv = sb.toString();
		log.debug("CSV: " + csv);

		return csv.getBytes("UTF-8");
	}

	/**
	 * Parses each article's content for the current locale, renames its root to article, collects
	 * those roots under an articles element, and converts the whole XML document to JSON with
	 * org.json. An article whose content fails to parse is logged and left out.
	 */
	private static byte[] doExportJson(String structureName,
			List<JournalArticle> articles, List<DDMFormField> ddmFormFields,
			ThemeDisplay themeDisplay) throws IOException,
			ParserConfigurationException {

		Element resultadosXML = SAXReaderUtil.createElement("articles");
		Document resultadosXMLDoc = SAXReaderUtil
				.createDocument(resultadosXML);

		for (JournalArticle article : articles) {

			String xmlContent = article.getContentByLocale(LanguageUtil
					.getLanguageId(themeDisplay.getLocale()));

			try {
				Document xmlContentDoc = SAXReaderUtil.read(xmlContent);
				Element articleElement = xmlContentDoc.getRootElement();

				// Renaming the root gives every article the same element name under articles,
				// which the XML-to-JSON conversion then turns into a single key for all articles.
				articleElement.setName("article");

				for (DDMFormField ddmFormField : ddmFormFields) {
					boolean exportable = true;
					Node node;

					String type = ddmFormField.getType();

					if (!ArrayUtil.contains(types, type) || exportable) {
						continue;
					}

					node = articleElement
							.selectSingleNode("//*/dynamic-element[@name='"
									+ ddmFormField.getName() + "']");

					if (Validator.isNotNull(node)) {
						node.getParent().remove(node);
					}
				}

				resultadosXML.add(articleElement);
			} catch (DocumentException e) {
				log.error(e);
			}

		}

		String resultadosXMLDocString = resultadosXMLDoc.asXML();

		// The indent of 4 only formats the output; the structure comes from how org.json maps the
		// XML elements and attributes.
		JSONObject xmlJSONObj = XML.toJSONObject(resultadosXMLDocString);
		String jsonPrettyPrintString = xmlJSONObj.toString(4);

		return jsonPrettyPrintString.getBytes("UTF-8");
	}

	/**
	 * Same collection as doExportJson, but the combined articles document is returned as UTF-8 XML
	 * with no JSON conversion.
	 */
	private static byte[] doExportXml(String structureName,
			List<JournalArticle> articles, List<DDMFormField> structureFields,
			ThemeDisplay themeDisplay) throws IOException,
			ParserConfigurationException {

		Element articlesXML = SAXReaderUtil.createElement("articles");
		Document resultadosXMLDoc = SAXReaderUtil.createDocument(articlesXML);

		for (JournalArticle article : articles) {

			String xmlContent = article.getContentByLocale(LanguageUtil
					.getLanguageId(themeDisplay.getLocale()));

			try {
				Document xmlContentDoc = SAXReaderUtil.read(xmlContent);
				Element articleElement = xmlContentDoc.getRootElement();

				articleElement.setName("article");

				for (DDMFormField structureField : structureFields) {
					boolean exportable = true;
					List<Node> nodes;

					if (!exportable) {

						nodes = articleElement
								.selectNodes("//*/dynamic-element[@name='"
										+ structureField.getName() + "']");

						for (Node node : nodes) {
							node.getParent().remove(node);
						}
					}
				}

				articlesXML.add(articleElement);
			} catch (DocumentException e) {
				log.error(e);
			}

		}

		return resultadosXMLDoc.asXML().getBytes("UTF-8");
	}

	/**
	 * Maps each article id to that article's field-name-to-values map, read from the content in
	 * the current locale. An article whose content fails to parse or flatten is logged and gets no
	 * entry, so it has no row in the CSV.
	 */
	private static Map<String, Map<String, List<String>>> getArticlesFieldsValues(
			List<JournalArticle> articles, ThemeDisplay themeDisplay) {

		Map<String, Map<String, List<String>>> entries = new HashMap<String, Map<String, List<String>>>();

		Locale locale = themeDisplay.getLocale();

		for (JournalArticle article : articles) {

			log.debug("Exportando articulo: " + article.getTitle(locale));

			String xmlContent = article.getContentByLocale(LanguageUtil
					.getLanguageId(locale));

			try {

				Document document = SAXReaderUtil.read(xmlContent);

				List<TemplateNode> templatesNodes = JournalArticleUtil
						.getTemplateNodes(document.getRootElement(),
								themeDisplay);

				Map<String, List<String>> articleMap = getArticle(templatesNodes);

				for (Map.Entry<String, List<String>> entry : articleMap
						.entrySet()) {
					String fieldName = entry.getKey();
					List<String> values = entry.getValue();

					String data = Validator.isNotNull(values)
							&& values.size() > 0 ? StringUtil.merge(values)
							: "";

					log.debug("Field: " + fieldName + "; Value: "
							+ StringUtil.shorten(HtmlUtil.extractText(data),
									250));

				}

				// A second article with the same article id replaces the earlier entry.
				entries.put(article.getArticleId(), articleMap);
			} catch (Exception e) {
				log.error(e);
			}
		}

		log.debug("FIN Articulos exportados");

		return entries;
	}

	/**
	 * Synchronized because the map lives in a static field that getArticleContent and addValue
	 * fill; a new map is created on each call, so the map already returned is not written to
	 * again.
	 */
	private static synchronized Map<String, List<String>> getArticle(
			List<TemplateNode> templateNodes) {

		article = new HashMap<String, List<String>>();

		for (TemplateNode templateNode : templateNodes) {

			getArticleContent(templateNode);
		}

		return article;
	}

	/**
	 * Flattens one template node into the article map. A node with no children and at most one
	 * sibling stores its own data. Otherwise it recurses into its children and, when it has
	 * several siblings, stores its own data for the first sibling and recurses into the rest. With
	 * three siblings and no children, that stores its own value once and then handles siblings two
	 * and three.
	 */
	private static void getArticleContent(TemplateNode templateNode) {
		String name = templateNode.getName();
		String type = templateNode.getType();
		String data = templateNode.getData();

		List<TemplateNode> siblings = templateNode.getSiblings();
		List<TemplateNode> children = templateNode.getChildren();

		log.debug("templateNode: " + name + "; data: " + data + "; type: "
				+ type + "; siblings: " + siblings.size() + "; children: "
				+ children.size());

		// A sibling list of size one is still treated as a simple field.
		if (children.size() > 0 || siblings.size() > 1) {
			log.debug("Complex field");
		}
		else {
			addValue(type, name, data);
			return;
		}
		if (children.size() > 0) {
			for (TemplateNode child : children) {
				getArticleContent(child);
			}
		}
		// The counter tells the first sibling apart; that position stores this node's type, name
		// and data instead of recursing.
		if (siblings.size() > 1) {
			int siblingsCount = 0;
			for (TemplateNode sibling : siblings) {
				if (siblingsCount != 0) {
					log.debug("sibling: " + sibling.getName() + "; data: "
							+ sibling.getData());
					getArticleContent(sibling);
				}
				else {
					addValue(type, name, data);
				}
				siblingsCount += 1;
			}
		}
		else
			addValue(type, name, data);
	}

	/**
	 * Appends data to the list for name, so repeated fields keep their values in visit order.
	 * Nodes of type selection_break are skipped. Relies on getArticle having set the article map
	 * first.
	 */
	private static void addValue(String type, String name, String data) {
		if (!Validator.equals(type, "selection_break")) {

			if (article.containsKey(name)) {

				List<String> values = article.get(name);

				values.add(data);

				article.put(name, values);
			} else {
				List<String> values = new ArrayList<String>();
				values.add(data);
				article.put(name, values);
			}

		}
	}

	private static DDMFormField getDDMFormField(
			List<DDMFormField> structureFields, String name) {
		for (DDMFormField structureField : structureFields) {

			if (Validator.equals(structureField.getName(), name)) {
				return structureField;
			}
		}
		return null;
	}

	/**
	 * Strips markup and replaces each ';' with "&#59;", so a value such as x;y becomes x&#59;y and
	 * cannot add a column; doExportExcell's split pattern skips that escape.
	 */
	private static String cleanCsvValue(String value) {
		return StringUtil.replace(HtmlUtil.extractText(value),
				FILE_DELIMITER + "", "&#59;");
	}

	/**
	 * Keeps only the characters whose code is not in illegalChars. binarySearch needs a sorted
	 * array, so the array is sorted in place first; after the first call it is already in order.
	 */
	private static String cleanFileName(String fileName) {
		Arrays.sort(illegalChars);
		StringBuilder newName = new StringBuilder();
		for (int i = 0; i < fileName.length(); i++) {
			int c = fileName.charAt(i);
			if (Arrays.binarySearch(illegalChars, c) < 0)
				newName.append((char) c);
		}
		return newName.toString();
	}

	/**
	 * Left unsorted here; cleanFileName sorts it before searching it.
	 */
	private final static int[] illegalChars = { 34, 60, 62, 124, 0, 1, 2, 3, 4,
			5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
			23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47 };

	/**
	 * Collects the article metadata for the administrator columns, keyed by the same names as the
	 * header columns in doExportCsv.
	 */
	private static Map<String, String> getArticleAgreements(
			JournalArticle journalArticle, Locale locale, TimeZone timeZone) {

		log.debug("START getArticleAgreements");
		// Dates are formatted in the user's time zone, so one article can show different times to
		// different users.
		DateFormat dateFormat = DateFormatFactoryUtil
				.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		dateFormat.setTimeZone(timeZone);

		Map<String, String> fields = new HashMap<String, String>();

		AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(
				JournalArticle.class.getName(),
				journalArticle.getResourcePrimKey());

		fields.put("ArticleId", journalArticle.getArticleId());
		fields.put("Title", journalArticle.getTitle(locale));
		fields.put("Description", journalArticle.getDescription(locale));
		fields.put("UrlTitle", journalArticle.getUrlTitle());
		// The small image URL is used only when the article's small-image flag is set; otherwise
		// the cell is empty.
		fields.put(
				"Image",
				journalArticle.isSmallImage() ? journalArticle
						.getSmallImageURL() : "");
		// Priority comes from the article's asset entry, and "0" is used when there is no entry.
		fields.put(
				"Priority",
				Validator.isNotNull(assetEntry) ? String.valueOf(assetEntry
						.getPriority()) : String.valueOf(0));
		fields.put("ScreenName", journalArticle.getUserName());
		fields.put("CreateDate",
				dateFormat.format(journalArticle.getCreateDate()));
		fields.put("ModifiedDate",
				dateFormat.format(journalArticle.getModifiedDate()));
		fields.put(
				"ExpirationDate",
				Validator.isNotNull(journalArticle.getExpirationDate()) ? dateFormat
						.format(journalArticle.getExpirationDate()) : "");
		fields.put("Tags", getTagsNames(journalArticle));
		fields.put("Categories", getCategoriesNames(journalArticle));

		log.debug("END getArticleAgreements");

		return fields;
	}

	/**
	 * Returns the tag names of the article's asset entry, comma-joined by StringUtil.merge, or ""
	 * after a logged SystemException.
	 */
	private static String getTagsNames(JournalArticle journalArticle) {

		String names = "";

		try {
			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(
					JournalArticle.class.getName(),
					journalArticle.getResourcePrimKey());

			String[] tagNames = assetEntry.getTagNames();

			names = StringUtil.merge(tagNames);

		} catch (SystemException e) {
			log.error(e);
		}

		return names;
	}

	/**
	 * Returns the names of the asset entry's categories joined by ListUtil.toString on the name
	 * property, or "" after a logged SystemException.
	 */
	private static String getCategoriesNames(JournalArticle journalArticle) {

		String names = "";

		try {
			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(
					JournalArticle.class.getName(),
					journalArticle.getResourcePrimKey());

			List<AssetCategory> assetCategories = assetEntry.getCategories();

			names = ListUtil.toString(assetCategories, "name");

		} catch (SystemException e) {
			log.error(e);
		}

		return names;
	}

}
