/*
 * Removes one axis from an XMLA model by deleting it from both the query adapter's quax array and
 * the parsed query's axis array, which must stay in step. The quax removal runs first because its
 * result decides whether the parsed query keeps the remaining axes or loses them all.
 */
package quararix.olap.query.navi;

import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Model;

public class OlapQuaxUtil {
	public static void removeQuax(int ordinal, XMLA_Model model) {
		boolean isAxisEmpty = removeQuaxFromQueryAdapter(ordinal, model);
		removeAxisFromParsedQuery(ordinal, isAxisEmpty, model);
	}
	
	private static void removeAxisFromParsedQuery(int axisOrdinal, boolean isAxisEmpty, XMLA_Model model) {
		XMLA_Model xmlaModel = (XMLA_Model) model;
		QueryAxis[] axes = xmlaModel.getPQuery().getAxes();
		if (axes.length <= axisOrdinal || axisOrdinal < 0) {
			throw new RuntimeException("assert faild.(TODO)"); 
		}
		QueryAxis[] newAxes;
		if (isAxisEmpty) {
			newAxes = new QueryAxis[0];
		} else {
			newAxes = new QueryAxis[axes.length - 1];
			int i = 0;
			int j = 0;
			// Copies every axis except the one at axisOrdinal: for [a, b, c] and ordinal 1, i=0
			// copies a, then j skips to 2 and c is copied, giving [a, c].
			while (i < newAxes.length) {
				if (i == axisOrdinal) {
					j++;
				}
				newAxes[i] = axes[j];
				i++;
				j++;
			}
		}
		xmlaModel.getPQuery().setAxes(newAxes);
	}

	private static boolean removeQuaxFromQueryAdapter(int axisOrdinal, XMLA_Model model) {
		XMLA_Model xmlaModel = (XMLA_Model) model;
		Quax[] axes = xmlaModel.getQueryAdapter().getQuaxes();
		// An out-of-range ordinal throws here, before either array is changed.
		if (axes.length <= axisOrdinal || axisOrdinal < 0) {
			throw new RuntimeException("assert faild.(TODO)"); 
		}
		Quax[] newAxes = new Quax[axes.length - 1];
		int i = 0;
		int j = 0;
		while (i < newAxes.length) {
			if (i == axisOrdinal) {
				j++;
			}
			newAxes[i] = axes[j];
			i++;
			j++;
		}
		
		boolean isAxisEmpty = false;
		// If the one remaining axis has a position tree root with no children, it is dropped too
		// and no axes remain; the parsed query is then emptied to match.
		if (newAxes.length == 1 && newAxes[0].getPosTreeRoot().getChildren().size() == 0) {
			newAxes = new Quax[0];
			isAxisEmpty = true;
		} 
		xmlaModel.getQueryAdapter().setQuaxes(newAxes);
		return isAxisEmpty;
	}
}
