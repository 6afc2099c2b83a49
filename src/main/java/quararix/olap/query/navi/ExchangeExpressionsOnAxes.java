/*
 * Swaps axis 0 and axis 1 of the query and notifies model listeners, only when the query has
 * exactly two axes; otherwise it changes nothing and returns false.
 */
package quararix.olap.query.navi;

import com.tonbeller.jpivot.core.ExtensionSupport;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QueryAdapter;
import com.tonbeller.jpivot.xmla.XMLA_Model;

public class ExchangeExpressionsOnAxes extends ExtensionSupport  {
	public static final String ID = "exchangeExpressionsOnAxes";
	
	public ExchangeExpressionsOnAxes() {
		super();
		setId(ID);
	}	
	
	public boolean exchangeExpressions() {
		XMLA_Model xmlaModel = (XMLA_Model) getModel();
		
		QueryAdapter queryAdapter= xmlaModel.getQueryAdapter();
		int axesCount = queryAdapter.getQuaxes().length;
		if (axesCount != 2)
			return false;
			
		Quax[] newQuax = new Quax[axesCount];
		newQuax[0] = queryAdapter.getQuaxes()[1] ;
		newQuax[1] = queryAdapter.getQuaxes()[0] ;
		queryAdapter.setQuaxes(newQuax);
		xmlaModel.fireModelChanged();
		return true;
	}
}
