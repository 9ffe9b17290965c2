/*
 * Names a fixed set of 27 field keys three ways: as string constants, as an ordered array of those
 * strings, and as an enum. Code can then refer to the same fields by text, by position or by
 * constant.
 */
package as.asac.opendata.constants;

public interface Agreements {

	static public final String MASTERCOLUMN = "MasterColumn";
	static public final String ARTICLEID = "ArticleId";
	static public final String TITLE ="Title";
	static public final String DESCRIPTION ="Description";
	static public final String PRIORITY ="Priority";
	static public final String CREATEDATE ="CreateDate";
	static public final String MODIFIEDDATE = "ModifiedDate";
	static public final String DISPLAYDATE ="DisplayDate";
	static public final String EXPIRATIONDATE ="ExpirationDate";
	static public final String PAGEICON = "PageIcon";
	static public final String PAGEPLID = "PagePlid";
	static public final String VISIBLE = "Visible";
	static public final String CONTENT ="Content";
	static public final String CATEGORIES ="Categories";
	static public final String TAGS ="Tags";
	static public final String ICON ="Icon";
	static public final String SCREENNAME ="ScreenName";
	static public final String ASSETLINK ="AssetLink";
	static public final String	URLTITLE ="UrlTitle";
	static public final String FRIENDLYURL ="FriendlyUrl";
	static public final String NAME ="Name";
	static public final String PRIVATELAYOUT ="PrivateLayout";
	static public final String IMAGE ="Image";
	static public final String BACKGROUND ="Background";
	static public final String STARTDATE ="StartDate";
	static public final String ENDDATE ="EndDate";
	static public final String LOCATION ="Location";



	/**
	 * The array does not follow declaration order. VISIBLE comes before PAGEICON, and PAGEPLID
	 * comes after SCREENNAME, so index 9 is "Visible" and index 10 is "PageIcon". A new key must
	 * be added here as well as above.
	 */
	static public final String[] agreements = {
			MASTERCOLUMN,
			ARTICLEID,
			TITLE,
			DESCRIPTION,
			PRIORITY,
			CREATEDATE,
			MODIFIEDDATE,
			DISPLAYDATE,
			EXPIRATIONDATE,
			VISIBLE,
			PAGEICON,
			CONTENT,
			CATEGORIES,
			TAGS,
			ICON,
			SCREENNAME,
			PAGEPLID,
			ASSETLINK,
			URLTITLE,
			FRIENDLYURL,
			NAME,
			PRIVATELAYOUT,
			IMAGE,
			BACKGROUND,
			STARTDATE,
			ENDDATE,
			LOCATION

	};

	/**
	 * Each constant's ordinal equals the index of the same key in agreements, and each name is
	 * that string upper-cased: "UrlTitle" becomes URLTITLE at ordinal 18. Keep the enum and the
	 * array in step when editing either.
	 */
	enum AgreementsEnum {
		MASTERCOLUMN,
			ARTICLEID,
			TITLE,
			DESCRIPTION,
			PRIORITY,
			CREATEDATE,
			MODIFIEDDATE,
			DISPLAYDATE,
			EXPIRATIONDATE,
			VISIBLE,
			PAGEICON,
			CONTENT,
			CATEGORIES,
			TAGS,
			ICON,
			SCREENNAME,
			PAGEPLID,
			ASSETLINK,
			URLTITLE,
			FRIENDLYURL,
			NAME,
			PRIVATELAYOUT,
			IMAGE,
			BACKGROUND,
			STARTDATE,
			ENDDATE,
			LOCATION
	}

}
