/*
 * Drives OpenDataPortlet through Host against example-site.xml: a captcha image is served, its
 * text is read back from the session and sent with each request, and the exports are checked as
 * CSV, Excel, XML and JSON. _serve does the captcha step before each export line, and _download
 * also checks the attachment's file name. Host keeps the site and the services in static fields,
 * so the most recently built Host's site is the one every Host reads. _site supplies variants of
 * the site file with other attributes.
 */
package as.asac.opendata.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.util.WebKeys;

import host.Host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class OpenDataPortletTest {

	@Test
	public void testCaptcha() throws Exception {
		Host host = new Host(_SITE);

		MockHttpServletResponse response = host.serve("captchaURL");

		assertEquals("image/png", response.getContentType());
		// The image must be a PNG 160 pixels wide, the size Host draws.
		assertEquals(
			160,
			ImageIO.read(
				new ByteArrayInputStream(response.getContentAsByteArray())
			).getWidth());

		String text = (String)host.getSession().getAttribute(
			WebKeys.CAPTCHA_TEXT);
		// A correct text makes checkCaptchaUrl answer an export URL that carries the request's
		// parameters and the text.
		String check =
			"checkCaptchaUrl robots=nofollow groupId=20143 structureId=30001 " +
				"type=excel captchaText=";

		String url = host.serve(check + text).getContentAsString();

		for (String part : new String[] {"resourceID=export", "groupId=20143",
				"structureId=30001", "type=excel", "robots=nofollow",
				"captchaText=" + text}) {

			assertTrue(url, url.contains(part));
		}

		// A wrong text or an empty one is answered with 0.
		assertEquals("0", host.serve(check + "X" + text).getContentAsString());
		assertEquals("0", host.serve(check).getContentAsString());
		// Without the robots parameter, both the check and the export answer nothing, even with a
		// good captcha.
		assertEquals(
			"", host.serve(check.replace("robots=", "r=") + text).
				getContentAsString());
		assertEquals(
			"", _serve(host, _EXPORT.replace("robots=", "r=") + "csv").
				getContentAsString());
		// An export with no captchaText parameter at all also answers nothing.
		assertEquals("", host.serve(_EXPORT + "csv").getContentAsString());
	}

	@Test
	public void testExportCsv() throws Exception {
		MockHttpServletResponse response = _download(
			new Host(_SITE), "csv", "Eventos.csv");

		String[] lines = new String(
			response.getContentAsByteArray(), StandardCharsets.UTF_8
		).split("\n");

		// A header line plus one line per exported article, two here.
		assertEquals(3, lines.length);
		assertEquals(
			"ArticleId;Title;Description;UrlTitle;Image;Priority;ScreenName;" +
				"CreateDate;ModifiedDate;ExpirationDate;Tags;Categories;" +
					"Lugar;Fecha;Resumen;Enlace;Contacto;Telefono",
			lines[0]);

		String csv = lines[1] + lines[2];

		// A semicolon inside a value is written as &#59; so it can't split the row, tags and
		// categories are joined with commas, and empty fields stay as empty places.
		assertTrue(
			csv, csv.contains(
				"40001;Concierto;Concierto de verano;concierto;" +
					"/image/concierto.png;2.5;Ana;2026-06-01 10:00:00;" +
						"2026-06-02 11:30:00;2026-09-01 02:00:00;" +
							"musica,verano;Cultura,Ocio;Gijón;2026-07-15;" +
								"Música&#59; gratis – 5 €;;;"));
		assertTrue(
			csv, csv.contains(
				"40002;Feria&#59; libros;Feria del libro de Avilés;feria;"));
		assertTrue(
			csv, csv.contains(
				";Avilés;;;http://a.example,http://b.example;Biblioteca;" +
					"985000000"));

		// With every permission check answering false, the CSV starts at the structure's columns.
		csv = _serve(
			new Host(_site("companyAdmin=\"false\"")), _EXPORT + "csv"
		).getContentAsString();

		assertTrue(csv, csv.startsWith("Lugar;Fecha;"));
		assertTrue(csv, csv.contains("\nGij"));

		// An admin whose scope group differs from the exported group still gets the article
		// columns.
		csv = _serve(
			new Host(_site("companyAdmin=\"true\" scopeGroupId=\"20200\"")),
			_EXPORT + "csv").getContentAsString();

		assertTrue(csv, csv.contains("\n40001;Concierto;"));
		// Asking for a group other than the site's yields an empty answer.
		assertEquals(
			"", _serve(
				new Host(_SITE), _EXPORT.replace("20143", "1") + "csv"
			).getContentAsString());
	}

	@Test
	public void testExportExcel() throws Exception {
		MockHttpServletResponse response = _download(
			new Host(_SITE), "excel", "Eventos.xlsx");

		XSSFWorkbook workbook = new XSSFWorkbook(
			new ByteArrayInputStream(response.getContentAsByteArray()));

		Row header = workbook.getSheetAt(0).getRow(0);

		// Article header cells are bold and italic, structure header cells bold only.
		Font articleId = workbook.getFontAt(
			header.getCell(0).getCellStyle().getFontIndex());
		Font lugar = workbook.getFontAt(
			header.getCell(12).getCellStyle().getFontIndex());

		assertEquals("Lugar", header.getCell(12).getStringCellValue());
		assertTrue(articleId.getBold() && articleId.getItalic());
		assertTrue(lugar.getBold() && !lugar.getItalic());

		Row row = workbook.getSheetAt(0).getRow(2);

		assertEquals("40001", row.getCell(0).getStringCellValue());
		assertEquals("Gijón", row.getCell(12).getStringCellValue());
		assertEquals(
			"Música&#59; gratis – 5 €", row.getCell(14).getStringCellValue());
	}

	@Test
	public void testExportXmlAndJson() throws Exception {
		String xml = _serve(
			new Host(_SITE), _EXPORT + "xml").getContentAsString();

		assertTrue(xml, xml.contains("<articles><article "));
		// Splitting on the article tag gives one part more than there are articles, so 3 means 2.
		assertEquals(3, xml.split("<article ").length);
		assertFalse(xml, xml.contains("Borrador"));

		// With showStructureDescription set, the download's name changes from Eventos to the text
		// checked here.
		MockHttpServletResponse response = _download(
			new Host(_SITE, "showStructureDescription=true"), "json",
			"Agenda eventosculturales.json");
		assertEquals(
			2,
			new JSONObject(
				response.getContentAsString()
			).getJSONObject(
				"articles"
			).getJSONArray(
				"article"
			).length());
	}

	private static MockHttpServletResponse _download(
			Host host, String type, String fileName)
		throws Exception {

		MockHttpServletResponse response = _serve(host, _EXPORT + type);

		// A response without Content-Disposition makes this line throw and the test fail.
		assertTrue(
			response.getHeader("Content-Disposition").contains(fileName));

		return response;
	}

	/**
	 * Serves the line with the text of a captcha image just served.
	 */
	private static MockHttpServletResponse _serve(Host host, String line)
		throws Exception {

		// A fresh captcha each time puts new text in the session for this line.
		host.serve("captchaURL");

		return host.serve(
			line + " captchaText=" +
				host.getSession().getAttribute(WebKeys.CAPTCHA_TEXT));
	}

	private static String _site(String attributes) throws Exception {
		Path site = Files.createTempFile("site", ".xml");

		// Only the text companyAdmin="true" is replaced; a site file without it is copied
		// unchanged.
		Files.write(
			site, new String(Files.readAllBytes(Paths.get(_SITE)), "UTF-8").
				replace("companyAdmin=\"true\"", attributes).getBytes("UTF-8"));

		return site.toString();
	}

	private static final String _EXPORT =
		"export robots=nofollow groupId=20143 structureId=30001 type=";

	private static final String _SITE = "example-site.xml";

}
