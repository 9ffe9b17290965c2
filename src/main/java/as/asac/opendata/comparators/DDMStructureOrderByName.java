/*
 * Orders DDM structures by their name in the locale given at construction.
 */
package as.asac.opendata.comparators;

import com.liferay.dynamic.data.mapping.model.DDMStructure;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class DDMStructureOrderByName
	implements Comparator<DDMStructure>, Serializable {

	public DDMStructureOrderByName(Locale locale) {
		_locale = locale;
	}

	@Override
	public int compare(DDMStructure structure1, DDMStructure structure2) {
		String name1 = structure1.getName(_locale);
		String name2 = structure2.getName(_locale);

		// Plain String order compares UTF-16 char values, so capitals come first: "Zoo" sorts
		// before "apple".
		return name1.compareTo(name2);
	}

	private Locale _locale;
}
