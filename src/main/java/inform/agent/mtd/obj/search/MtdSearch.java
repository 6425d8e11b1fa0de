package inform.agent.mtd.obj.search;

import inform.agent.Core;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameters;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script library of the search text: MtdSearch.search({...}) and MtdSearch.parameter({...})
 * make the objects that the text form prints.
 */
public class MtdSearch extends ScriptableObject {

	private static final String SCRIPT_BEGIN = "//#region SEARCH SCRIPT\n";
	private static final String SCRIPT_END = "//#endregion SEARCH SCRIPT";

	public MtdSearch() {
		defineFunctionProperties(new String[] { "search", "parameter" }, MtdSearch.class, 0);
	}

	@Override
	public String getClassName() {
		return DSearch.SEARCH_LIB;
	}

	public Object search(Object obj) {
		DSearch search = new DSearch();
		if (obj instanceof ScriptableObject) search.loadScriptContent((ScriptableObject) obj);
		return search;
	}

	public Object parameter(Object obj) {
		DParameter parameter = new DParameter(null, DParameters.Kind.Client, DSearch.DSL_SEARCH_PARAMETER);
		parameter.loadScriptValue(obj);
		return parameter;
	}

	/**
	 * Makes a search from its text form: the text runs with this library, then a new search takes
	 * its constants parameters and search, and the text of its SEARCH SCRIPT region as its script.
	 */
	public static DSearch load(String text) {
		Context cx = Core.asmoJsContextFactory.enterContext();
		try {
			ScriptableObject scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, DSearch.SEARCH_LIB, new MtdSearch());
			cx.evaluateString(scope, text, "search", 1, null);

			int begin = text.indexOf(SCRIPT_BEGIN);
			int end = begin < 0 ? -1 : text.indexOf(SCRIPT_END, begin);
			DSearch search = new DSearch();
			search.createParametersJavaScriptObject(ScriptableObject.getProperty(scope, "parameters"), null);
			search.createStructJavaScriptObject(ScriptableObject.getProperty(scope, DSearch.JS_SEARCH),
					end < 0 ? "" : text.substring(begin + SCRIPT_BEGIN.length(), end));
			return search;
		} finally {
			Context.exit();
		}
	}
}
